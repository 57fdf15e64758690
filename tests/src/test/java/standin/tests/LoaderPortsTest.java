/*
 * Runs the Forge 1.20.1 and NeoForge launchers with the same nine presses. Each run checks the
 * loader's log line for how the mod was found, its list of cancelled HUD layers, and then the
 * shared core and config-screen checks. The third test starts the Forge launcher in the
 * background, waits for the icon ready file and the state, and asks the mailbox for the banner
 * icon before the process ends. No gameDir is set, so every file is read from the working
 * directory.
 */
package standin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.host.World;

/**
 * Forge 1.20.1 and NeoForge (G1-G3, N1-N3) and the icon mailbox (F7): the core starts from the mod class,
 * HUD layers are cancelled while hidden, the hotbar is captured through GL, the config screen toggles.
 */
class LoaderPortsTest {
    private static final String PRESSES = String.join("\n", "press = External Minecraft HUD", "press = Legacy HUD",
            "press = Health", "press = Hunger", "press = Armor", "press = Air", "press = Exploration Map",
            "press = Player Coordinates", "press = Done");

    /**
     * Evidence that the core ran: sample-world health, the offhand shield, an exact coordinates
     * JSON that includes valid:true, and a model JSON exported for the diamond sword.
     */
    private static void checkCoreStarted(Run run) throws Exception {
        String json = run.file("droidbridge_dual_screen_state.json");
        assertEquals(17.5, Run.number(json, "health"));
        assertEquals("minecraft:shield", Run.value(Run.value(json, "offhand"), "id"));
        assertEquals("{\"enabled\":true,\"valid\":true,\"x\":100,\"y\":64,\"z\":-41}", run.file("droidbridge_dual_screen_coordinates.json"));
        assertTrue(Files.isRegularFile(run.dir.resolve("droidbridge_dual_screen_assets/model_jsons/minecraft_diamond_sword.json")));
    }

    /**
     * Same shape as the legacy check, but the log here says clicked rather than pressed, and every
     * one of the eight toggle rows must show its flipped value.
     */
    private static void checkConfigScreen(Run run) throws Exception {
        for (String flipped : new String[]{"External Minecraft HUD: Shown", "Legacy HUD: On", "Health: Off", "Hunger: Off",
                "Armor: Off", "Air: Off", "Exploration Map: Hidden", "Player Coordinates: Shown"}) {
            assertTrue(run.output.contains("-> " + flipped + ";"), flipped + " in " + run.output);
        }
        assertTrue(run.output.contains("clicked Done -> Done; screen now ModListScreen"), run.output);
        String hud = run.file("config/droidbridge_dualscreen.properties");
        for (String line : new String[]{"hideExternalHud=false", "legacyHud=true", "showHealth=false", "showHunger=false",
                "showArmor=false", "showAir=false"}) {
            assertTrue(hud.contains(line), line + " in " + hud);
        }
        // Map and coordinate toggles are each checked in their own properties file, apart from the
        // HUD keys above.
        assertTrue(run.file("config/droidbridge_dualscreen_map.properties").contains("mapEnabled=false"));
        assertTrue(run.file("config/droidbridge_dualscreen_coordinates.properties").contains("coordinatesEnabled=true"));
        // Once the HUD is shown again, no layer is cancelled.
        assertTrue(run.output.indexOf("HUD frame cancelled layers: []") > run.output.indexOf("clicked External Minecraft HUD"), run.output);
    }

    @Test
    void forgeStartsTheCoreHidesTheBarsAndTogglesFromItsConfigScreen() throws Exception {
        Run run = new Run().start("ForgeLauncher", Run.world("ticks = 25", PRESSES));
        assertTrue(run.output.contains("found @net.minecraftforge.fml.common.Mod class ca.solsatra.droidbridge.dualscreen.DroidBridgeForge1201Mod"));
        // The layer list is compared as exact text, so both names and order must match. NeoForge
        // logs a different list with different names.
        assertTrue(run.output.contains("HUD frame cancelled layers: [hotbar, player_health, armor_level, food_level, air_level, "
                + "mount_health, jump_bar, experience_bar]"), run.output);
        checkCoreStarted(run);
        checkConfigScreen(run);
    }

    @Test
    void neoForgeStartsTheCoreHidesTheBarsAndTogglesFromItsConfigScreen() throws Exception {
        Run run = new Run().start("NeoForgeLauncher", Run.world("ticks = 25", PRESSES));
        assertTrue(run.output.contains("NeoForge loader initialized ca.solsatra.droidbridge.dualscreen.DroidBridgeHudElementSuppressor"));
        assertTrue(run.output.contains("HUD frame cancelled layers: [hotbar, experience_bar, player_health, armor_level, food_level, "
                + "vehicle_health, air_level, experience_level]"), run.output);
        checkCoreStarted(run);
        checkConfigScreen(run);
    }

    @Test
    void capturedHotbarIconIsAnsweredThroughTheMailbox() throws Exception {
        Run run = new Run();
        Path icons = run.dir.resolve("icons");
        // The icon directory is set by system property. startAsync returns at once, so the test
        // can use the mailbox while the launcher is still running.
        Process process = run.startAsync("ForgeLauncher", Run.world("ticks = 80"), "-Ddroidbridge.dualscreen.iconDir=" + icons);
        // await stops after 20 s and returns the path either way, so this isRegularFile check is
        // what fails a run that never wrote ready.current.
        assertTrue(Files.isRegularFile(run.await("icons/ready.current")));
        // Awaiting the state file keeps the file() call below from reading before it exists or
        // while it is still empty.
        run.await("droidbridge_dual_screen_state.json");
        // Hotbar slot 1 holds the banner, whose iconMode is a live_stack key rather than a flat
        // texture.
        String banner = Run.hotbar(run.file("droidbridge_dual_screen_state.json")).get(1);
        String key = Run.value(banner, "iconMode");
        assertTrue(key.startsWith("live_stack:minecraft:white_banner#db-"), key);
        // Writes icons/requests/banner1.req containing the key, then waits up to 20 s for
        // icons/responses/banner1.png.
        Path response = run.askMailbox(key, "banner1");
        // finish waits up to 120 s, force-kills the launcher if it is still running, and loads the
        // log into output.
        run.finish(process);

        // ImageIO reads the response PNG here, so a response that never appeared fails at this
        // point. A wrong colour fails the 8-per-channel tolerance check.
        Run.assertColor(World.itemColor("minecraft:white_banner"), Run.brightestRgb(response));
    }
}
