/*
 * Checks the coordinates JSON with the setting on after a move, and its disabled form when no
 * setting is written.
 */
package standin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** F4: the coordinates file follows the player while on, and says so while off. */
class FabricCoordinatesTest {
    @Test
    void coordinatesFollowThePlayer() throws Exception {
        Run run = new Run().config("droidbridge_dualscreen_coordinates", "coordinatesEnabled=true\n")
                .start("FabricLauncher", Run.world("move = 20 -10.5 70.9 3.2", "ticks = 40"));
        // Coordinates are floored: -10.5, 70.9 and 3.2 become -11, 70 and 3.
        assertEquals("{\"enabled\":true,\"valid\":true,\"x\":-11,\"y\":70,\"z\":3}",
                run.file("droidbridge_dual_screen_coordinates.json"));
        // A log line at the position held before the tick-20 move must also appear.
        assertEquals(run.output.indexOf("Coordinates live on bottom display: x=100 y=64 z=-41") >= 0, true, run.output);
    }

    @Test
    void coordinatesOffSaysDisabled() throws Exception {
        Run run = new Run().start("FabricLauncher", Run.world("ticks = 10"));
        assertEquals("{\"enabled\":false}", run.file("droidbridge_dual_screen_coordinates.json"));
    }
}
