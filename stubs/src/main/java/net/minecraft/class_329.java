// Stand-in for Minecraft 1.16.5's in-game HUD (InGameHud) under its intermediary name, the class the mod's
// 1.16.5 mixin and its XP gate plugin target. Each method draws its element by recording its name; the XP
// bar pushes the profiler markers the plugin looks for. method_1753 (render) draws one frame.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_329 {
    private final List<String> drawn = new ArrayList<>();

    /** render: one HUD frame in vanilla order; returns the elements drawn. */
    public List<String> method_1753(float tickDelta) {
        drawn.clear();
        method_1759(tickDelta);
        method_1760();
        method_1754();
        method_1765();
        return new ArrayList<>(drawn);
    }

    /** renderHotbar */
    private void method_1759(float tickDelta) {
        drawn.add("hotbar");
    }

    /** setOverlayMessage */
    public void method_1758(class_2561 message, boolean tinted) {
        drawn.add("overlay_message");
    }

    /** renderStatusBars: health, armour, food and air */
    private void method_1760() {
        drawn.add("status_bars");
    }

    /** renderPumpkinOverlay */
    private void method_1761() {
        drawn.add("pumpkin_overlay");
    }

    /** renderExperienceBar */
    private void method_1754() {
        push("expBar");
        drawn.add("experience_bar");
        // Unlike the game, expBar is never popped and the level draws even at level 0.
        push("expLevel");
        drawn.add("experience_level");
    }

    /** renderStatusEffectOverlay */
    private void method_1765() {
        drawn.add("status_effects");
    }

    /** renderDemoTimer */
    private void method_1766() {
        drawn.add("demo_timer");
    }

    /** The profiler's push. */
    private static void push(String marker) {
    }
}
