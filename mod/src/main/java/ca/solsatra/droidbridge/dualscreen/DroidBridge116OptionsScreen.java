/*
 * A screen whose title comes from makeText and which hands control building and closing to
 * DroidBridge116OptionsRuntime; it keeps its parent in a public field so closeToParent can find it
 * by reflection.
 */
package ca.solsatra.droidbridge.dualscreen;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public final class DroidBridge116OptionsScreen extends class_437 {
    public final Object droidBridge$parent;

    public DroidBridge116OptionsScreen(Object parent) {
        super((class_2561) DroidBridge116OptionsRuntime.makeText("DroidBridge Dual Screen HUD"));
        this.droidBridge$parent = parent;
    }

    protected void method_25426() {
        DroidBridge116OptionsRuntime.initControls(this);
    }

    public void method_25419() {
        DroidBridge116OptionsRuntime.closeToParent(this);
    }

    protected void init() {
        DroidBridge116OptionsRuntime.initControls(this);
    }
}
