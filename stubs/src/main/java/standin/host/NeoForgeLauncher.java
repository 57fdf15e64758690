// Stand-in for NeoForge's loader: reads META-INF/neoforge.mods.toml, makes the mod's container,
// constructs the @Mod class, fires RenderGuiLayerEvent.Pre for each vanilla layer each frame on the
// game bus (the served net.neoforged:bus), and opens the config screen through the container's
// IConfigScreenFactory when the world file has "press" lines.
package standin.host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

public final class NeoForgeLauncher {
    /** NeoForge 1.21's vanilla GUI layers, in draw order. */
    static final String[] LAYERS = {"camera_overlays", "crosshair", "hotbar", "jump_meter", "experience_bar",
            "player_health", "armor_level", "food_level", "vehicle_health", "air_level", "selected_item_name",
            "spectator_tooltip", "experience_level", "effects", "boss_overlay", "sleep_overlay", "demo_overlay",
            "debug_overlay", "scoreboard_sidebar", "overlay_message", "title", "chat", "tab_list", "subtitle_overlay",
            "saved_indicator"};

    private NeoForgeLauncher() {
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(args);
        String modId = Host.tomlValue(host.modResource("META-INF/neoforge.mods.toml"), "modId");
        ModContainer container = new ModContainer(modId);
        ModList.get().add(container);
        Class<?> modClass = host.findModClass(Mod.class, mod -> mod.value().equals(modId));
        host.constructMod(modClass);
        GuiGraphics graphics = new GuiGraphics();
        host.run(tick -> {
            if (tick == Host.PRESS_TICK && !host.world.presses.isEmpty()) {
                IConfigScreenFactory factory = (IConfigScreenFactory) container.getExtension(IConfigScreenFactory.class);
                host.clickRows(parent -> factory.createScreen(container, parent));
            }
            List<String> cancelled = new ArrayList<>();
            for (String layer : LAYERS) {
                RenderGuiLayerEvent.Pre event = new RenderGuiLayerEvent.Pre("minecraft:" + layer, graphics);
                NeoForge.EVENT_BUS.post(event);
                if (event.isCanceled()) {
                    cancelled.add(layer);
                }
            }
            host.logCancelled(cancelled);
        });
        System.exit(0);
    }
}
