// Stand-in for Fabric API's HUD element registry. Each vanilla element only records that it drew;
// the host draws all elements in order once a frame, as Fabric does.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class HudElementRegistry {
    private static final Map<String, HudElement> ELEMENTS = new LinkedHashMap<>();
    private static final List<String> DRAWN = new ArrayList<>();

    private HudElementRegistry() {
    }

    static void addVanilla(ResourceLocation id) {
        String name = id.toString();
        ELEMENTS.put(name, (context, tickCounter) -> DRAWN.add(name));
    }

    public static void replaceElement(ResourceLocation id, Function<HudElement, HudElement> replacer) {
        ELEMENTS.computeIfPresent(id.toString(), (name, element) -> replacer.apply(element));
    }

    /** Host side: draws every element in order; returns the vanilla elements that drew. */
    public static synchronized List<String> renderFrame(GuiGraphics graphics) {
        DRAWN.clear();
        if (VanillaHudElements.HOTBAR == null) {
            throw new IllegalStateException("vanilla HUD elements missing");
        }
        for (HudElement element : ELEMENTS.values()) {
            element.render(graphics, runsNormally -> 0.0F);
        }
        return new ArrayList<>(DRAWN);
    }
}
