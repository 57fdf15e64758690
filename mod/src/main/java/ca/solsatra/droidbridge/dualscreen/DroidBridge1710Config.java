/*
 * Stores the dual-screen HUD's on/off switches as boolean entries in three properties files under
 * a config directory: one file holds the six HUD flags, and the map and the coordinates each get
 * their own file. Every getter and setter reopens its file on each call, so nothing is cached and
 * hand edits apply on the next read. Reads and writes share one class-wide lock, and I/O errors
 * are swallowed rather than thrown.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

final class DroidBridge1710Config {
    private DroidBridge1710Config() {}

	static boolean hideExternalHud() { return get(mainFile(), "hideExternalHud", true); }
	static void setHideExternalHud(boolean value) { set(mainFile(), "hideExternalHud", value); }
	static boolean legacyHud() { return get(mainFile(), "legacyHud", false); }
	static void setLegacyHud(boolean value) { set(mainFile(), "legacyHud", value); }
	static boolean showHealth() { return get(mainFile(), "showHealth", true); }
	static void setShowHealth(boolean value) { set(mainFile(), "showHealth", value); }
	static boolean showHunger() { return get(mainFile(), "showHunger", true); }
	static void setShowHunger(boolean value) { set(mainFile(), "showHunger", value); }
	static boolean showArmor() { return get(mainFile(), "showArmor", true); }
	static void setShowArmor(boolean value) { set(mainFile(), "showArmor", value); }
	static boolean showAir() { return get(mainFile(), "showAir", true); }
	static void setShowAir(boolean value) { set(mainFile(), "showAir", value); }
	static boolean mapEnabled() { return get(mapFile(), "enabled", true); }
	static void setMapEnabled(boolean value) { set(mapFile(), "enabled", value); }
	static boolean coordinatesEnabled() { return get(coordsFile(), "enabled", true); }
	static void setCoordinatesEnabled(boolean value) { set(coordsFile(), "enabled", value); }
	/**
	 * A null result or any Throwable from the mod's game-directory lookup falls back to the
	 * user.dir working directory, or "." if that property is unset, and the config folder is
	 * resolved under whichever was chosen.
	 */
	private static File root() { File dir = null; try { dir = DroidBridgeForge1710Mod.gameDir(); } catch (Throwable ignored) { dir = null; } if (dir == null) dir = new File(System.getProperty("user.dir", ".")); return new File(dir, "config"); }
	private static File mainFile() { return new File(root(), "droidbridge_dualscreen.properties"); }
	private static File mapFile() { return new File(root(), "droidbridge_dualscreen_map.properties"); }
	private static File coordsFile() { return new File(root(), "droidbridge_dualscreen_coordinates.properties"); }
	/**
	 * A missing file is seeded with defaults, and the caller's default is returned without
	 * rereading it. Stored values go through parse, so "yes" reads as true while "maybe" or an
	 * empty value yields defaultValue, as does any read error.
	 */
	private static synchronized boolean get(File file, String key, boolean defaultValue) { try { if (!file.isFile()) { ensureDefaults(file); return defaultValue; } Properties p = new Properties(); FileInputStream in = new FileInputStream(file); try { p.load(in); } finally { in.close(); } return parse(p.getProperty(key), defaultValue); } catch (Throwable ignored) { return defaultValue; } }
	/**
	 * The existing file is loaded first so other keys survive the rewrite, and if that load fails
	 * the file is rebuilt from defaults plus this key. Properties.store writes the whole file
	 * anew, so hand-written comments and key order are not kept. A failure is only printed to
	 * standard output.
	 */
	private static synchronized void set(File file, String key, boolean value) { try { File dir = file.getParentFile(); if (dir != null && !dir.isDirectory()) dir.mkdirs(); Properties p = new Properties(); if (file.isFile()) { try { FileInputStream in = new FileInputStream(file); try { p.load(in); } finally { in.close(); } } catch (Throwable ignored) { } } applyDefaultsFor(file, p); p.setProperty(key, Boolean.toString(value)); FileOutputStream out = new FileOutputStream(file); try { p.store(out, "DroidBridge Dual Screen HUD 1.7.10 - 0.9.11"); } finally { out.close(); } } catch (Throwable t) { System.out.println("[DroidBridgeDualScreen] Forge 1.7.10 config write failed: " + t); } }
	private static void ensureDefaults(File file) { try { File dir = file.getParentFile(); if (dir != null && !dir.isDirectory()) dir.mkdirs(); Properties p = new Properties(); applyDefaultsFor(file, p); FileOutputStream out = new FileOutputStream(file); try { p.store(out, "DroidBridge Dual Screen HUD 1.7.10 - 0.9.11"); } finally { out.close(); } } catch (Throwable ignored) { } }
	/**
	 * The file name picks the key set: the main file gets the six HUD flags, and any other name,
	 * such as the map and coordinates files, gets a single enabled key.
	 */
	private static void applyDefaultsFor(File file, Properties p) { if ("droidbridge_dualscreen.properties".equals(file.getName())) { putIfMissing(p, "hideExternalHud", true); putIfMissing(p, "legacyHud", false); putIfMissing(p, "showHealth", true); putIfMissing(p, "showHunger", true); putIfMissing(p, "showArmor", true); putIfMissing(p, "showAir", true); } else { putIfMissing(p, "enabled", true); } }
	/**
	 * Entries already present are left as written, even values parse would not recognise, so
	 * defaults only fill gaps.
	 */
	private static void putIfMissing(Properties p, String key, boolean value) { if (p.getProperty(key) == null) p.setProperty(key, Boolean.toString(value)); }
	/**
	 * After trimming, true/yes/on and false/no/off match case-insensitively, while 1 and 0 must
	 * match exactly; for example " ON " gives true and "2" gives the fallback.
	 */
	private static boolean parse(String raw, boolean fallback) { if (raw == null) return fallback; String v = raw.trim(); if ("true".equalsIgnoreCase(v) || "1".equals(v) || "yes".equalsIgnoreCase(v) || "on".equalsIgnoreCase(v)) return true; if ("false".equalsIgnoreCase(v) || "0".equals(v) || "no".equalsIgnoreCase(v) || "off".equalsIgnoreCase(v)) return false; return fallback; }
}
