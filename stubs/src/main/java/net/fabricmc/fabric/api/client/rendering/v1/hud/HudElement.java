// Stand-in for Fabric API's HUD element interface.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface HudElement {
    void render(GuiGraphics context, DeltaTracker tickCounter);
}
