// Stand-in for Forge 1.20.1's loader: reads META-INF/mods.toml, constructs the @Mod class with that
// mod id, fires the HUD overlay events each frame on MinecraftForge.EVENT_BUS, and opens the config
// screen through Forge's config screen factory when the world file has "press" lines.
package standin.host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

public final class ForgeLauncher {
    /** Forge 1.20.1's vanilla overlays, in draw order. */
    static final String[] OVERLAYS = {"vignette", "spyglass", "helmet", "frostbite", "portal", "hotbar", "crosshair",
            "boss_event_progress", "player_health", "armor_level", "food_level", "air_level", "mount_health", "jump_bar",
            "experience_bar", "item_name", "sleep_fade", "potion_icons", "debug_text", "fps_graph", "record_overlay",
            "subtitles", "title_text", "scoreboard", "chat_panel", "player_list"};

    private ForgeLauncher() {
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(args);
        String modId = Host.tomlValue(host.modResource("META-INF/mods.toml"), "modId");
        Class<?> modClass = host.findModClass(Mod.class, mod -> mod.value().equals(modId));
        host.constructMod(modClass);
        GuiGraphics graphics = new GuiGraphics();
        host.run(tick -> {
            if (tick == Host.PRESS_TICK && !host.world.presses.isEmpty()) {
                ConfigScreenHandler.ConfigScreenFactory factory = (ConfigScreenHandler.ConfigScreenFactory)
                        ModLoadingContext.get().getExtension(ConfigScreenHandler.ConfigScreenFactory.class);
                host.clickRows(parent -> factory.screenFunction().apply(host.minecraft, parent));
            }
            List<String> cancelled = new ArrayList<>();
            for (String overlay : OVERLAYS) {
                // Only the Pre event is posted and nothing is drawn; Forge also renders each
                // uncancelled overlay and posts a Post event after it.
                RenderGuiOverlayEvent.Pre event = new RenderGuiOverlayEvent.Pre(graphics,
                        new NamedGuiOverlay(new ResourceLocation("minecraft:" + overlay)));
                MinecraftForge.EVENT_BUS.post(event);
                if (event.isCanceled()) {
                    cancelled.add(overlay);
                }
            }
            host.logCancelled(cancelled);
        });
        System.exit(0);
    }
}
