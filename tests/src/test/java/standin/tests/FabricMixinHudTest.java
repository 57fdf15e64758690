/*
 * Checks the built mod jar for its two mixin configs, then runs the launcher as a 1.16.5 game.
 * With the HUD hidden, the log must show the old hotbar hook active and an empty HUD frame, and
 * the mailbox must return banner and bed icons. A second run with the HUD shown must list that
 * game's five elements in order.
 */
package standin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.host.World;

/** F8: the mixin configs in the jar; on a 1.16.5 world they hide that game's HUD and capture its hotbar. */
class FabricMixinHudTest {
    @Test
    void mixinConfigsAreRegistered() throws Exception {
        try (java.util.jar.JarFile jar = new java.util.jar.JarFile(System.getProperty("mod.jar"))) {
            // fabric.mod.json must name both configs, the configs must carry the expected package,
            // plugin and mixin names, and both mixin classes must be in the jar.
            String fabric = new String(jar.getInputStream(jar.getEntry("fabric.mod.json")).readAllBytes());
            String legacy4j = new String(jar.getInputStream(jar.getEntry("droidbridge_dualscreen.legacy4j.mixins.json")).readAllBytes());
            String hud116 = new String(jar.getInputStream(jar.getEntry("droidbridge_dualscreen.hud116.mixins.json")).readAllBytes());
            assertTrue(fabric.contains("droidbridge_dualscreen.legacy4j.mixins.json") && fabric.contains("droidbridge_dualscreen.hud116.mixins.json"));
            assertEquals("ca.solsatra.droidbridge.dualscreen.mixin", Run.value(legacy4j, "package"));
            assertTrue(legacy4j.contains("\"Legacy4JGuiItemRenderStateMixin\""));
            assertEquals("ca.solsatra.droidbridge.dualscreen.mixin116.DroidBridgeLegacyXpMixinPlugin", Run.value(hud116, "plugin"));
            assertTrue(hud116.contains("\"DroidBridge116InGameHudMixin\""));
            for (String mixin : new String[]{"ca/solsatra/droidbridge/dualscreen/mixin/Legacy4JGuiItemRenderStateMixin.class",
                    "ca/solsatra/droidbridge/dualscreen/mixin116/DroidBridge116InGameHudMixin.class"}) {
                assertTrue(jar.getEntry(mixin) != null, mixin);
            }
        }
    }

    @Test
    void hud116HiddenThroughTheMixinsAndItsHotbarCapturedForTheMailbox() throws Exception {
        Run run = new Run();
        // The launcher is started without waiting, so its state file and mailbox can be used while
        // it runs; finish is called only after both icons have been asked for.
        Process process = run.startAsync("FabricLauncher", Run.world("game = 1.16.5", "ticks = 80"),
                "-Ddroidbridge.dualscreen.iconDir=" + run.dir.resolve("icons"));
        assertTrue(Files.isRegularFile(run.await("icons/ready.current")));
        // Slots 1 and 3 of the state's hotbar are the banner and the bed; each entry's iconMode is
        // passed on as the mailbox request.
        List<String> hotbar = Run.hotbar(Files.readString(run.await("droidbridge_dual_screen_state.json")));
        Path banner = run.askMailbox(Run.value(hotbar.get(1), "iconMode"), "banner");
        Path bed = run.askMailbox(Run.value(hotbar.get(3), "iconMode"), "bed");
        run.finish(process);
        assertTrue(run.output.contains("Minecraft 1.16.5 real hotbar hook active; hideHud=true"), run.output);
        assertTrue(run.output.contains("HUD frame drew vanilla elements: []"), run.output);
        Run.assertColor(World.itemColor("minecraft:white_banner"), Run.brightestRgb(banner));
        Run.assertColor(World.itemColor("minecraft:red_bed"), Run.brightestRgb(bed));

        String shown = new Run().config("droidbridge_dualscreen", "hideExternalHud=false\n")
                .start("FabricLauncher", Run.world("game = 1.16.5", "ticks = 5")).output;
        assertTrue(shown.contains("HUD frame drew vanilla elements: [hotbar, status_bars, experience_bar, experience_level, status_effects]"), shown);
    }
}
