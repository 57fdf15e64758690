/*
 * Client-only Forge mod that reads the player's health, food, armor, air, experience, hotbar and
 * offhand through reflection and publishes them as JSON files in the game directory, together with
 * an optional exploration map and floored coordinates. The end-of-tick handler drives everything.
 * It resolves the game directory, rereads three properties files at most once per second, feeds
 * the map sampler, queues hotbar icons, and throttles state and coordinate writes to one every 250
 * ms each. The overlay handlers hide vanilla HUD elements while hideHud is on, and start icon
 * capture after the full overlay is drawn. Settings live in volatile static fields shared with the
 * static getters and setters. The setters force an immediate reread by zeroing the config timer.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Marked client-side only and accepting any remote version, so the mod loads whatever the server
 * runs; guiFactory names the class that supplies its config screen.
 */
@Mod(
        modid = "droidbridge_dualscreen",
        name = "DroidBridge Dual Screen HUD",
        version = "0.9.14",
        clientSideOnly = true,
        acceptableRemoteVersions = "*",
        guiFactory = "ca.solsatra.droidbridge.dualscreen.DroidBridgeForge1122GuiFactory"
)
public final class DroidBridgeForge1122Mod {
    /**
     * Prepended to every console line this class prints, so its messages can be picked out of the
     * game log.
     */
    private static final String PREFIX = "[DroidBridgeDualScreen] ";

    /**
     * Canonical game directory last resolved by syncGameDir; null until the first tick or
     * gameDir() call resolves it, and read without locking, hence volatile.
     */
    private static volatile File resolvedGameDir;
    /**
     * Replaced with a fresh sampler whenever the game directory changes, and created lazily by
     * mapSampler() if still null.
     */
    private static volatile Legacy1122MapSampler mapSampler;
    /**
     * Next-due times in epoch milliseconds; a value of 0 makes the next tick act at once.
     */
    private static volatile long nextStateWrite;
    private static volatile long nextCoordWrite;
    private static volatile long nextConfigRead;
    /**
     * Defaults match the defaults readBoolean falls back to when a config file is missing.
     */
    private static volatile boolean hideHud = true;
    private static volatile boolean mapEnabled = true;
    private static volatile boolean coordinatesEnabled = false;
    /**
     * One-shot flag so the world-resolved message is printed only once per run.
     */
    private static volatile boolean loggedWorld;
    private static volatile boolean loggedGameDir;
    private static volatile long nextIconQueue;

    @Mod.EventHandler public void init(FMLInitializationEvent event) {
        try {
            Object bus = Class.forName("net.minecraftforge.common.MinecraftForge")
                    .getField("EVENT_BUS").get(null);
            bus.getClass().getMethod("register", Object.class).invoke(bus, this);
            System.out.println(PREFIX + "Forge 1.12.2 backport 0.9.14 v4 initialized; legacy HUD atlas + render-thread ItemStack capture + progressive vanilla map active");
        } catch (Throwable t) {
            System.out.println(PREFIX + "Forge 1.12.2 event registration failed: " + t);
        }
    }

    @SubscribeEvent public void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both START and END phases; filtering to END keeps the work to a
        // single pass per tick.
        if (event.phase != TickEvent.Phase.END) return;
        long now = System.currentTimeMillis();
        Object mc = Legacy1122Reflect.minecraft();
        // Before the client object exists, nothing is resolved or written.
        if (mc == null) return;
        // Checked every tick so that a changed data directory replaces the map sampler and forces
        // a config reread.
        syncGameDir(mc);
        // Config rereads are throttled to once per second, e.g. at now=5000 with
        // nextConfigRead=4800 it rereads and schedules the next at 6000.
        if (now >= nextConfigRead) {
            nextConfigRead = now + 1000L;
            reloadConfig();
        }
        Object player = Legacy1122Reflect.get(mc, "player", "field_71439_g");
        Object world = Legacy1122Reflect.get(mc, "world", "field_71441_e");
        // The full state needs both a player and a world; otherwise, such as on the title screen,
        // a placeholder state is written at the same 250 ms rate.
        if (player != null && world != null) {
            if (!loggedWorld) {
                loggedWorld = true;
                System.out.println(PREFIX + "Forge 1.12.2 live HUD state resolved; exact legacy inventory + offhand bridge active");
            }
            // 0.0D is passed as the fallback position for each axis.
            double x = Legacy1122Reflect.getDouble(player, 0.0D, "posX", "field_70165_t");
            double y = Legacy1122Reflect.getDouble(player, 0.0D, "posY", "field_70163_u");
            double z = Legacy1122Reflect.getDouble(player, 0.0D, "posZ", "field_70161_v");
            Legacy1122MapSampler sampler = mapSampler();
            // The sampler advances only while the map is enabled; writeState reads the same
            // instance.
            if (mapEnabled) {
                sampler.tick(world, x, z);
            }
            if (now >= nextIconQueue) {
                nextIconQueue = now + 250L;
                queueCurrentIcons(player);
            }
            // Unlike the other steps, deferred capture is handed the directory on every in-world
            // tick without throttling.
            Legacy1122DeferredCapture.defer(gameDir());
            // State and coordinates keep separate timers, so each is written at most once per 250
            // ms independently.
            if (now >= nextStateWrite) {
                nextStateWrite = now + 250L;
                writeState(mc, player, world, x, y, z);
            }
            if (now >= nextCoordWrite) {
                nextCoordWrite = now + 250L;
                writeCoordinates(x, y, z);
            }
        } else if (now >= nextStateWrite) {
            nextStateWrite = now + 250L;
            writeNoWorldState(mc);
        }
    }

    /**
     * Suppresses only the vanilla HUD elements that the external screen
     * shows instead; ALL is never cancelled.
     */
    @SubscribeEvent public void onOverlayPre(RenderGameOverlayEvent.Pre event) {
        // With the setting off, vanilla draws its whole HUD as usual.
        if (!hideHud) return;
        RenderGameOverlayEvent.ElementType type = event.getType();
        // Cancelling a Pre event skips only that element's vanilla drawing; unlisted types such as
        // the crosshair still render.
        if (type == RenderGameOverlayEvent.ElementType.HOTBAR
                || type == RenderGameOverlayEvent.ElementType.HEALTH
                || type == RenderGameOverlayEvent.ElementType.FOOD
                || type == RenderGameOverlayEvent.ElementType.ARMOR
                || type == RenderGameOverlayEvent.ElementType.AIR
                || type == RenderGameOverlayEvent.ElementType.EXPERIENCE) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent public void onOverlayPost(RenderGameOverlayEvent.Post event) {
        // ALL's Post event comes after the entire HUD has been drawn, so captureOne runs once per
        // overlay pass on the render thread.
        if (event.getType() == RenderGameOverlayEvent.ElementType.ALL) {
            Legacy1122IconCapture.captureOne(gameDir());
        }
    }

    /**
     * Reads the event's type reflectively and uppercases it with Locale.ROOT so the result does
     * not depend on the default locale; a null type or any exception yields an empty string.
     */
    private static String overlayType(Object event) {
        try {
            Object type = event.getClass().getMethod("getType").invoke(event);
            return type == null ? "" : String.valueOf(type).toUpperCase(Locale.ROOT);
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Takes the data directory from the client object, falls back to the working directory when
     * that is not a File, then canonicalises it (absolute path if canonicalisation throws).
     */
    private static void syncGameDir(Object mc) {
        File dir = null;
        Object raw = Legacy1122Reflect.get(mc, "mcDataDir", "field_71412_D");
        if (raw instanceof File) dir = (File) raw;
        if (dir == null) {
            String user = System.getProperty("user.dir", ".");
            dir = new File(user == null || user.trim().isEmpty() ? "." : user);
        }
        try { dir = dir.getCanonicalFile(); }
        catch (Throwable ignored) { dir = dir.getAbsoluteFile(); }
        File old = resolvedGameDir;
        // On first resolution or a change, the sampler is rebuilt for the new directory and
        // nextConfigRead is zeroed so the next tick rereads config from there.
        if (old == null || !sameFile(old, dir)) {
            resolvedGameDir = dir;
            mapSampler = new Legacy1122MapSampler(dir);
            nextConfigRead = 0L;
            if (!loggedGameDir || old == null || !sameFile(old, dir)) {
                loggedGameDir = true;
                System.out.println(PREFIX + "Forge 1.12.2 bridge game directory=" + dir.getAbsolutePath());
            }
        }
    }

    /**
     * Compares absolute path strings only; a null on either side counts as different, so the first
     * call always takes the change branch.
     */
    private static boolean sameFile(File a, File b) {
        if (a == null || b == null) return false;
        return a.getAbsolutePath().equals(b.getAbsolutePath());
    }

    /**
     * Returns the cached directory, else tries to resolve it now; the final working-directory
     * fallback is not cached, so a later call can still pick up the real directory.
     */
    static File gameDir() {
        File cached = resolvedGameDir;
        if (cached != null) return cached;
        Object mc = Legacy1122Reflect.minecraft();
        if (mc != null) {
            syncGameDir(mc);
            cached = resolvedGameDir;
            if (cached != null) return cached;
        }
        return new File(System.getProperty("user.dir", "."));
    }

    /**
     * Double-checked locking: the volatile read avoids the lock once a sampler exists, and the
     * second read inside the lock stops two threads from both creating one.
     */
    private static Legacy1122MapSampler mapSampler() {
        Legacy1122MapSampler sampler = mapSampler;
        if (sampler == null) {
            synchronized (DroidBridgeForge1122Mod.class) {
                sampler = mapSampler;
                if (sampler == null) {
                    mapSampler = sampler = new Legacy1122MapSampler(gameDir());
                }
            }
        }
        return sampler;
    }

    /**
     * All five paths are rebuilt from gameDir() on each call, so they follow a directory change
     * immediately.
     */
    private static File stateFile() { return new File(gameDir(), "droidbridge_dual_screen_state.json"); }
    private static File coordinateFile() { return new File(gameDir(), "droidbridge_dual_screen_coordinates.json"); }
    private static File hudConfigFile() { return new File(new File(gameDir(), "config"), "droidbridge_dualscreen.properties"); }
    private static File mapConfigFile() { return new File(new File(gameDir(), "config"), "droidbridge_dualscreen_map.properties"); }
    private static File coordinateConfigFile() { return new File(new File(gameDir(), "config"), "droidbridge_dualscreen_coordinates.properties"); }

    /**
     * Each read falls back to its default when the file is missing, unreadable or holds an
     * unrecognised value, so deleting a file resets that setting.
     */
    private static void reloadConfig() {
        hideHud = readBoolean(hudConfigFile(), "hideExternalHud", true);
        mapEnabled = readBoolean(mapConfigFile(), "mapEnabled", true);
        coordinatesEnabled = readBoolean(coordinateConfigFile(), "coordinatesEnabled", false);
    }

    /**
     * The getters reread the files first, so they reflect edits made outside the game, not only
     * the cached value.
     */
    static boolean isHudHiddenSetting() { reloadConfig(); return hideHud; }
    static boolean isMapEnabledSetting() { reloadConfig(); return mapEnabled; }
    static boolean isCoordinatesEnabledSetting() { reloadConfig(); return coordinatesEnabled; }

    /**
     * The field is set before the write, so the change applies even if writing fails, until the
     * next reread brings back the file's value.
     */
    static void setHudHiddenSetting(boolean enabled) {
        hideHud = enabled;
        writeBoolean(hudConfigFile(), "hideExternalHud", enabled, "true hides Minecraft's normal HUD on the external screen.");
    }

    static void setMapEnabledSetting(boolean enabled) {
        mapEnabled = enabled;
        writeBoolean(mapConfigFile(), "mapEnabled", enabled, "Shows the exploration map on the DroidBridge lower screen.");
    }

    static void setCoordinatesEnabledSetting(boolean enabled) {
        coordinatesEnabled = enabled;
        writeBoolean(coordinateConfigFile(), "coordinatesEnabled", enabled, "Shows player X/Y/Z on the DroidBridge lower screen.");
    }

    /**
     * Rewrites the whole file with just the key and a note, creating the config folder if needed;
     * Properties.store adds its own header and timestamp comment lines.
     */
    private static void writeBoolean(File file, String key, boolean value, String comment) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            Properties props = new Properties();
            props.setProperty(key, Boolean.toString(value));
            props.setProperty("note", comment);
            FileOutputStream out = new FileOutputStream(file);
            try {
                props.store(out, "DroidBridge Dual Screen HUD");
            } finally {
                out.close();
            }
            // Zeroing the timer makes the next tick reread all three files instead of waiting up
            // to a second.
            nextConfigRead = 0L;
        } catch (Throwable t) {
            System.out.println(PREFIX + "Forge 1.12.2 config write failed " + file.getName() + ": " + t);
        }
    }

    /**
     * Words are compared case-insensitively after trimming: " On " gives true, "NO" gives false,
     * while "2" or "enabled" falls through to the default.
     */
    private static boolean readBoolean(File file, String key, boolean defaultValue) {
        if (!file.isFile()) return defaultValue;
        Properties props = new Properties();
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }
            String v = props.getProperty(key);
            if (v == null) return defaultValue;
            v = v.trim();
            if ("true".equalsIgnoreCase(v) || "1".equals(v) || "yes".equalsIgnoreCase(v) || "on".equalsIgnoreCase(v)) return true;
            if ("false".equalsIgnoreCase(v) || "0".equals(v) || "no".equalsIgnoreCase(v) || "off".equalsIgnoreCase(v)) return false;
        } catch (Throwable ignored) {}
        return defaultValue;
    }

    /**
     * Queues the first nine main-inventory slots, the hotbar, plus the first offhand slot for icon
     * capture; with no inventory nothing is queued.
     */
    private static void queueCurrentIcons(Object player) {
        Object inventory = Legacy1122Reflect.get(player, "inventory", "field_71071_by");
        if (inventory == null) return;
        File gameDir = gameDir();
        List main = Legacy1122Reflect.asList(Legacy1122Reflect.get(inventory, "mainInventory", "field_70462_a"));
        for (int i = 0; i < 9 && i < main.size(); i++) Legacy1122IconCapture.queue(gameDir, main.get(i));
        List off = Legacy1122Reflect.asList(Legacy1122Reflect.get(inventory, "offHandInventory", "field_184439_c"));
        if (!off.isEmpty()) Legacy1122IconCapture.queue(gameDir, off.get(0));
    }

    /**
     * Placeholder used without a world: -1 marks unknown values, the hotbar is empty, and screen
     * holds the open GUI's class name or an empty string.
     */
    private static void writeNoWorldState(Object mc) {
        String screen = screenName(mc);
        String json = "{\"health\":-1,\"maxHealth\":-1,\"armor\":-1,\"food\":-1,\"selectedSlot\":-1,\"screen\":\"" + esc(screen) + "\",\"compatProfile\":\"mc-1.12.2\",\"hotbar\":[]}";
        Legacy1122AsyncStateWriter.write(stateFile(), json);
    }

    private static void writeState(Object mc, Object player, Object world, double x, double y, double z) {
        // When the publish gate declines, nothing is written and the previous state file is left
        // as is.
        if (!Legacy1122StatePublishGate.ready(gameDir(), player)) return;
        try {
            // Each getter is tried under two names; null or non-numeric results fall back to 20
            // health, 20 max health, 0 absorption, 0 armor, 20 food and 300 air.
            float health = number(Legacy1122Reflect.invokeAny(player, new String[]{"getHealth", "func_110143_aJ"}), 20f);
            float maxHealth = number(Legacy1122Reflect.invokeAny(player, new String[]{"getMaxHealth", "func_110138_aP"}), 20f);
            float absorption = number(Legacy1122Reflect.invokeAny(player, new String[]{"getAbsorptionAmount", "func_110139_bj"}), 0f);
            int armor = integer(Legacy1122Reflect.invokeAny(player, new String[]{"getTotalArmorValue", "func_70658_aO"}), 0);
            Object foodStats = Legacy1122Reflect.invokeAny(player, new String[]{"getFoodStats", "func_71024_bL"});
            int food = integer(Legacy1122Reflect.invokeAny(foodStats, new String[]{"getFoodLevel", "func_75116_a"}), 20);
            int air = integer(Legacy1122Reflect.invokeAny(player, new String[]{"getAir", "func_70086_ai"}), 300);
            // Fixed at 300, the same value used as the air fallback.
            int maxAir = 300;
            float expProgress = Legacy1122Reflect.getFloat(player, 0f, "experience", "field_71106_cc");
            int expLevel = Legacy1122Reflect.getInt(player, 0, "experienceLevel", "field_71068_ca");
            Object inventory = Legacy1122Reflect.get(player, "inventory", "field_71071_by");
            int selectedSlot = Legacy1122Reflect.getInt(inventory, 0, "currentItem", "field_70461_c");
            String mainArm = "right";
            Object hand = Legacy1122Reflect.invokeAny(player, new String[]{"getPrimaryHand", "func_184591_cq"});
            // Matched on the value's text, so anything whose string contains "left" selects the
            // left arm; null or anything else keeps "right".
            if (hand != null && String.valueOf(hand).toLowerCase(Locale.ROOT).contains("left")) mainArm = "left";

            Legacy1122MapSampler sampler = mapSampler();
            StringBuilder sb = new StringBuilder(8192);
            // The JSON is built by hand in a fixed key order; every string value passes through
            // esc, floats use Float.toString and ints plain formatting.
            sb.append('{');
            field(sb, "health", health).append(',');
            field(sb, "maxHealth", maxHealth).append(',');
            field(sb, "absorption", absorption).append(',');
            field(sb, "armor", armor).append(',');
            field(sb, "food", food).append(',');
            field(sb, "air", air).append(',');
            field(sb, "maxAir", maxAir).append(',');
            field(sb, "experienceProgress", expProgress).append(',');
            field(sb, "experienceLevel", expLevel).append(',');
            field(sb, "selectedSlot", selectedSlot).append(',');
            str(sb, "screen", screenName(mc)).append(',');
            str(sb, "mainArm", mainArm).append(',');
            str(sb, "compatProfile", "mc-1.12.2").append(',');
            // mapEnabled is always emitted; the map fields follow only when it is true, each
            // preceded by a comma so the object stays valid.
            sb.append("\"mapEnabled\":").append(mapEnabled);
            if (mapEnabled) {
                sb.append(',');
                field(sb, "mapSize", Legacy1122MapSampler.SIZE).append(',');
                field(sb, "mapCenterX", sampler.centerX()).append(',');
                field(sb, "mapCenterZ", sampler.centerZ()).append(',');
                str(sb, "mapDimension", sampler.dimension()).append(',');
                field(sb, "mapPlayerX", sampler.playerX(x)).append(',');
                // The map's vertical axis is fed from world z, not from height.
                field(sb, "mapPlayerY", sampler.playerY(z)).append(',');
                field(sb, "mapRotation", Legacy1122Reflect.getFloat(player, 0f, "rotationYaw", "field_70177_z")).append(',');
                str(sb, "mapData", sampler.encoded());
            }
            // The leading comma is correct in both branches because the last value written was
            // either mapEnabled or mapData.
            sb.append(",\"hotbar\":[");
            List hotbar = inventory == null ? Collections.emptyList() : Legacy1122Reflect.asList(Legacy1122Reflect.get(inventory, "mainInventory", "field_70462_a"));
            // Exactly nine entries are always written; with a 4-element list, slots 0 to 3 get
            // stacks and slots 4 to 8 get empty entries.
            for (int i = 0; i < 9; i++) {
                if (i > 0) sb.append(',');
                appendStack(sb, i < hotbar.size() ? hotbar.get(i) : null);
            }
            sb.append(']');
            List offhand = inventory == null ? Collections.emptyList() : Legacy1122Reflect.asList(Legacy1122Reflect.get(inventory, "offHandInventory", "field_184439_c"));
            sb.append(",\"offhand\":");
            appendStack(sb, offhand.isEmpty() ? null : offhand.get(0));
            sb.append('}');
            Legacy1122AsyncStateWriter.write(stateFile(), sb.toString());
        } catch (Throwable t) {
            System.out.println(PREFIX + "Forge 1.12.2 state write failed: " + t);
        }
    }

    /**
     * Null or empty stacks become {"empty":true,"count":0}; other stacks get label, id, icon
     * fields, count, damage and maxDamage in that order.
     */
    private static void appendStack(StringBuilder sb, Object stack) {
        if (stack == null || Legacy1122Reflect.isEmptyStack(stack)) {
            sb.append("{\"empty\":true,\"count\":0}");
            return;
        }
        String id = Legacy1122Reflect.stackId(stack);
        String name = Legacy1122Reflect.stackLabel(stack);
        String key = Legacy1122IconCapture.keyFor(stack);
        // An empty key skips the icon lookup entirely, leaving icon null and taking the no-path
        // branch.
        File icon = key.length() == 0 ? null : Legacy1122IconCapture.iconFile(gameDir(), key);
        sb.append('{');
        str(sb, "label", name).append(',');
        str(sb, "id", id).append(',');
        // Files of 64 bytes or less are treated as not yet captured.
        if (icon != null && icon.isFile() && icon.length() > 64L) {
            // A captured live_stack PNG exists; point to it directly.
            str(sb, "iconPath", icon.getAbsolutePath()).append(',');
            str(sb, "iconMode", "live_stack:" + key).append(',');
        } else {
            // Icon not captured yet: send the stack without a path.
            str(sb, "iconPath", "").append(',');
            str(sb, "iconMode", "live_stack:" + key).append(',');
        }
        field(sb, "count", Legacy1122Reflect.stackCount(stack)).append(',');
        field(sb, "damage", Legacy1122Reflect.stackDamage(stack)).append(',');
        field(sb, "maxDamage", Legacy1122Reflect.stackMaxDamage(stack));
        sb.append('}');
    }

    private static void writeCoordinates(double x, double y, double z) {
        // Floor rather than a cast, so negatives round down: x=-0.5 gives -1 while 12.9 gives 12;
        // the file is written even when disabled, with enabled false.
        String json = "{\"enabled\":" + coordinatesEnabled + ",\"x\":" + (int) Math.floor(x)
                + ",\"y\":" + (int) Math.floor(y) + ",\"z\":" + (int) Math.floor(z) + "}";
        Legacy1122AsyncStateWriter.write(coordinateFile(), json);
    }

    private static String screenName(Object mc) {
        Object screen = Legacy1122Reflect.get(mc, "currentScreen", "field_71462_r");
        // Fully qualified class name of the open GUI, or an empty string when none is open.
        return screen == null ? "" : screen.getClass().getName();
    }

    /**
     * Null or non-Number values yield the fallback; other Numbers are narrowed, so a double 19.5
     * gives 19.5f here and 19 in integer.
     */
    private static float number(Object value, float fallback) { return value instanceof Number ? ((Number) value).floatValue() : fallback; }
    private static int integer(Object value, int fallback) { return value instanceof Number ? ((Number) value).intValue() : fallback; }
    private static StringBuilder field(StringBuilder sb, String name, float value) { return sb.append('"').append(name).append("\":").append(Float.toString(value)); }
    private static StringBuilder field(StringBuilder sb, String name, int value) { return sb.append('"').append(name).append("\":").append(value); }
    private static StringBuilder str(StringBuilder sb, String name, String value) { return sb.append('"').append(name).append("\":\"").append(esc(value)).append('"'); }

    /**
     * Null becomes an empty string; quotes, backslashes, newline, carriage return and tab are
     * escaped, and other characters below 0x20 are dropped, so "a" + (char) 1 + "b" becomes "ab".
     */
    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else if (c >= 0x20) b.append(c);
        }
        return b.toString();
    }

    /**
     * Writes UTF-8 to a sibling .tmp file, deletes the target, then renames; if the rename fails
     * it writes the content straight to the target and removes the temp file.
     */
    private static void atomicWrite(File file, String content) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            File tmp = new File(parent, file.getName() + ".tmp");
            Writer out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            try { out.write(content); }
            finally { out.close(); }
            if (file.isFile()) file.delete();
            if (!tmp.renameTo(file)) {
                FileOutputStream copy = new FileOutputStream(file);
                try { copy.write(content.getBytes("UTF-8")); }
                finally { copy.close(); }
                tmp.delete();
            }
        } catch (Throwable t) {
            // Errors are logged rather than thrown, so callers never see a write failure.
            System.out.println(PREFIX + "Forge 1.12.2 bridge write failed " + file + ": " + t);
        }
    }
}
