/*
 * Runs the Fabric launcher with a world file whose press lines click each options-screen row once
 * and then Done. It then checks three records of the result: the launcher log, the per-feature
 * properties files under config, and the state JSON. Each expected label is the value after a
 * single press, so a row with a different starting value fails here.
 */
package standin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** F5: the options screen opened through the ModMenu entrypoint writes each toggle to its config file. */
class FabricOptionsScreenTest {
    /**
     * Parses config/NAME.properties from the run's directory. Run.file reads with
     * Files.readString, which throws if the file was never written, so a missing config fails the
     * test rather than reading as empty properties.
     */
    private static Properties config(Run run, String name) throws Exception {
        Properties properties = new Properties();
        properties.load(new java.io.StringReader(run.file("config/" + name + ".properties")));
        return properties;
    }

    @Test
    void togglesWriteTheirKeysAndDoneReturnsToTheParent() throws Exception {
        // World lines are appended after the sample world, and later lines win, so ticks = 25 sets
        // the run length here. Done is the last press, after the nine toggles.
        Run run = new Run().start("FabricLauncher", Run.world("ticks = 25",
                "press = Hide top Minecraft HUD", "press = Legacy HUD", "press = Health", "press = Hunger",
                "press = Armor", "press = Air", "press = Map", "press = Full Map", "press = Bottom coordinates", "press = Done"));
        String out = run.output;
        assertTrue(out.contains("ModMenu opened ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenOptionsScreen over ModListScreen"), out);
        for (String flipped : new String[]{"Hide top Minecraft HUD: OFF", "Legacy HUD: ON", "Health: OFF", "Hunger: OFF",
                "Armor: OFF", "Air: OFF", "Map: OFF", "Full Map: ON", "Bottom coordinates: ON"}) {
            // The "-> " prefix and ";" suffix match only the logged result of a press, so the
            // label appearing elsewhere in the log does not count.
            assertTrue(out.contains("-> " + flipped + ";"), flipped + " in " + out);
        }
        assertTrue(out.contains("pressed Done -> Done; screen now ModListScreen"), out);

        Properties hud = config(run, "droidbridge_dualscreen");
        // HUD rows share one file, while map, full-map and coordinate toggles each land in their
        // own properties file below.
        assertEquals("false", hud.getProperty("hideExternalHud"));
        assertEquals("true", hud.getProperty("legacyHud"));
        assertEquals("false", hud.getProperty("showHealth"));
        assertEquals("false", hud.getProperty("showHunger"));
        assertEquals("false", hud.getProperty("showArmor"));
        assertEquals("false", hud.getProperty("showAir"));
        assertEquals("false", config(run, "droidbridge_dualscreen_map").getProperty("mapEnabled"));
        assertEquals("true", config(run, "droidbridge_dualscreen_full_map").getProperty("showEntireMap"));
        assertEquals("true", config(run, "droidbridge_dualscreen_coordinates").getProperty("coordinatesEnabled"));

        // The same toggles must also reach the state JSON, so a setting written to config but not
        // to the state fails here.
        String json = run.file("droidbridge_dual_screen_state.json");
        assertEquals("false", Run.value(json, "hideExternalHud"));
        assertEquals("false", Run.value(json, "mapEnabled"));
    }
}
