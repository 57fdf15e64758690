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
}
