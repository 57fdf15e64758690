// Stand-in for Fabric Loader: reads the mod jar's fabric.mod.json, applies its mixin configs through the
// served Mixin, starts its client entrypoints and runs the client for the world file's ticks, drawing the
// HUD elements once a tick (through Fabric API's registry, or on a "game = 1.16.5" world through 1.16.5's
// HUD class net.minecraft.class_329 in a GL context). When the world file has "press" lines it opens the
// mod's config screen as ModMenu does and presses those buttons.
package standin.host;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import com.terraformersmc.modmenu.api.ModMenuApi;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

public final class FabricLauncher {
    private FabricLauncher() {
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(args);
        String json = host.modResource("fabric.mod.json");
        if (json == null) {
            throw new IllegalStateException("the mod jar has no fabric.mod.json");
        }
        IMixinTransformer transformer = FabricMixinService.start(host.modLoader, entrypoints(json, "mixins"));
        host.gameClassTransformer = (name, bytes) -> transformer.transformClassBytes(name, name, bytes);
        for (String name : entrypoints(json, "client")) {
            Class<?> type = Class.forName(name, true, host.modLoader);
            ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            Host.log("started client entrypoint " + name);
        }
        Supplier<List<String>> hudFrame = hudFrame(host);
        List<String> lastDrawn = new ArrayList<>(List.of("-"));
        host.run(tick -> {
            if (tick == Host.PRESS_TICK && !host.world.presses.isEmpty()) {
                openConfigScreen(host, json);
            }
            List<String> drawn = hudFrame.get();
            if (!drawn.equals(lastDrawn)) {
                Host.log("HUD frame drew vanilla elements: " + drawn);
                lastDrawn.clear();
                lastDrawn.addAll(drawn);
            }
        });
        System.exit(0);
    }

    /** One HUD frame: Fabric API's registry, or on a 1.16.5 world that game's HUD class, in a GL context. */
    @SuppressWarnings("unchecked")
    private static Supplier<List<String>> hudFrame(Host host) throws ReflectiveOperationException {
        if (!host.world.game.equals("1.16.5")) {
            GuiGraphics graphics = new GuiGraphics();
            return () -> HudElementRegistry.renderFrame(graphics);
        }
        Gl.open(host.world);
        Object hud = Class.forName("net.minecraft.class_329", true, host.modLoader).getConstructor().newInstance();
        Method render = hud.getClass().getMethod("method_1753", float.class);
        return () -> {
            try {
                return (List<String>) render.invoke(hud, 0f);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** Does what ModMenu's config button does over the mod list, then presses the world file's buttons by label. */
    private static void openConfigScreen(Host host, String json) {
        try {
            host.minecraft.setScreen(new ModListScreen());
            for (String name : entrypoints(json, "modmenu")) {
                ModMenuApi api = (ModMenuApi) Class.forName(name, true, host.modLoader).getDeclaredConstructor().newInstance();
                Screen parent = host.minecraft.screen;
                host.minecraft.setScreen(api.getModConfigScreenFactory().create(parent));
                Host.log("ModMenu opened " + host.minecraft.screen.getClass().getName() + " over " + parent.getClass().getSimpleName());
            }
            for (String label : host.world.presses) {
                Button button = null;
                for (Object widget : host.minecraft.screen.renderables) {
                    String text = ((Button) widget).getMessage().getString();
                    if (text.equals(label) || text.startsWith(label + ":")) {
                        button = (Button) widget;
                    }
                }
                if (button == null) {
                    Host.log("no button " + label + " on " + host.minecraft.screen.getClass().getSimpleName());
                    continue;
                }
                button.onPress();
                Host.log("pressed " + label + " -> " + button.getMessage().getString()
                        + "; screen now " + host.minecraft.screen.getClass().getSimpleName());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The names listed under one key of fabric.mod.json: an entrypoint's classes, or the mixin configs. */
    static List<String> entrypoints(String json, String key) {
        List<String> names = new ArrayList<>();
        Matcher list = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        if (list.find()) {
            Matcher name = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
            while (name.find()) {
                names.add(name.group(1));
            }
        }
        return names;
    }
}
