/*
 * Holds the show-entire-map flag from its own properties file, off by default. It is reread at
 * most every 250 ms and only when the file's modification time has changed.
 * DroidBridgeDualScreenFullMapSampler.modeChanged is told of the mode after every set, and after a
 * reload only when the reread value differs from the cached one.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public final class DroidBridgeDualScreenFullMapConfig {
    private static final long RECHECK_INTERVAL_MS = 250L;

    private static volatile boolean showEntireMap = false;
    private static volatile boolean loadedOnce = false;
    private static volatile long nextCheckMs = 0L;
    private static volatile long lastModifiedMs = Long.MIN_VALUE;

    private DroidBridgeDualScreenFullMapConfig() {
    }

    public static boolean showEntireMap() {
        long now = System.currentTimeMillis();
        if (loadedOnce && now < nextCheckMs) {
            return showEntireMap;
        }
        return reload(false);
    }

    public static boolean readStoredShowEntireMap() {
        return reload(true);
    }

    public static synchronized void setShowEntireMap(boolean enabled) {
        // Cached state changes first, so readers see the new mode even if the save below fails.
        showEntireMap = enabled;
        loadedOnce = true;
        nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;

        File file = configFile();
        try {
            File directory = file.getParentFile();
            if (directory != null && !directory.isDirectory()) {
                directory.mkdirs();
            }

            Properties properties = new Properties();
            // Writing replaces the whole file with just this key and the note.
            properties.setProperty("showEntireMap", Boolean.toString(enabled));
            properties.setProperty(
                "note",
                "When enabled, the dual-screen map progressively renders the entire current 128x128 page instead of leaving unexplored pixels beige."
            );
            try (FileOutputStream output = new FileOutputStream(file)) {
                properties.store(output, "DroidBridge Dual Screen Full Map");
            }
            // Recording the time written means the next reload sees no change and does not notify
            // the sampler a second time.
            lastModifiedMs = file.lastModified();
        } catch (Throwable throwable) {
            System.out.println("[DroidBridgeDualScreen] Failed to save full-map option: " + throwable);
        }

        // Called whether or not the save succeeded, so the sampler follows the in-memory mode.
        DroidBridgeDualScreenFullMapSampler.modeChanged(enabled);
    }

    private static synchronized boolean reload(boolean force) {
        File file = configFile();
        long modified = file.isFile() ? file.lastModified() : -1L;
        if (!force && loadedOnce && modified == lastModifiedMs) {
            nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
            return showEntireMap;
        }

        boolean enabled = false;
        if (file.isFile()) {
            Properties properties = new Properties();
            try (FileInputStream input = new FileInputStream(file)) {
                properties.load(input);
                enabled = parseBoolean(properties.getProperty("showEntireMap"), false);
            } catch (Throwable throwable) {
                System.out.println("[DroidBridgeDualScreen] Failed to read full-map option: " + throwable);
            }
        }

        // No change is reported on the first load, because there is no earlier value. For example,
        // if the file flips from false to true after startup, changed is true and the sampler is
        // notified once.
        boolean changed = loadedOnce && enabled != showEntireMap;
        showEntireMap = enabled;
        loadedOnce = true;
        lastModifiedMs = modified;
        nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
        if (changed) {
            DroidBridgeDualScreenFullMapSampler.modeChanged(enabled);
        }
        return enabled;
    }

    /**
     * Maps true/1/yes/on and false/0/no/off, ignoring case and surrounding spaces; any other text
     * keeps the default.
     */
    private static boolean parseBoolean(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed) || "1".equals(trimmed) || "yes".equalsIgnoreCase(trimmed) || "on".equalsIgnoreCase(trimmed)) {
            return true;
        }
        if ("false".equalsIgnoreCase(trimmed) || "0".equals(trimmed) || "no".equalsIgnoreCase(trimmed) || "off".equalsIgnoreCase(trimmed)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Resolves config/droidbridge_dualscreen_full_map.properties under user.dir, or under "." if
     * that property is unset.
     */
    private static File configFile() {
        return new File(new File(System.getProperty("user.dir", "."), "config"), "droidbridge_dualscreen_full_map.properties");
    }
}
