/*
 * Keeps a process-wide on/off flag for showing block coordinates, stored in a properties file
 * under the working directory's config folder. Callers poll shouldShowCoordinates, which returns
 * the cached flag for 250 ms and otherwise rereads the file only when its modification time has
 * changed. readStoredCoordinatesEnabled forces a reread, and setCoordinatesEnabled updates the
 * cache and rewrites the file. The synchronized reload and write methods share the cached flag,
 * the loaded marker, the next-check time and the last seen modification time.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public final class DroidBridgeDualScreenCoordinateConfig {
    private static volatile boolean coordinatesEnabled;
    private static volatile boolean loadedOnce;
    private static volatile long nextCheckMs;
    private static volatile long lastModifiedMs = Long.MIN_VALUE;

    private DroidBridgeDualScreenCoordinateConfig() {
    }

    public static boolean shouldShowCoordinates() {
        long now = System.currentTimeMillis();
        // Inside the 250 ms window this path reads fields only and touches neither the file nor
        // the lock.
        if (loadedOnce && now < nextCheckMs) {
            return coordinatesEnabled;
        }
        return reload(false);
    }

    public static boolean readStoredCoordinatesEnabled() {
        return reload(true);
    }

    public static synchronized void setCoordinatesEnabled(boolean enabled) {
        coordinatesEnabled = enabled;
        loadedOnce = true;
        // The cache is updated before writing, so readers see the new value even if the write
        // below fails.
        nextCheckMs = System.currentTimeMillis() + 250L;

        File file = file();
        File folder = file.getParentFile();
        if (folder != null && !folder.isDirectory()) {
            folder.mkdirs();
        }

        Properties properties = new Properties();
        properties.setProperty("coordinatesEnabled", Boolean.toString(enabled));
        properties.setProperty(
                "note",
                "Shows the player's X/Y/Z block coordinates on the DroidBridge dual-screen controls display."
        );

        try {
            FileOutputStream output = new FileOutputStream(file);
            try {
                properties.store(output, "DroidBridge Dual Screen Coordinates");
            } finally {
                output.close();
            }
            // Recording our own write's timestamp lets the next throttled check treat the file as
            // unchanged.
            lastModifiedMs = file.lastModified();
        } catch (Throwable throwable) {
            System.out.println("[DroidBridgeDualScreen] coordinate config write failed: " + throwable);
        }
    }

    private static synchronized boolean reload(boolean force) {
        File file = file();
        // A missing file maps to -1, so deleting it counts as a change and the flag reloads as
        // false.
        long modified = file.isFile() ? file.lastModified() : -1L;
        if (!force && loadedOnce && modified == lastModifiedMs) {
            nextCheckMs = System.currentTimeMillis() + 250L;
            return coordinatesEnabled;
        }

        // A missing or unreadable file yields false, which is still cached along with its
        // timestamp, so a bad file is not reread until it changes.
        boolean value = false;
        if (file.isFile()) {
            try {
                Properties properties = new Properties();
                FileInputStream input = new FileInputStream(file);
                try {
                    properties.load(input);
                } finally {
                    input.close();
                }
                value = parseBoolean(properties.getProperty("coordinatesEnabled"), false);
            } catch (Throwable throwable) {
                System.out.println("[DroidBridgeDualScreen] coordinate config read failed: " + throwable);
            }
        }

        coordinatesEnabled = value;
        loadedOnce = true;
        lastModifiedMs = modified;
        nextCheckMs = System.currentTimeMillis() + 250L;
        return value;
    }

    /**
     * Trims, then matches case-insensitively: " Yes " gives true, while "2" falls through to the
     * fallback.
     */
    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        value = value.trim();
        if ("true".equalsIgnoreCase(value)
                || "1".equals(value)
                || "yes".equalsIgnoreCase(value)
                || "on".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)
                || "0".equals(value)
                || "no".equalsIgnoreCase(value)
                || "off".equalsIgnoreCase(value)) {
            return false;
        }
        return fallback;
    }

    private static File file() {
        return new File(new File(System.getProperty("user.dir", "."), "config"), "droidbridge_dualscreen_coordinates.properties");
    }
}
