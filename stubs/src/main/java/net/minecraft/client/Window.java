// Stand-in for Minecraft's window: the GUI size comes from the world file.
package net.minecraft.client;

import standin.host.World;

public class Window {
    public int getGuiScaledWidth() {
        return World.current().guiWidth;
    }

    public int getGuiScaledHeight() {
        return World.current().guiHeight;
    }

    /** 1.16.5 (intermediary) getScaledWidth. */
    public int method_4486() {
        return getGuiScaledWidth();
    }

    /** 1.16.5 (intermediary) getScaledHeight. */
    public int method_4502() {
        return getGuiScaledHeight();
    }
}
