/*
 * Checks the state JSON that the Fabric launcher writes from a world file, in two runs. The first
 * run sets player values and also passes an extra output path as a system property. The second run
 * has no player. Values the world lines leave unset, such as maxHealth, armor and the hotbar
 * items, come from the sample world that Run.world reads first. Run's regex helpers return only
 * the first match of each key.
 */
package standin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

/** F1: the HUD state JSON written by the Fabric entrypoints, from the world file. */
class FabricStateTest {
    @Test
    void stateCarriesTheWorldsValues() throws Exception {
        // Pre-writes hideExternalHud=false so the state's HUD flag can be checked against the
        // config file. The no-player run, which writes no config, reports true instead.
        Run run = new Run().config("droidbridge_dualscreen", "hideExternalHud=false\n");
        // The elsewhere directory does not exist yet, so the assertion below passes only if the
        // writer creates it.
        Path extra = run.dir.resolve("elsewhere/state.json");
        run.start("FabricLauncher", Run.world("health = 9.5", "food = 6", "air = 120", "selected = 4", "ticks = 30"),
                "-Ddroidbridge.dualscreen.state=" + extra);
        String json = run.file("droidbridge_dual_screen_state.json");
        // String equality: the extra file must hold exactly the same text as the default state
        // file, not just equal fields.
        assertEquals(json, Files.readString(extra));
        assertEquals("true", Run.value(json, "valid"));
        assertEquals(9.5, Run.number(json, "health"));
        assertEquals(20.0, Run.number(json, "maxHealth"));
        assertEquals(4.0, Run.number(json, "absorption"));
        assertEquals(12.0, Run.number(json, "armor"));
        assertEquals(6.0, Run.number(json, "food"));
        assertEquals(120.0, Run.number(json, "air"));
        assertEquals(300.0, Run.number(json, "maxAir"));
        assertEquals(0.25, Run.number(json, "experienceProgress"));
        assertEquals(7.0, Run.number(json, "experienceLevel"));
        assertEquals(4.0, Run.number(json, "selectedSlot"));
        assertEquals("false", Run.value(json, "hideExternalHud"));
        assertEquals("", Run.value(json, "screen"));

        List<String> hotbar = Run.hotbar(json);
        assertEquals(9, hotbar.size());
        String sword = hotbar.get(0);
        assertEquals("Diamond Sword", Run.value(sword, "label"));
        assertEquals("minecraft:diamond_sword", Run.value(sword, "id"));
        assertEquals(1.0, Run.number(sword, "count"));
        assertEquals(12.0, Run.number(sword, "damage"));
        assertEquals(1561.0, Run.number(sword, "maxDamage"));
        assertEquals("flat_texture", Run.value(sword, "iconMode"));
        // The sword's icon must be a non-empty file inside a droidbridge_dual_screen_icons
        // directory. The banner and bed slots instead carry live_stack keys ending in a #db-
        // suffix.
        Path icon = Paths.get(Run.value(sword, "iconPath"));
        assertEquals("droidbridge_dual_screen_icons", icon.getParent().getFileName().toString());
        assertTrue(Files.size(icon) > 0);
        assertTrue(Run.value(hotbar.get(1), "iconMode").startsWith("live_stack:minecraft:white_banner#db-"));
        assertTrue(Run.value(hotbar.get(3), "iconMode").startsWith("live_stack:minecraft:red_bed#db-"));
        // An empty slot still counts as one of the nine hotbar objects checked above.
        assertEquals("true", Run.value(hotbar.get(5), "empty"));

        String offhand = Run.value(json, "offhand");
        assertEquals("minecraft:shield", Run.value(offhand, "id"));
        assertEquals(3.0, Run.number(offhand, "damage"));
        assertEquals("left", Run.value(json, "mainArm"));
    }

    @Test
    void noPlayerMeansInvalidState() throws Exception {
        String json = new Run().start("FabricLauncher", Run.world("player = none", "ticks = 20"))
                .file("droidbridge_dual_screen_state.json");
        assertEquals("false", Run.value(json, "valid"));
        assertEquals("true", Run.value(json, "hideExternalHud"));
    }
}
