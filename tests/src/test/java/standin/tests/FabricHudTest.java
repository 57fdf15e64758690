/*
 * Runs the Fabric launcher for five ticks, once with the HUD hidden and once shown. Each time it
 * compares the vanilla elements drawn in the first logged HUD frame with the bars listed here.
 */
package standin.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** F3: the vanilla HUD elements, replaced through Fabric API, do not draw while the HUD is hidden. */
class FabricHudTest {
    private static final String[] BARS = {"hotbar", "health_bar", "food_bar", "armor_bar", "air_bar", "experience_level"};

    private static String drawn(Run run) {
        String marker = "HUD frame drew vanilla elements: ";
        int at = run.output.indexOf(marker);
        assertTrue(at >= 0, run.output);
        // Takes the rest of the first line carrying the marker, which is the element list of the
        // earliest logged frame.
        return run.output.substring(at + marker.length(), run.output.indexOf('\n', at));
    }

    @Test
    void hiddenHudDrawsNoBars() throws Exception {
        String drawn = drawn(new Run().config("droidbridge_dualscreen", "hideExternalHud=true\n")
                .start("FabricLauncher", Run.world("ticks = 5")));
        for (String bar : BARS) {
            assertTrue(!drawn.contains("minecraft:" + bar + ","), bar + " drew: " + drawn);
        }
        // Hiding still leaves the crosshair drawn; only the bars go.
        assertTrue(drawn.contains("minecraft:crosshair"), drawn);
    }

    @Test
    void shownHudDrawsEveryBar() throws Exception {
        String drawn = drawn(new Run().config("droidbridge_dualscreen", "hideExternalHud=false\n")
                .start("FabricLauncher", Run.world("ticks = 5")));
        for (String bar : BARS) {
            assertTrue(drawn.contains("minecraft:" + bar), bar + " did not draw: " + drawn);
        }
    }
}
