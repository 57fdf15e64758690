/*
 * Caches a flag for whether a map is shown, backed by a properties file in the working directory's
 * config folder. shouldShowMap serves the cached flag and checks the file again at most every 250
 * ms. A check rereads the file only when its modification time has changed. setMapEnabled updates
 * the cache, writes the file and records its new timestamp.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public final class DroidBridgeDualScreenMapConfig {
    private static volatile boolean mapEnabled = true;
    /**
     * Sentinel that differs from any real timestamp and from the -1 used for a missing file.
     */
    private static volatile long lastModifiedMs = Long.MIN_VALUE;
    private static volatile boolean loadedOnce;
    private static volatile long nextCheckMs;

    private DroidBridgeDualScreenMapConfig() {
    }

    public static boolean shouldShowMap() {
        long now = System.currentTimeMillis();
        // The first call, or any call after the 250 ms window ends, goes through reload; other
        // calls read the volatile field without locking.
        if (!loadedOnce || now >= nextCheckMs) {
            return reload(false);
        }
        return mapEnabled;
    }

    public static boolean readStoredMapEnabled() {
        return reload(true);
    }

    public static synchronized void setMapEnabled(boolean enabled) {
        mapEnabled = enabled;
        loadedOnce = true;
        nextCheckMs = System.currentTimeMillis() + 250L;
        File file = file();
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        Properties props = new Properties();
        props.setProperty("mapEnabled", Boolean.toString(enabled));
        props.setProperty("note", "Shows DroidBridge's exploration map on the dual-screen controls display.");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                props.store(out, "DroidBridge Dual Screen Map");
            } finally {
                out.close();
            }
            // Recording the written file's timestamp lets the next reload see an unchanged file
            // and keep the cached value instead of rereading it.
            lastModifiedMs = file.lastModified();
        } catch (Throwable t) {
            System.out.println("[DroidBridgeDualScreen] map config write failed: " + t);
        }
    }

    private static synchronized boolean reload(boolean force) {
        File file = file();
        // A missing file maps to -1, so deleting the file changes the stamp and reload falls back
        // to true.
        long modified = file.isFile() ? file.lastModified() : -1L;
        if (!force && loadedOnce && modified == lastModifiedMs) {
            nextCheckMs = System.currentTimeMillis() + 250L;
            return mapEnabled;
        }

        // The default stays true when the file is absent, unreadable, or holds no recognised
        // value.
        boolean nextValue = true;
        if (file.isFile()) {
            try {
                Properties props = new Properties();
                FileInputStream in = new FileInputStream(file);
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
                nextValue = parseBoolean(props.getProperty("mapEnabled"), true);
            } catch (Throwable t) {
                System.out.println("[DroidBridgeDualScreen] map config read failed: " + t);
            }
        }

        mapEnabled = nextValue;
        loadedOnce = true;
        lastModifiedMs = modified;
        nextCheckMs = System.currentTimeMillis() + 250L;
        return nextValue;
    }

    private static boolean parseBoolean(String raw, boolean fallback) {
        if (raw == null) return fallback;
        String value = raw.trim();
        // For example, " Yes " trims to "Yes" and gives true, while "2" matches neither list and
        // returns the fallback.
        if ("true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value) || "0".equals(value) || "no".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value)) return false;
        return fallback;
    }

    private static File file() {
        return new File(new File(System.getProperty("user.dir", "."), "config"), "droidbridge_dualscreen_map.properties");
    }
}
