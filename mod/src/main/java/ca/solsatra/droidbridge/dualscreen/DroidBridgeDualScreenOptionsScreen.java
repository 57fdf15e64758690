/*
 * Settings screen for the client class family that createScreen() selects when the parent is not a
 * legacy screen; it stores the parent in droidBridge$parent and leaves building and closing to the
 * runtime.
 */
package ca.solsatra.droidbridge.dualscreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DroidBridgeDualScreenOptionsScreen extends Screen {
    /**
     * Read by name through reflection in closeToParent(), so renaming it leaves the Done button
     * and close unable to find the parent.
     */
    public final Object droidBridge$parent;

    public DroidBridgeDualScreenOptionsScreen(Object parent) {
        super((Component) DroidBridgeDualScreenOptionsRuntime.makeTextNamed("DroidBridge Dual Screen HUD"));
        this.droidBridge$parent = parent;
    }

    @Override
    protected void init() {
        // Called by the screen base class when it lays out, so the buttons are rebuilt on every
        // layout.
        DroidBridgeDualScreenOptionsRuntime.initControls(this);
    }

    @Override
    public void onClose() {
        // Returns to the stored parent instead of the base class's default close behaviour.
        DroidBridgeDualScreenOptionsRuntime.closeToParent(this);
    }

    private interface BoolGetter { boolean get(); }

    private interface BoolSetter { void set(boolean value); }
}
