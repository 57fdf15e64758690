/*
 * Points user.dir at a fresh temporary directory and checks what the settings readers return for a
 * missing file, for each boolean word and for a file without its key. The test relies on the
 * readers looking in that directory's config folder.
 */
package ca.solsatra.droidbridge.dualscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The settings files' rules: boolean words, defaults when a file or key is missing. */
class ConfigParsingTest {
    @Test
    void booleanWordsAndDefaults() throws Exception {
        String userDir = System.getProperty("user.dir");
        Path dir = Files.createTempDirectory("config-rules");
        // This is set before any config folder exists, so the first two reads take the no-file
        // defaults. The finally block restores it for later tests in the same JVM.
        System.setProperty("user.dir", dir.toString());
        try {
            assertEquals(true, DroidBridgeDualScreenMapConfig.readStoredMapEnabled(), "no file: map on");
            assertEquals(false, DroidBridgeDualScreenCoordinateConfig.readStoredCoordinatesEnabled(), "no file: coordinates off");
            Files.createDirectories(dir.resolve("config"));
            Path hud = dir.resolve("config/droidbridge_dualscreen.properties");
            // Case is ignored, and a word other than off, no and 0, such as maybe, reads as true.
            for (String[] c : new String[][]{{"off", "false"}, {"No", "false"}, {"0", "false"}, {"on", "true"},
                    {"YES", "true"}, {"1", "true"}, {"maybe", "true"}}) {
                Files.writeString(hud, "hideExternalHud=" + c[0] + "\nlegacyHud=" + c[0] + "\n");
                assertEquals(Boolean.parseBoolean(c[1]), DroidBridgeDualScreenConfig.readStoredHideExternalHud(), c[0]);
            }
            Files.writeString(dir.resolve("config/droidbridge_dualscreen_map.properties"), "note=no key\n");
            assertEquals(false, DroidBridgeDualScreenMapConfig.readStoredMapEnabled(), "file without the key: map off");
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }
}
