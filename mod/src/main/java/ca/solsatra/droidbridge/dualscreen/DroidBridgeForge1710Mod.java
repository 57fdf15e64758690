/*
 * Client-side Forge mod that turns live game state into JSON and image files in the game directory
 * for a secondary display. onClientTick does the work on the END phase of each client tick. It
 * keeps the game directory in sync, reloads the config flags at most once a second, and throttles
 * each output with its own next-due timestamp. With no player or world it writes a placeholder
 * state instead. The overlay handlers hide the vanilla hotbar and status bars when hiding is on,
 * and give icon capture another try after the whole overlay is drawn. State and coordinate JSON go
 * through Legacy1710AsyncStateWriter rather than being written on the tick thread.
 */
package ca.solsatra.droidbridge.dualscreen;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.minecraftforge.client.event.RenderGameOverlayEvent;

/*
 * Forge bridge for Minecraft 1.7.10. Writes local files for DroidBridge's
 * secondary display: player state, a separate coordinate file, map data,
 * HUD atlases and item icon captures.
 */
@Mod(
        modid = "droidbridge_dualscreen",
        name = "Dual-screen HUD 1.7.10 (Forge)",
        version = "0.9.11",
        clientSideOnly = true,
        acceptedMinecraftVersions = "[1.7.10]",
        guiFactory = "ca.solsatra.droidbridge.dualscreen.DroidBridgeForge1710GuiFactory"
)
public final class DroidBridgeForge1710Mod {
    /**
     * Canonical data directory that every output path is built from. syncGameDir replaces it
     * whenever the directory changes, and rebuilds the map sampler along with it.
     */
    private static File gameDir;
    private static Legacy1710MapSampler map;
    /**
     * Next-due times in epoch milliseconds. They start at zero, so every throttled action runs on
     * the first tick that reaches it.
     */
    private static long nextState;
    private static long nextCoord;
    private static long nextConfig;
    private static long nextQueue;
    private static long nextHudExport;
    /**
     * Cached config flags that reloadConfig refreshes once a second; these defaults apply only
     * until the first reload.
     */
    private static boolean hideHud = true;
    private static boolean mapEnabled = true;
    private static boolean coordinatesEnabled = true;
    /**
     * Makes the first successful player/world lookup log once instead of on every tick.
     */
    private static boolean logged;

    /**
     * Registers this instance by reflection on the Forge bus, which carries the overlay events,
     * and on the FML bus, which carries the tick events. A failed registration is only logged, so
     * the mod still loads but without those handlers.
     */
    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        register("net.minecraftforge.common.MinecraftForge", "EVENT_BUS");
        registerFml();
        System.out.println("[DroidBridgeDualScreen] Forge 1.7.10 backport 0.9.11 initialized; legacy HUD/state/map/item capture active");
    }

    private void register(String busClass, String field) {
        try {
            // A static field, so get is called with a null instance.
            Object bus = Class.forName(busClass).getField(field).get(null);
            bus.getClass().getMethod("register", Object.class).invoke(bus, this);
        } catch (Throwable ex) {
            System.out.println("[DroidBridgeDualScreen] Forge 1.7.10 event registration failed " + busClass + ": " + ex);
        }
    }

    private void registerFml() {
        try {
            Object fml = Class.forName("cpw.mods.fml.common.FMLCommonHandler").getMethod("instance").invoke(null);
            Object bus = fml.getClass().getMethod("bus").invoke(fml);
            bus.getClass().getMethod("register", Object.class).invoke(bus, this);
        } catch (Throwable ex) {
            System.out.println("[DroidBridgeDualScreen] Forge 1.7.10 FML tick registration failed: " + ex);
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire for both START and END, and only END continues. If the phase can't be
        // read, the body runs on every event.
        Object phase = Legacy1710Reflect.get(event, "phase");
        if (phase != null && !"END".equalsIgnoreCase(phase.toString())) {
            return;
        }
        long now = System.currentTimeMillis();
        Object mc = Legacy1710Reflect.minecraft();
        if (mc == null) {
            return;
        }
        // Runs before anything reads gameDir, so a changed data directory is picked up before any
        // file is written this tick.
        syncGameDir(mc);
        // On the first tick nextConfig is zero, so the config loads right away and then at most
        // once per 1000 ms.
        if (now >= nextConfig) {
            nextConfig = now + 1000L;
            reloadConfig();
        }
        Object player = Legacy1710Reflect.get(mc, "thePlayer", "field_71439_g");
        Object world = Legacy1710Reflect.get(mc, "theWorld", "field_71441_e");
        // Shares nextState with writeState, so placeholder and live states together stay at one
        // write per 250 ms.
        if (player == null || world == null) {
            if (now >= nextState) {
                nextState = now + 250L;
                writeNoWorld(mc);
            }
            return;
        }
        if (!logged) {
            logged = true;
            System.out.println("[DroidBridgeDualScreen] Forge 1.7.10 live player/world resolved");
        }
        double x = Legacy1710Reflect.getDouble(player, 0.0D, "posX", "field_70165_t");
        double y = Legacy1710Reflect.getDouble(player, 0.0D, "posY", "field_70163_u");
        double z = Legacy1710Reflect.getDouble(player, 0.0D, "posZ", "field_70161_v");
        // Retried every 2 s. The exporter returns at once after its first full success, so later
        // calls cost almost nothing.
        if (now >= nextHudExport) {
            nextHudExport = now + 2000L;
            Legacy1710HudExporter.ensureExported(mc, gameDir());
        }
        // The sampler is ticked on every tick, not throttled, and gets only the horizontal x and
        // z.
        if (mapEnabled) {
            map().tick(world, x, z);
        }
        if (now >= nextQueue) {
            nextQueue = now + 250L;
            queueIcons(player);
        }
        // Captures at most one icon per call on every tick, separately from the 250 ms queueing
        // above.
        Legacy1710IconCapture.captureOne(gameDir());
        if (now >= nextState) {
            nextState = now + 250L;
            writeState(mc, player, world, x, y, z);
        }
        // The coordinate file is written even when coordinates are disabled; its enabled field
        // carries the setting instead.
        if (now >= nextCoord) {
            nextCoord = now + 250L;
            writeCoords(x, y, z);
        }
    }

    /**
     * Cancels only the six named overlay types; any other overlay type still draws.
     */
    @SubscribeEvent
    public void onOverlayPre(RenderGameOverlayEvent.Pre event) {
        if (!hideHud) {
            return;
        }
        String type = overlayType(event);
        if (type.equals("HOTBAR") || type.equals("HEALTH") || type.equals("FOOD")
                || type.equals("ARMOR") || type.equals("AIR") || type.equals("EXPERIENCE")) {
            cancel(event);
        }
    }

    @SubscribeEvent
    public void onOverlayPost(RenderGameOverlayEvent.Post event) {
        // ALL posts after the full overlay is drawn, which gives icon capture a second chance in
        // the same frame.
        if ("ALL".equals(overlayType(event))) {
            Legacy1710IconCapture.captureOne(gameDir());
        }
    }

    /**
     * Reads a type field, falls back to getType(), and returns "" when both fail, which matches
     * none of the names checked by the callers.
     */
    private static String overlayType(Object event) {
        Object type = Legacy1710Reflect.get(event, "type");
        if (type == null) {
            type = Legacy1710Reflect.invokeAny(event, new String[]{"getType"});
        }
        return type == null ? "" : type.toString().toUpperCase(Locale.ROOT);
    }

    private static void cancel(Object event) {
        Legacy1710Reflect.invokeAny(event, new String[]{"setCanceled"}, Boolean.TRUE);
    }

    /**
     * Uses mcDataDir, or the working directory if that field isn't a File. Canonicalizing makes
     * the equals check stable across different spellings of the same path; if it fails, the raw
     * path is kept. A directory change throws away the old map sampler and its state.
     */
    private static void syncGameDir(Object mc) {
        Object dir = Legacy1710Reflect.get(mc, "mcDataDir", "field_71412_D");
        File next = dir instanceof File ? (File) dir : new File(System.getProperty("user.dir", "."));
        try {
            next = next.getCanonicalFile();
        } catch (Throwable ignored) {
        }
        if (gameDir == null || !gameDir.equals(next)) {
            gameDir = next;
            map = new Legacy1710MapSampler(next);
            System.out.println("[DroidBridgeDualScreen] Forge 1.7.10 bridge game directory=" + next.getAbsolutePath());
        }
    }

    /**
     * Before the first sync this falls back to the raw working directory. A later syncGameDir that
     * canonicalizes it differently will still swap in a new sampler.
     */
    static File gameDir() {
        if (gameDir == null) {
            gameDir = new File(System.getProperty("user.dir", "."));
        }
        return gameDir;
    }

    /**
     * Created lazily so map() works even before syncGameDir has run.
     */
    private static Legacy1710MapSampler map() {
        if (map == null) {
            map = new Legacy1710MapSampler(gameDir());
        }
        return map;
    }

    private static File stateFile() {
        return new File(gameDir(), "droidbridge_dual_screen_state.json");
    }

    private static File coordFile() {
        return new File(gameDir(), "droidbridge_dual_screen_coordinates.json");
    }

    private static File cfg(String name) {
        return new File(new File(gameDir(), "config"), name);
    }

    private static void reloadConfig() {
        hideHud = DroidBridge1710Config.hideExternalHud();
        mapEnabled = DroidBridge1710Config.mapEnabled();
        coordinatesEnabled = DroidBridge1710Config.coordinatesEnabled();
    }

    static boolean isMapEnabledSetting() {
        return DroidBridge1710Config.mapEnabled();
    }

    /**
     * Each setter writes through to the config and updates the cached flag at once, without
     * waiting for the next one-second reload.
     */
    static void setMapEnabledSetting(boolean value) {
        DroidBridge1710Config.setMapEnabled(value);
        mapEnabled = value;
    }

    static boolean isCoordinatesEnabledSetting() {
        return DroidBridge1710Config.coordinatesEnabled();
    }

    static void setCoordinatesEnabledSetting(boolean value) {
        DroidBridge1710Config.setCoordinatesEnabled(value);
        coordinatesEnabled = value;
    }

    /**
     * If the file is missing, it is created holding just this key set to the fallback, and the
     * fallback is returned. Otherwise only a trimmed, case-insensitive "true" counts as true:
     * "TRUE " gives true and "yes" gives false. A missing key or any exception gives the fallback.
     */
    private static boolean readBool(File file, String key, boolean fallback) {
        try {
            if (!file.isFile()) {
                File parent = file.getParentFile();
                if (!parent.isDirectory()) {
                    parent.mkdirs();
                }
                Properties p = new Properties();
                p.setProperty(key, String.valueOf(fallback));
                FileOutputStream out = new FileOutputStream(file);
                try {
                    p.store(out, "DroidBridge Dual-screen HUD 1.7.10");
                } finally {
                    out.close();
                }
                return fallback;
            }
            Properties p = new Properties();
            FileInputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            String value = p.getProperty(key);
            return value == null ? fallback : "true".equalsIgnoreCase(value.trim());
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Queues icons for the first nine main-inventory slots, the hotbar, stopping early if the list
     * is shorter.
     */
    private static void queueIcons(Object player) {
        Object inventory = Legacy1710Reflect.get(player, "inventory", "field_71071_by");
        List stacks = Legacy1710Reflect.asList(Legacy1710Reflect.get(inventory, "mainInventory", "field_70462_a"));
        for (int i = 0; i < 9 && i < stacks.size(); i++) {
            Legacy1710IconCapture.queue(gameDir(), stacks.get(i));
        }
    }

    /**
     * The -1 values and the empty hotbar mark that no world is loaded, while the current screen
     * name is still reported.
     */
    private static void writeNoWorld(Object mc) {
        String json = "{"
                + "\"health\":-1,"
                + "\"maxHealth\":-1,"
                + "\"armor\":-1,"
                + "\"food\":-1,"
                + "\"selectedSlot\":-1,"
                + "\"screen\":\"" + esc(screenName(mc)) + "\","
                + "\"compatProfile\":\"mc-1.7.10\","
                + "\"hotbar\":[]"
                + "}";
        Legacy1710AsyncStateWriter.write(stateFile(), json);
    }

    /**
     * Each getter has a default for when it can't be resolved: 20 health, 20 max health, 0
     * absorption, 0 armor, 300 air and 20 food. maxAir is a fixed 300.
     */
    private static void writeState(Object mc, Object player, Object world,
                                   double x, double y, double z) {
        float health = Legacy1710Reflect.number(Legacy1710Reflect.invokeAny(player, new String[]{"getHealth", "func_110143_aJ"}), 20.0F);
        float maxHealth = Legacy1710Reflect.number(Legacy1710Reflect.invokeAny(player, new String[]{"getMaxHealth", "func_110138_aP"}), 20.0F);
        float absorption = Legacy1710Reflect.number(Legacy1710Reflect.invokeAny(player, new String[]{"getAbsorptionAmount", "func_110139_bj"}), 0.0F);
        int armor = Legacy1710Reflect.integer(Legacy1710Reflect.invokeAny(player, new String[]{"getTotalArmorValue", "func_70658_aO"}), 0);
        int air = Legacy1710Reflect.integer(Legacy1710Reflect.invokeAny(player, new String[]{"getAir", "func_70086_ai"}), 300);
        Object food = Legacy1710Reflect.invokeAny(player, new String[]{"getFoodStats", "func_71024_bL"});
        int hunger = Legacy1710Reflect.integer(Legacy1710Reflect.invokeAny(food, new String[]{"getFoodLevel", "func_75116_a"}), 20);
        float xp = Legacy1710Reflect.getFloat(player, 0.0F, "experience", "field_71106_cc");
        int level = Legacy1710Reflect.getInt(player, 0, "experienceLevel", "field_71068_ca");
        Object inventory = Legacy1710Reflect.get(player, "inventory", "field_71071_by");
        int slot = Legacy1710Reflect.getInt(inventory, 0, "currentItem", "field_70461_c");

        StringBuilder sb = new StringBuilder(8192);
        sb.append('{');
        addFloat(sb, "health", health).append(',');
        addFloat(sb, "maxHealth", maxHealth).append(',');
        addFloat(sb, "absorption", absorption).append(',');
        addInt(sb, "armor", armor).append(',');
        addInt(sb, "food", hunger).append(',');
        addInt(sb, "air", air).append(',');
        addInt(sb, "maxAir", 300).append(',');
        addFloat(sb, "experienceProgress", xp).append(',');
        addInt(sb, "experienceLevel", level).append(',');
        addInt(sb, "selectedSlot", slot).append(',');
        addString(sb, "screen", screenName(mc)).append(',');
        addString(sb, "mainArm", "right").append(',');
        addString(sb, "compatProfile", "mc-1.7.10").append(',');
        // Written as a bare JSON boolean. The map fields below are added only when it is true, and
        // each starts with its own leading comma.
        sb.append("\"mapEnabled\":").append(mapEnabled);
        if (mapEnabled) {
            Legacy1710MapSampler m = map();
            sb.append(',');
            addInt(sb, "mapSize", Legacy1710MapSampler.SIZE).append(',');
            addInt(sb, "mapCenterX", m.centerX()).append(',');
            addInt(sb, "mapCenterZ", m.centerZ()).append(',');
            addString(sb, "mapDimension", m.dimension()).append(',');
            // The map's second axis is world z, so mapPlayerY is derived from z, not from the
            // height y.
            addFloat(sb, "mapPlayerX", m.playerX(x)).append(',');
            addFloat(sb, "mapPlayerY", m.playerY(z)).append(',');
            addFloat(sb, "mapRotation", Legacy1710Reflect.getFloat(player, 0.0F, "rotationYaw", "field_70177_z")).append(',');
            addString(sb, "mapData", m.encoded());
        }
        sb.append(",\"hotbar\":[");
        List stacks = Legacy1710Reflect.asList(Legacy1710Reflect.get(inventory, "mainInventory", "field_70462_a"));
        // Always emits exactly nine entries; slots past the end of the list are passed as null and
        // come out as empty entries.
        for (int i = 0; i < 9; i++) {
            if (i > 0) {
                sb.append(',');
            }
            appendStack(sb, i < stacks.size() ? stacks.get(i) : null);
        }
        sb.append(']').append('}');
        Legacy1710AsyncStateWriter.write(stateFile(), sb.toString());
    }

    /**
     * A stack whose icon file is missing, or is 64 bytes or smaller, is reported as an empty slot
     * marked pendingIcon while the capture code asks to hold it. This stops the display from
     * drawing an item without its icon. An empty key means no icon file is looked up at all.
     */
    private static void appendStack(StringBuilder sb, Object stack) {
        if (Legacy1710Reflect.isEmptyStack(stack)) {
            sb.append("{\"empty\":true,\"count\":0}");
            return;
        }
        String identifier = Legacy1710Reflect.stackId(stack);
        String label = Legacy1710Reflect.stackLabel(stack);
        String key = Legacy1710IconCapture.keyFor(stack);
        File icon = key.length() == 0 ? null : Legacy1710IconCapture.iconFile(gameDir(), key);
        boolean hasIcon = icon != null && icon.isFile() && icon.length() > 64L;
        if (!hasIcon && Legacy1710IconCapture.shouldHoldUntilCaptured(key)) {
            sb.append("{\"empty\":true,\"count\":0,\"pendingIcon\":true}");
            return;
        }
        sb.append('{');
        addString(sb, "label", label).append(',');
        addString(sb, "id", identifier).append(',');
        addString(sb, "iconPath", hasIcon ? icon.getAbsolutePath() : "").append(',');
        // The key is sent even when iconPath is empty.
        addString(sb, "iconMode", "live_stack:" + key).append(',');
        addInt(sb, "count", Legacy1710Reflect.stackCount(stack)).append(',');
        addInt(sb, "damage", Legacy1710Reflect.stackDamage(stack)).append(',');
        addInt(sb, "maxDamage", Legacy1710Reflect.stackMaxDamage(stack));
        sb.append('}');
    }

    /**
     * Flooring rounds toward negative infinity, so x = -0.5 gives -1 where a plain int cast would
     * give 0.
     */
    private static void writeCoords(double x, double y, double z) {
        String json = "{"
                + "\"enabled\":" + coordinatesEnabled + ','
                + "\"x\":" + (int) Math.floor(x) + ','
                + "\"y\":" + (int) Math.floor(y) + ','
                + "\"z\":" + (int) Math.floor(z)
                + "}";
        Legacy1710AsyncStateWriter.write(coordFile(), json);
    }

    /**
     * The simple class name of the open GUI, or "" when no screen is open.
     */
    private static String screenName(Object mc) {
        Object screen = Legacy1710Reflect.get(mc, "currentScreen", "field_71462_r");
        return screen == null ? "" : screen.getClass().getSimpleName();
    }

    private static StringBuilder addInt(StringBuilder sb, String key, int value) {
        return sb.append('"').append(key).append("\":").append(value);
    }

    /**
     * JSON has no NaN or Infinity, so those values are written as 0.0.
     */
    private static StringBuilder addFloat(StringBuilder sb, String key, float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            value = 0.0F;
        }
        return sb.append('"').append(key).append("\":").append(Float.toString(value));
    }

    private static StringBuilder addString(StringBuilder sb, String key, String value) {
        return sb.append('"').append(key).append("\":\"").append(esc(value)).append('"');
    }

    /**
     * Escapes backslash and double quote with a backslash, and turns newline and carriage return
     * into \n and \r; a"b becomes a\"b. A null string becomes "".
     */
    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '"') {
                out.append('\\');
            }
            if (c == '\n') {
                out.append("\\n");
            } else if (c == '\r') {
                out.append("\\r");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
