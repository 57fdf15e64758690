/*
 * Runs the Forge 1.12.2 and 1.7.10 launchers twice each. One run checks the state JSON, map pages,
 * item icons and cancelled HUD layers; the other presses through the config screen that the GUI
 * factory opens. checkState and checkConfigScreen hold the assertions shared by both versions. The
 * per-version tests add profile names, file-name prefixes and the checks that only one port has.
 */
package standin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import standin.host.World;

/** The Forge 1.12.2 (L1-L6) and 1.7.10 (K1-K7) ports, with a game directory apart from the working one but for the 1.12.2 config screen, whose rows write under the working directory. */
class LegacyForgeTest {
    /**
     * The exact text of the cancelled-layer list logged while the HUD is hidden; checkState
     * requires it in the log of every state run.
     */
    private static final String HIDDEN = "HUD frame cancelled layers: [ARMOR, HEALTH, FOOD, AIR, HOTBAR, EXPERIENCE]";
    // A Legacy row before the HUD row: the HUD row must keep its setting.
    private static final String PRESSES = String.join("\n", "press = Health", "press = External Minecraft HUD",
            "press = Legacy HUD", "press = Exploration Map", "press = Player Coordinates", "press = Done");

    // The legacy map pages hold the player (x=100, z=-41) at centre 64,-64: block x,z is pixel (x, z + 128).
    private static int pixel(int[] map, int x, int z) {
        // Rows are 128 pixels wide, so the index is row*128+x. For example, block (100, -45) gives
        // row 83 and index 83*128+100 = 10724.
        return map[(z + 128) * 128 + x];
    }

    /**
     * Shared by both state tests. profile is the expected compatProfile, and bannerIcon is the
     * file-name prefix of the banner's icon; both differ per version.
     */
    private static void checkState(Run run, String profile, String bannerIcon) throws Exception {
        String json = run.file("game/droidbridge_dual_screen_state.json");
        assertEquals(17.5, Run.number(json, "health"));
        assertEquals(15.0, Run.number(json, "food"));
        assertEquals(2.0, Run.number(json, "selectedSlot"));
        assertEquals(profile, Run.value(json, "compatProfile"));
        assertEquals(64.0, Run.number(json, "mapCenterX"));
        assertEquals(-64.0, Run.number(json, "mapCenterZ"));
        int[] map = Run.map(json);
        // Through the mapping above, the three sample points (100,-45), (104,-40) and (96,-40)
        // fall on rows 83, 88 and 88.
        Run.assertTerrain(pixel(map, 100, -45), pixel(map, 104, -40), pixel(map, 96, -40));
        String banner = Run.hotbar(json).get(1);
        Path icon = Paths.get(Run.value(banner, "iconPath"));
        // Both sides go through toRealPath, so symbolic links or relative forms in the temp path
        // do not break the comparison. toRealPath also throws if either directory is absent.
        assertEquals(run.dir.resolve("game/droidbridge_dual_screen_icons").toRealPath(), icon.getParent().toRealPath());
        assertTrue(icon.getFileName().toString().startsWith(bannerIcon), icon.toString());
        // The icon's brightest opaque pixel must match the banner's item colour to within 8 per
        // channel, so an icon file with the wrong content fails.
        Run.assertColor(World.itemColor("minecraft:white_banner"), Run.brightestRgb(icon));
        assertTrue(run.output.contains(HIDDEN), run.output);
    }

    /**
     * gameDir is the prefix for the config file paths, either "" or "game/", matching where each
     * port writes.
     */
    private static void checkConfigScreen(Run run, String gameDir) throws Exception {
        for (String flipped : new String[]{"External Minecraft HUD: Shown", "Legacy HUD: On", "Health: Off", "Exploration Map: Hidden"}) {
            assertTrue(run.output.contains("-> " + flipped + ";"), flipped + " in " + run.output);
        }
        assertTrue(run.output.contains("pressed Done -> Done; screen now parent"), run.output);
        // The HUD button writes the setting that the port reads, in the game directory, and keeps the Legacy rows' ones.
        String hud = run.file(gameDir + "config/droidbridge_dualscreen.properties");
        // All three keys must sit in one file, so this fails if the HUD button rewrites the file
        // with only its own key.
        assertTrue(hud.contains("hideExternalHud=false") && hud.contains("showHealth=false") && hud.contains("legacyHud=true"), hud);
        // indexOf returns -1 when text is absent. Comparing positions requires an empty
        // cancelled-layer frame logged after the HUD press, not merely somewhere in the log.
        assertTrue(run.output.indexOf("HUD frame cancelled layers: []") > run.output.indexOf("pressed External Minecraft HUD"), run.output);
        // The regex accepts either key name, and (?s) lets .* span the file's newlines.
        assertTrue(run.file(gameDir + "config/droidbridge_dualscreen_map.properties").matches("(?s).*(mapEnabled|enabled)=false.*"));
    }

    @Test
    void forge1122WritesStateMapIconsAndHidesOverlays() throws Exception {
        Run run = new Run();
        // Written before start to set coordinatesEnabled=true in the game directory's config. The
        // 1.7.10 state test expects the same coordinates JSON without such a file.
        Files.createDirectories(run.dir.resolve("game/config"));
        Files.writeString(run.dir.resolve("game/config/droidbridge_dualscreen_coordinates.properties"), "coordinatesEnabled=true\n");
        run.start("Forge1122Launcher", Run.world("gameDir = game", "ticks = 40"));
        checkState(run, "mc-1.12.2", "mc1122v4_minecraft_white_banner_db-");
        String json = run.file("game/droidbridge_dual_screen_state.json");
        assertEquals("minecraft:shield", Run.value(Run.value(json, "offhand"), "id"));
        assertEquals("left", Run.value(json, "mainArm"));
        // Exact string match, so key order matters and there must be no valid key, unlike the
        // coordinates JSON checked in LoaderPortsTest.
        assertEquals("{\"enabled\":true,\"x\":100,\"y\":64,\"z\":-41}", run.file("game/droidbridge_dual_screen_coordinates.json"));
        // The page name carries the map centre 64,-64 that checkState asserts; the file must
        // exceed 65536 bytes.
        assertTrue(Files.size(run.dir.resolve("game/droidbridge_dual_screen_map_pages/mc1122v4_overworld_64_-64.bin")) > 65536);
    }

    @Test
    void forge1122ConfigScreenThroughTheGuiFactory() throws Exception {
        Run run = new Run().start("Forge1122Launcher", Run.world("ticks = 20", PRESSES));
        assertTrue(run.output.contains("GUI factory opened ca.solsatra.droidbridge.dualscreen.DroidBridgeForge1122ConfigScreen"));
        // This run sets no gameDir, so its config files are read from the working directory.
        checkConfigScreen(run, "");
        // After the same Player Coordinates press, this 1.12.2 run expects enabled:true, while the
        // 1.7.10 screen test expects enabled:false.
        assertTrue(run.file("droidbridge_dual_screen_coordinates.json").startsWith("{\"enabled\":true"));
    }

    @Test
    void forge1710WritesStateMapIconsAtlasAndHidesOverlays() throws Exception {
        Run run = new Run().start("Forge1710Launcher", Run.world("gameDir = game", "ticks = 80"));
        checkState(run, "mc-1.7.10", "mc1710v1_minecraft_legacy_425_db-");
        assertEquals("{\"enabled\":true,\"x\":100,\"y\":64,\"z\":-41}", run.file("game/droidbridge_dual_screen_coordinates.json"));
        assertTrue(Files.size(run.dir.resolve("game/droidbridge_dual_screen_map_pages/mc1710v4_overworld_64_-64.bin")) > 65536);
        try (Stream<Path> crops = Files.list(run.dir.resolve("game/droidbridge_dual_screen_assets/hud"))) {
            // Only .png entries in the HUD assets directory are counted. Try-with-resources closes
            // the directory stream that Files.list opens.
            assertEquals(16, crops.filter(p -> p.toString().endsWith(".png")).count());
        }
    }

    @Test
    void forge1710ConfigScreenThroughTheGuiFactory() throws Exception {
        // Unlike the 1.12.2 screen test, this run sets gameDir, so checkConfigScreen reads the
        // configs under game/.
        Run run = new Run().start("Forge1710Launcher", Run.world("gameDir = game", "ticks = 20", PRESSES));
        assertTrue(run.output.contains("GUI factory opened ca.solsatra.droidbridge.dualscreen.DroidBridgeForge1710ConfigScreen"));
        checkConfigScreen(run, "game/");
        assertTrue(run.file("game/droidbridge_dual_screen_coordinates.json").startsWith("{\"enabled\":false"));
    }
}
