package standin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** F2: the map around the player in the state JSON, its page files, and the Full Map. */
class FabricMapTest {
    // The sample world's player stands at x=100.7, z=-40.2: the page is centred on 128,0, so a world
    // block x,z sits at pixel (x - 64, z + 64).
    private static int pixel(int[] map, int x, int z) {
        // Rows are z and run 128 pixels wide; for example block 100,-45 is row 19, column 36,
        // index 19 * 128 + 36 = 2468.
        return map[(z + 64) * 128 + (x - 64)];
    }

    @Test
    void mapFollowsTheTerrainAroundThePlayer() throws Exception {
        Run run = new Run().config("droidbridge_dualscreen_map", "mapEnabled=true\n")
                .start("FabricLauncher", Run.world("ticks = 40"));
        String json = run.file("droidbridge_dual_screen_state.json");
        assertEquals("true", Run.value(json, "mapEnabled"));
        assertEquals(128.0, Run.number(json, "mapSize"));
        assertEquals(128.0, Run.number(json, "mapCenterX"));
        assertEquals(0.0, Run.number(json, "mapCenterZ"));
        // The player's place on the page: 100.7 - 64 = 36.7 across and -40.2 + 64 = 23.8 down.
        assertEquals(36.7, Run.number(json, "mapPlayerX"), 0.01);
        assertEquals(23.8, Run.number(json, "mapPlayerY"), 0.01);
        assertEquals(90.0, Run.number(json, "mapRotation"));
        assertEquals("minecraft:overworld", Run.value(json, "mapDimension"));
        assertEquals("zlib-argb32-be", Run.value(json, "mapEncoding"));

        int[] map = Run.map(json);
        // Stairs are a block, not air: the map shows them, not the grass below them.
        Run.assertTerrain(pixel(map, 100, -45), pixel(map, 104, -40), pixel(map, 96, -40));
        // Flat grass: its map colour 7FB238 shaded once, by the flat shade 220/255.
        Run.assertColor(0x6D9930, pixel(map, 100, -45));
        // Block 66,56 is pixel 2,120, near the bottom-left corner of the page.
        assertEquals(0, pixel(map, 66, 56), "far corner is not sampled without the Full Map");
        assertTrue(Files.size(run.dir.resolve("droidbridge_dual_screen_map_pages116/minecraft_overworld_128_0.argb116")) > 65536);
    }

    @Test
    void fullMapFillsThePage() throws Exception {
        Run run = new Run().config("droidbridge_dualscreen_full_map", "showEntireMap=true\n")
                .start("FabricLauncher", Run.world("ticks = 60"));
        int[] map = Run.map(run.file("droidbridge_dual_screen_state.json"));
        assertNotEquals(0, pixel(map, 66, 56));
        // Block 190,-62 is pixel 126,2, the top-right corner, the one opposite the first check.
        assertNotEquals(0, pixel(map, 190, -62));
    }

    @Test
    void mapOffLeavesOutTheMap() throws Exception {
        String json = new Run().config("droidbridge_dualscreen_map", "mapEnabled=false\n")
                .start("FabricLauncher", Run.world("ticks = 20")).file("droidbridge_dual_screen_state.json");
        assertEquals("false", Run.value(json, "mapEnabled"));
        assertTrue(!json.contains("\"mapData\""));
    }
}
