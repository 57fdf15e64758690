// Stand-in for Minecraft 1.16.5's client (MinecraftClient) under its intermediary name: what the 1.16.5
// hotbar capture looks up (the player, the item renderer, the window), taken from the stand-in client.
package net.minecraft;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Window;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    /** player */
    public Object field_1724;
    private final class_918 itemRenderer = new class_918();

    /** getInstance */
    public static class_310 method_1551() {
        INSTANCE.field_1724 = Minecraft.getInstance().player;
        return INSTANCE;
    }

    /** getWindow */
    public Window method_22683() {
        return Minecraft.getInstance().getWindow();
    }
}
