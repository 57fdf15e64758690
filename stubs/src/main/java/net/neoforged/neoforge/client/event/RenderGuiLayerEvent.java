// Stand-in for NeoForge's HUD layer event, posted on the served net.neoforged:bus game bus.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiLayerEvent extends Event {
    private final String name;
    private final GuiGraphics guiGraphics;

    protected RenderGuiLayerEvent(String name, GuiGraphics guiGraphics) {
        this.name = name;
        this.guiGraphics = guiGraphics;
    }

    /**
     * A plain String here; NeoForge returns the layer's ResourceLocation.
     */
    public String getName() {
        return name;
    }

    public GuiGraphics getGuiGraphics() {
        return guiGraphics;
    }

    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(String name, GuiGraphics guiGraphics) {
            super(name, guiGraphics);
        }
    }
}
