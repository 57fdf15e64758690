/*
 * Reads and writes six boolean HUD flags in a properties file, one key per flag; each getter
 * supplies its own default when the file or key is missing or unreadable. Every get reloads the
 * whole file, and every set loads the file, updates one key and rewrites the whole file. Both are
 * synchronized on the class, so reads and writes made through this class don't interleave.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Properties store for the Legacy HUD settings, kept in
 * config/droidbridge_dualscreen.properties under the working directory.
 */
final class DroidBridgeLegacyHudConfig {
    private static final String FILE_NAME = "droidbridge_dualscreen.properties";

    private DroidBridgeLegacyHudConfig() {
    }

    /**
     * Defaults: hideExternalHud, showHealth, showHunger, showArmor and showAir are true; legacyHud
     * is false.
     */
    static boolean hideExternalHud() {
        return get("hideExternalHud", true);
    }

    static boolean legacyHud() {
        return get("legacyHud", false);
    }

    static boolean showHealth() {
        return get("showHealth", true);
    }

    static boolean showHunger() {
        return get("showHunger", true);
    }

    static boolean showArmor() {
        return get("showArmor", true);
    }

    static boolean showAir() {
        return get("showAir", true);
    }

    static void setHideExternalHud(boolean value) {
        set("hideExternalHud", value);
    }

    static void setLegacyHud(boolean value) {
        set("legacyHud", value);
    }

    static void setShowHealth(boolean value) {
        set("showHealth", value);
    }

    static void setShowHunger(boolean value) {
        set("showHunger", value);
    }

    static void setShowArmor(boolean value) {
        set("showArmor", value);
    }

    static void setShowAir(boolean value) {
        set("showAir", value);
    }

    private static File file() {
        // Resolved against the working directory on each call, using "." when user.dir is unset.
        File root = new File(System.getProperty("user.dir", "."));
        return new File(new File(root, "config"), FILE_NAME);
    }

    /**
     * A missing file returns the default without printing anything; a read error is printed and
     * also returns the default.
     */
    private static synchronized boolean get(String key, boolean fallback) {
        File file = file();
        if (!file.isFile()) {
            return fallback;
        }
        Properties properties = new Properties();
        try (FileInputStream input = new FileInputStream(file)) {
            properties.load(input);
            return parse(properties.getProperty(key), fallback);
        } catch (Throwable error) {
            System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 Legacy HUD config read failed: " + error);
            return fallback;
        }
    }

    private static synchronized void set(String key, boolean value) {
        File file = file();
        File parent = file.getParentFile();
        // The result of mkdirs is not checked, so a failure here shows up as the write error
        // below.
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        Properties properties = new Properties();
        if (file.isFile()) {
            try (FileInputStream input = new FileInputStream(file)) {
                properties.load(input);
            } catch (Throwable ignored) {
                // Preserve as much of a damaged config as possible.
            }
        }
        // Stored as "true" or "false", both of which parse accepts.
        properties.setProperty(key, Boolean.toString(value));
        try (FileOutputStream output = new FileOutputStream(file)) {
            properties.store(output, "DroidBridge Dual Screen HUD 0.9.11");
        } catch (Throwable error) {
            System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 Legacy HUD config write failed: " + error);
        }
    }

    /**
     * After trimming, accepts true, yes and on, or false, no and off, ignoring case, plus the
     * digits 1 and 0. Any other text, for example "maybe", returns the caller's default.
     */
    private static boolean parse(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        value = value.trim();
        if ("true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value)
                || "on".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value) || "no".equalsIgnoreCase(value)
                || "off".equalsIgnoreCase(value)) {
            return false;
        }
        return fallback;
    }
}
