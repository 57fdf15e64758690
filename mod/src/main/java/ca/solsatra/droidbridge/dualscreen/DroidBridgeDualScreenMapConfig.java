/*
 * Holds the map on/off setting both in memory and in a properties file in the working directory's
 * config folder. shouldShowMap serves the cached value for 250 ms, then checks the file's
 * modification time and rereads the file only if that time changed. readStoredMapEnabled always
 * rereads, and setMapEnabled updates the cache and writes the file.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/** Cached, file-backed toggle for DroidBridge's dual-screen exploration map. */
public final class DroidBridgeDualScreenMapConfig {
    private static final long RECHECK_INTERVAL_MS = 250L;
    private static volatile boolean mapEnabled;
    private static volatile boolean loadedOnce;
    private static volatile long nextCheckMs;
    private static volatile long lastModifiedMs = Long.MIN_VALUE;

    private DroidBridgeDualScreenMapConfig() {}

    public static boolean shouldShowMap() {
        long now = System.currentTimeMillis();
        if (loadedOnce && now < nextCheckMs) return mapEnabled;
        return reload(false);
    }

    public static boolean readStoredMapEnabled() {
        return reload(true);
    }

    /**
     * The cache is set before the write, so a failed save still changes the setting for this run.
     * Recording the written file's timestamp stops the next timed check from rereading the file it
     * just saved.
     */
    public static synchronized void setMapEnabled(boolean enabled) {
        mapEnabled = enabled;
        loadedOnce = true;
        nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
        File file = configFile();
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        Properties props = new Properties();
        props.setProperty("mapEnabled", Boolean.toString(enabled));
        props.setProperty("note", "Shows DroidBridge's persistent exploration map on the dual-screen controls display.");
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, "DroidBridge Dual Screen Map");
            lastModifiedMs = file.lastModified();
        } catch (Throwable t) {
            System.out.println("[DroidBridgeDualScreen] Unable to save map setting: " + t);
        }
    }

    /**
     * With no file the map defaults to on. A file whose mapEnabled key is missing or unrecognised
     * gives off, and a read error leaves the default of on. A missing file is recorded as
     * timestamp -1, so a file created later triggers a reread.
     */
    private static synchronized boolean reload(boolean force) {
        File file = configFile();
        long modified = file.isFile() ? file.lastModified() : -1L;
        if (!force && loadedOnce && modified == lastModifiedMs) {
            nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
            return mapEnabled;
        }
        boolean enabled = true;
        if (file.isFile()) {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
                enabled = parseBoolean(props.getProperty("mapEnabled"), false);
            } catch (Throwable t) {
                System.out.println("[DroidBridgeDualScreen] Unable to read map setting: " + t);
            }
        }
        mapEnabled = enabled;
        loadedOnce = true;
        lastModifiedMs = modified;
        nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
        return enabled;
    }

    /**
     * Accepts true/1/yes/on and false/0/no/off, ignoring case and surrounding spaces; anything
     * else, e.g. "enabled", returns fallback.
     */
    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null) return fallback;
        String v = value.trim();
        if (v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on")) return true;
        if (v.equalsIgnoreCase("false") || v.equals("0") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("off")) return false;
        return fallback;
    }

    private static File configFile() {
        return new File(new File(System.getProperty("user.dir", "."), "config"), "droidbridge_dualscreen_map.properties");
    }
}
