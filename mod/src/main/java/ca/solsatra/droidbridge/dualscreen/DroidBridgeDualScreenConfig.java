/*
 * Holds six HUD visibility flags in static volatile fields, backed by a properties file in the
 * working directory's config folder. Getters check the file at most every 100 ms and reread it
 * only when its modification time has changed, so edits made by other processes are picked up. The
 * readStored methods and the setters force a full reread. Setters then change one flag and save
 * all six, merging into the existing file so that other keys survive.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public final class DroidBridgeDualScreenConfig {
    private static final String CONFIG_DIR = "config";
    private static final String CONFIG_FILE = "droidbridge_dualscreen.properties";
    /**
     * Minimum gap between modification-time checks made by the should getters.
     */
    private static final long RECHECK_INTERVAL_MS = 100L;

    /**
     * Starting values match the defaults readFile uses for a missing file or key.
     */
    private static volatile boolean hideExternalHud = true;
    private static volatile boolean legacyHudEnabled = false;
    private static volatile boolean showHealth = true;
    private static volatile boolean showHunger = true;
    private static volatile boolean showArmor = true;
    private static volatile boolean showAir = true;
    /**
     * Until this time, refreshIfNeeded returns the cached values without touching the disk.
     */
    private static volatile long nextCheckMs = 0L;
    /**
     * Modification time at the last read or save, or -1 when the file was absent; Long.MIN_VALUE
     * matches no real time.
     */
    private static volatile long lastModifiedMs = Long.MIN_VALUE;
    /**
     * False until the first read or save, which makes the first getter call read the file whatever
     * the timing.
     */
    private static volatile boolean loadedOnce = false;

    private DroidBridgeDualScreenConfig() {
    }

    public static boolean shouldHideExternalHud() {
        refreshIfNeeded();
        return hideExternalHud;
    }

    /**
     * Alias of {@link #shouldHideExternalHud()}.
     */
    public static boolean isHudHidden() {
        return shouldHideExternalHud();
    }

    /**
     * Forces a reread before returning, so the result reflects the file even inside the recheck
     * interval.
     */
    public static boolean readStoredHideExternalHud() {
        reloadFromDiskForced();
        return hideExternalHud;
    }

    public static synchronized void setHideExternalHud(boolean value) {
        // Rereading first brings the other five flags up to date with the file, because save
        // writes all six; a stale cached flag would otherwise overwrite a change made on disk.
        reloadFromDiskForced();
        hideExternalHud = value;
        save();
    }

    /**
     * Reads the current value through the throttled getter and saves its inverse, so a stored true
     * becomes false.
     */
    public static void toggleExternalHudHidden() {
        setHideExternalHud(!shouldHideExternalHud());
    }

    public static boolean shouldShowLegacyHud() {
        refreshIfNeeded();
        return legacyHudEnabled;
    }

    public static boolean readStoredLegacyHudEnabled() {
        reloadFromDiskForced();
        return legacyHudEnabled;
    }

    public static synchronized void setLegacyHudEnabled(boolean value) {
        reloadFromDiskForced();
        legacyHudEnabled = value;
        save();
    }

    public static boolean shouldShowHealth() {
        refreshIfNeeded();
        return showHealth;
    }

    public static boolean readStoredShowHealth() {
        reloadFromDiskForced();
        return showHealth;
    }

    public static synchronized void setShowHealth(boolean value) {
        reloadFromDiskForced();
        showHealth = value;
        save();
    }

    public static boolean shouldShowHunger() {
        refreshIfNeeded();
        return showHunger;
    }

    public static boolean readStoredShowHunger() {
        reloadFromDiskForced();
        return showHunger;
    }

    public static synchronized void setShowHunger(boolean value) {
        reloadFromDiskForced();
        showHunger = value;
        save();
    }

    public static boolean shouldShowArmor() {
        refreshIfNeeded();
        return showArmor;
    }

    public static boolean readStoredShowArmor() {
        reloadFromDiskForced();
        return showArmor;
    }

    public static synchronized void setShowArmor(boolean value) {
        reloadFromDiskForced();
        showArmor = value;
        save();
    }

    public static boolean shouldShowAir() {
        refreshIfNeeded();
        return showAir;
    }

    public static boolean readStoredShowAir() {
        reloadFromDiskForced();
        return showAir;
    }

    public static synchronized void setShowAir(boolean value) {
        reloadFromDiskForced();
        showAir = value;
        save();
    }

    /**
     * Unsynchronized fast path: within 100 ms of the last check it returns at once, leaving the
     * cached flags as they are.
     */
    private static void refreshIfNeeded() {
        long now = System.currentTimeMillis();
        if (loadedOnce && now < nextCheckMs) {
            return;
        }

        reloadFromDisk();
    }

    private static synchronized boolean reloadFromDisk() {
        File file = configFile();
        long modified = file.isFile() ? file.lastModified() : -1L;
        // An unchanged modification time, including a file that is still absent (-1), only pushes
        // the next check back 100 ms.
        if (loadedOnce && modified == lastModifiedMs) {
            nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
            return hideExternalHud;
        }

        readFile(file, modified);
        return hideExternalHud;
    }

    // Rereads the file regardless of its modification time.
    private static synchronized boolean reloadFromDiskForced() {
        File file = configFile();
        long modified = file.isFile() ? file.lastModified() : -1L;
        readFile(file, modified);
        return hideExternalHud;
    }

    /**
     * Starts from the defaults and overwrites them from the file, so a missing file, a missing key
     * or a failed load each give the default. The flags, the recorded modification time and the
     * next check time are then stored.
     */
    private static void readFile(File file, long modified) {
        boolean nextHide = true;
        boolean nextLegacy = false;
        boolean nextHealth = true;
        boolean nextHunger = true;
        boolean nextArmor = true;
        boolean nextAir = true;

        if (file.isFile()) {
            Properties properties = new Properties();
            try (FileInputStream input = new FileInputStream(file)) {
                properties.load(input);
                nextHide = parseBoolean(properties.getProperty("hideExternalHud"), true);
                nextLegacy = parseBoolean(properties.getProperty("legacyHud"), false);
                nextHealth = parseBoolean(properties.getProperty("showHealth"), true);
                nextHunger = parseBoolean(properties.getProperty("showHunger"), true);
                nextArmor = parseBoolean(properties.getProperty("showArmor"), true);
                nextAir = parseBoolean(properties.getProperty("showAir"), true);
            } catch (Throwable throwable) {
                log("config read failed: " + throwable);
            }
        }

        hideExternalHud = nextHide;
        legacyHudEnabled = nextLegacy;
        showHealth = nextHealth;
        showHunger = nextHunger;
        showArmor = nextArmor;
        showAir = nextAir;
        lastModifiedMs = modified;
        loadedOnce = true;
        nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
    }

    /**
     * Loads any existing file first so keys not managed here are kept, then sets all six flags and
     * the note and writes the file. After a successful write it records the new modification time,
     * so the next refresh treats its own write as unchanged and does not reread.
     */
    private static synchronized void save() {
        File file = configFile();
        File directory = file.getParentFile();
        if (directory != null && !directory.isDirectory()) {
            directory.mkdirs();
        }

        Properties properties = new Properties();
        if (file.isFile()) {
            try (FileInputStream input = new FileInputStream(file)) {
                properties.load(input);
            } catch (Throwable ignored) {
            }
        }

        properties.setProperty("hideExternalHud", Boolean.toString(hideExternalHud));
        properties.setProperty("legacyHud", Boolean.toString(legacyHudEnabled));
        properties.setProperty("showHealth", Boolean.toString(showHealth));
        properties.setProperty("showHunger", Boolean.toString(showHunger));
        properties.setProperty("showArmor", Boolean.toString(showArmor));
        properties.setProperty("showAir", Boolean.toString(showAir));
        properties.setProperty("note", "DroidBridge Dual Screen HUD + Legacy HUD element visibility.");

        try (FileOutputStream output = new FileOutputStream(file)) {
            properties.store(output, "DroidBridge Dual Screen HUD");
            lastModifiedMs = file.lastModified();
            loadedOnce = true;
            nextCheckMs = System.currentTimeMillis() + RECHECK_INTERVAL_MS;
        } catch (Throwable throwable) {
            log("config write failed: " + throwable);
        }
    }

    /**
     * Accepts true/1/yes/on and false/0/no/off, ignoring case and surrounding spaces; anything
     * else, such as "maybe" or an empty value, gives the default.
     */
    private static boolean parseBoolean(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed) || "1".equals(trimmed) || "yes".equalsIgnoreCase(trimmed)
                || "on".equalsIgnoreCase(trimmed)) {
            return true;
        }

        if ("false".equalsIgnoreCase(trimmed) || "0".equals(trimmed) || "no".equalsIgnoreCase(trimmed)
                || "off".equalsIgnoreCase(trimmed)) {
            return false;
        }

        return defaultValue;
    }

    private static void log(String message) {
        System.out.println("[DroidBridgeDualScreen] " + message);
    }

    /**
     * Resolves config/droidbridge_dualscreen.properties under the user.dir property, or under "."
     * if that property is unset.
     */
    private static File configFile() {
        String gameDirectory = System.getProperty("user.dir", ".");
        return new File(new File(gameDirectory, CONFIG_DIR), CONFIG_FILE);
    }
}
