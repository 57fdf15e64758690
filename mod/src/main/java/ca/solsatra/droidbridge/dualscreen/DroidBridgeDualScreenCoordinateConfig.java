/*
 * Caches one coordinates-enabled flag read from its own properties file, off by default.
 * shouldShowCoordinates returns the cached value for 250 ms, then rereads only if the file's
 * modification time changed. readStoredCoordinatesEnabled always rereads, and
 * setCoordinatesEnabled updates memory and then writes the file.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public final class DroidBridgeDualScreenCoordinateConfig {
    private static final long RECHECK_INTERVAL_MS = 250L;

    private static volatile boolean coordinatesEnabled = false;
    private static volatile boolean loadedOnce = false;
    private static volatile long nextCheckMs = 0L;
    private static volatile long lastModifiedMs = Long.MIN_VALUE;

    private DroidBridgeDualScreenCoordinateConfig() {
    }

    public static boolean shouldShowCoordinates() {
        long now = System.currentTimeMillis();
        if (loadedOnce && now < nextCheckMs) {
            return coordinatesEnabled;
        }

        return reload(false);
    }

    public static boolean readStoredCoordinatesEnabled() {
        return reload(true);
    }

    public static synchronized void setCoordinatesEnabled(boolean enabled) {
        // Memory is updated before the write, so callers see the new value even if saving fails.
        coordinatesEnabled = enabled;
        loadedOnce = true;
        nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;

        File file = configFile();
        File directory = file.getParentFile();
        if (directory != null && !directory.isDirectory()) {
            directory.mkdirs();
        }

        Properties properties = new Properties();
        // The file is rewritten with only this key and the note, replacing whatever else it held.
        properties.setProperty("coordinatesEnabled", Boolean.toString(enabled));
        properties.setProperty(
            "note",
            "Shows the player's X/Y/Z block coordinates on the DroidBridge dual-screen controls display."
        );

        try (FileOutputStream output = new FileOutputStream(file)) {
            properties.store(output, "DroidBridge Dual Screen Coordinates");
            // Recording the new time lets the next reload treat the file as unchanged rather than
            // reread it.
            lastModifiedMs = file.lastModified();
        } catch (Throwable throwable) {
            System.out.println("[DroidBridgeDualScreen] Unable to save coordinate config: " + throwable);
        }
    }

    /**
     * With force false, an unchanged modification time (or a file that is still missing, -1) only
     * extends the check window. Otherwise it parses coordinatesEnabled, falling back to false for
     * a missing file, a missing key, an unrecognized value or a read error.
     */
    private static synchronized boolean reload(boolean force) {
        File file = configFile();
        long modified = file.isFile() ? file.lastModified() : -1L;
        if (!force && loadedOnce && modified == lastModifiedMs) {
            nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
            return coordinatesEnabled;
        }

        boolean enabled = false;
        if (file.isFile()) {
            Properties properties = new Properties();
            try (FileInputStream input = new FileInputStream(file)) {
                properties.load(input);
                enabled = parseBoolean(properties.getProperty("coordinatesEnabled"), false);
            } catch (Throwable throwable) {
                System.out.println("[DroidBridgeDualScreen] Unable to read coordinate config: " + throwable);
            }
        }

        coordinatesEnabled = enabled;
        loadedOnce = true;
        lastModifiedMs = modified;
        nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
        return enabled;
    }

    /**
     * Accepts true/1/yes/on and false/0/no/off, ignoring case after trimming; any other text, such
     * as "maybe", gives the default.
     */
    private static boolean parseBoolean(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("true") || trimmed.equals("1") || trimmed.equalsIgnoreCase("yes") || trimmed.equalsIgnoreCase("on")) {
            return true;
        }
        if (trimmed.equalsIgnoreCase("false") || trimmed.equals("0") || trimmed.equalsIgnoreCase("no") || trimmed.equalsIgnoreCase("off")) {
            return false;
        }
        return defaultValue;
    }

    private static File configFile() {
        return new File(new File(System.getProperty("user.dir", "."), "config"), "droidbridge_dualscreen_coordinates.properties");
    }
}
