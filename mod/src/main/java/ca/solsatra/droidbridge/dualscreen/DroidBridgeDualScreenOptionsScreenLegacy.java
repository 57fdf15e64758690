/*
 * Settings screen for the class family that createScreen() selects when the parent counts as a
 * legacy screen; it stores the parent in droidBridge$parent and leaves layout and closing to the
 * runtime.
 */
package ca.solsatra.droidbridge.dualscreen;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public final class DroidBridgeDualScreenOptionsScreenLegacy extends class_437 {
    /**
     * Read by name through reflection in closeToParent(), so it must keep this exact name.
     */
    public final Object droidBridge$parent;

    public DroidBridgeDualScreenOptionsScreenLegacy(Object parent) {
        super((class_2561) DroidBridgeDualScreenOptionsRuntime.makeTextLegacy("DroidBridge Dual Screen HUD"));
        this.droidBridge$parent = parent;
    }

    /**
     * Both this method and init() below hand layout to initControls, so whichever name the base
     * class calls builds the controls.
     */
    protected void method_25426() {
        DroidBridgeDualScreenOptionsRuntime.initControls(this);
    }

    /**
     * Returns to the stored parent through closeToParent() instead of the base class's default
     * close behaviour.
     */
    public void method_25419() {
        DroidBridgeDualScreenOptionsRuntime.closeToParent(this);
    }

    protected void init() {
        DroidBridgeDualScreenOptionsRuntime.initControls(this);
    }
}
