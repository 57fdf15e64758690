// Stand-in for Fabric Loader: reads the mod jar's fabric.mod.json, starts its client entrypoints
// and runs the client for the world file's ticks, drawing the HUD elements once a tick.
package standin.host;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.GuiGraphics;

public final class FabricLauncher {
    private FabricLauncher() {
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(args);
        String json = host.modResource("fabric.mod.json");
        if (json == null) {
            throw new IllegalStateException("the mod jar has no fabric.mod.json");
        }
        for (String name : entrypoints(json, "client")) {
            Class<?> type = Class.forName(name, true, host.modLoader);
            ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            Host.log("started client entrypoint " + name);
        }
        GuiGraphics graphics = new GuiGraphics();
        List<String> lastDrawn = new ArrayList<>(List.of("-"));
        host.run(() -> {
            List<String> drawn = HudElementRegistry.renderFrame(graphics);
            if (!drawn.equals(lastDrawn)) {
                Host.log("HUD frame drew vanilla elements: " + drawn);
                lastDrawn.clear();
                lastDrawn.addAll(drawn);
            }
        });
        System.exit(0);
    }

    /** The class names listed under one entrypoint key of fabric.mod.json. */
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
