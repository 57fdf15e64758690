/*
 * Publishes the local player's HUD state (health, hunger, air, armor, experience, selected slot,
 * nine hotbar items and the open screen's title) as a JSON file for another display, and gives
 * render hooks static predicates that decide whether the in-game HUD is hidden. onInitializeClient
 * starts a daemon thread that, every 100 ms, reaches the game client by reflection and reads each
 * value through lists of alternative method and field names. It then builds JSON by hand, passes
 * it through DroidBridgeDualScreenExtraState.augmentJson, and writes it atomically to every
 * resolved state path, skipping the write when the text has not changed. Static volatile flags
 * gate one-time diagnostic log lines shared by the writer thread and the render hooks. A second
 * group of helpers finds item textures and model JSON on the classpath, copies them out as icon
 * files, and can draw a shaded three-face block icon and encode it as PNG.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;

public final class DroidBridgeDualScreenMod implements ClientModInitializer {
    /**
     * Written into every state document as writerVersion, in both the live JSON and the hard-coded
     * fallback.
     */
    private static final String VERSION = "1.0.41";
    private static final String PROP_HIDE_EXTERNAL_HUD = "droidbridge.dualscreen.hideHud";
    /**
     * Path of the control file; resolveControlPath reads it first, and resolveStatePaths adds a
     * state file in the same directory.
     */
    private static final String PROP_CONTROL_FILE = "droidbridge.dualscreen.control";
    /**
     * Explicit state file path: it is the first candidate in resolveStatePaths, is the base for
     * the control path fallback, and is part of the hint text in isLikelyDualScreenInstance.
     */
    private static final String PROP_STATE_FILE = "droidbridge.dualscreen.state";
    private static final String STATE_FILE_NAME = "droidbridge_dual_screen_state.json";
    /**
     * Subdirectory, next to the first resolved state path, that holds exported icon PNGs.
     */
    private static final String ICON_DIR_NAME = "droidbridge_dual_screen_icons";
    /**
     * Sleep between writer iterations; unchanged JSON is not rewritten, so a quiet game costs one
     * string comparison per tick rather than a disk write.
     */
    private static final long WRITE_INTERVAL_MS = 100L;

    private static volatile long nextControlFileReadMs;
    private static volatile boolean cachedControlFileHideHud = true;

    /**
     * One-shot flags: each guards a single log message, so events that repeat every frame or tick
     * print once instead of flooding standard output; volatile because the writer thread and the
     * render thread both read and set them.
     */
    private static volatile boolean loggedSuppression;
    private static volatile boolean loggedFirstCancel;
    private static volatile boolean loggedStatePath;
    private static volatile boolean loggedStateSuccess;
    private static volatile boolean loggedStateFailure;
    private static volatile boolean loggedItemSuppression;
    private static volatile boolean loggedClientResolve;
    private static volatile boolean loggedLiveState;
    private static volatile boolean loggedIconPath;
    private static volatile boolean loggedIconFailure;
    private static volatile boolean loggedModelIconPath;

    private static volatile boolean loggedTrueRendererDiagnostics;
    private static volatile boolean loggedGuiAtlasBlit;
    /**
     * Last JSON text handed to writeStateToAllPaths; an identical string on the next tick skips
     * path resolution and all disk writes.
     */
    private static volatile String droidBridge$lastWrittenState = null;

    /**
     * Per-instance flag that blocks repeated initialization and keeps stateWriterLoop running; the
     * loop also ends when its thread is interrupted.
     */
    private volatile boolean running;

    @Override
    public void onInitializeClient() {
        // A second call on the same instance returns here, so only one writer thread is ever
        // started per instance.
        if (running) {
            return;
        }
        running = true;
        log("DroidBridge Dual Screen HUD Bridge 1.1.46-livehotbar-renderpass initialized; GuiGraphicsExtractor submit-state suppression + transparent HUD assets; hideHud="
                + shouldHideExternalHud());
        // Both diagnostics only log and catch their own failures, so startup continues even if the
        // class names they probe do not exist.
        logGuiMethodDiagnostics();
        logRenderStateDiagnostics();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                stateWriterLoop();
            }
        }, "DroidBridge Dual Screen HUD");
        // Daemon so this background loop never keeps the JVM alive when the game exits.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Every suppression predicate below ends in this call, so DroidBridgeDualScreenConfig is the
     * single switch for hiding the HUD.
     */
    public static boolean shouldHideExternalHud() {
        return DroidBridgeDualScreenConfig.shouldHideExternalHud();
    }

    /**
     * Joins the state-file property, the working directory and the launcher-brand property with
     * spaces, lowercases the result, and looks for any of three spellings; for example a working
     * directory of "/games/Dual_Screen" becomes "dual_screen" and matches.
     */
    private static boolean isLikelyDualScreenInstance() {
        String hint = System.getProperty(PROP_STATE_FILE, "") + " "
                + System.getProperty("user.dir", "") + " "
                + System.getProperty("minecraft.launcher.brand", "");
        String value = hint.toLowerCase(Locale.ROOT);
        return value.contains("dual-screen") || value.contains("dual_screen") || value.contains("dualscreen");
    }

    /**
     * Accepts "true" and "yes" in any case and "1", after trimming; null, "", "on" or "2" all give
     * false.
     */
    private static boolean isTruthy(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        return "true".equalsIgnoreCase(trimmed)
                || "1".equals(trimmed)
                || "yes".equalsIgnoreCase(trimmed);
    }

    /**
     * During a FabricStackIconCapture capture pass this returns false, so the items being captured
     * still render; otherwise it follows shouldCancelGuiRendererRender, keeping the two hooks in
     * step.
     */
    public static boolean shouldSuppressRenderStateAdds() {
        if (FabricStackIconCapture.isCapturePass()) {
            return false;
        }
        return shouldCancelGuiRendererRender();
    }

    /**
     * Same capture-pass exception as the other predicates; outside a pass it reports the hide-HUD
     * setting directly.
     */
    public static boolean shouldSuppressGuiItemSubmit() {
        if (FabricStackIconCapture.isCapturePass()) {
            return false;
        }
        return shouldHideExternalHud();
    }

    /**
     * Outside a capture pass, true exactly when the HUD is configured hidden; the other two
     * predicates reach the same answer.
     */
    public static boolean shouldCancelGuiRendererRender() {
        if (FabricStackIconCapture.isCapturePass()) {
            return false;
        }
        return shouldHideExternalHud();
    }

    /**
     * Called by hooks each time they suppress work; only the first source is logged, so later
     * callers stay silent.
     */
    public static void onRenderStateSuppressed(String source) {
        if (!loggedSuppression) {
            loggedSuppression = true;
            log("HUD render-state suppressed by " + source);
        }
    }

    public static void onGuiItemSuppressed(String source) {
        if (!loggedItemSuppression) {
            loggedItemSuppression = true;
            log("HUD GUI item suppressed by " + source);
        }
    }

    public static void onHudCancel(String source) {
        if (!loggedFirstCancel) {
            loggedFirstCancel = true;
            log("HUD render cancelled by " + source);
        }
    }

    /**
     * All diagnostics go to standard output with a fixed prefix so they can be filtered from the
     * game log.
     */
    public static void log(String message) {
        System.out.println("[DroidBridgeDualScreen] " + message);
    }

    /**
     * Runs on the daemon thread until running is false or the thread is interrupted; each tick
     * writes either live state or, after a failure, the fallback document.
     */
    private void stateWriterLoop() {
        while (running) {
            try {
                // Any Throwable here (client not yet loaded, reflection failure, IO error) is
                // caught below, so one bad tick never ends the loop.
                writeState();
            } catch (Throwable throwable) {
                if (!loggedStateFailure) {
                    loggedStateFailure = true;
                    log("State writer failed once: " + throwable.getClass().getName() + ": " + throwable.getMessage());
                }
                // Writes the fallback with valid=false, replacing whatever the file held, so a
                // reader sees the player as absent rather than the last live values.
                tryWriteFallbackState(false);
            }

            try {
                Thread.sleep(WRITE_INTERVAL_MS);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag before returning, ending the thread cleanly.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Reads every HUD value by reflection each tick, builds the JSON document and writes it;
     * throws only when the client itself or the final write cannot be reached, which sends the
     * loop into its fallback path.
     */
    private void writeState() throws Exception {
        Object client = getMinecraftClient();
        // Name lookup runs first; the type scan (any instance field whose type name contains one
        // of the needles) is only a second chance.
        Object player = findFieldValueByNamesOrType(client, new String[]{"field_1724", "player"}, new String[]{"LocalPlayer", "ClientPlayerEntity", "ClientPlayer"});
        Object currentScreen = findFieldValueByNamesOrType(client, new String[]{"field_1755", "currentScreen", "screen"}, new String[]{"Screen"});

        // With no player (menus, loading) every numeric field takes its sentinel: -1 for health,
        // armor, food, air and level, 0 for absorption and progress.
        boolean valid = player != null;
        // The 20.0 default applies only when a player exists but no health method answers; a
        // missing player gives -1 instead.
        float health = valid ? getFloatAny(player, 20.0F, "method_6032", "getHealth") : -1.0F;
        float maxHealth = valid ? getFloatAny(player, 20.0F, "method_6063", "getMaxHealth", "getMaxHealthValue") : -1.0F;
        float absorption = valid ? getFloatAny(player, 0.0F, "method_6067", "getAbsorptionAmount") : 0.0F;
        int armor = valid ? getIntAny(player, 0, "method_6096", "getArmor", "getArmorValue") : -1;
        // Returns -1 when the hunger object or its level cannot be read.
        int food = valid ? readFoodLevel(player) : -1;
        // Air values come from DroidBridgeFabricAirReader with the same name-list convention and
        // -1 as the failure value.
        int air = valid ? DroidBridgeFabricAirReader.readAir(player, -1, new String[]{"method_5669", "getAirSupply", "getAir"}) : -1;
        int maxAir = valid ? DroidBridgeFabricAirReader.readMaxAir(player, -1, new String[]{"method_5748", "getMaxAirSupply", "getMaxAir"}) : -1;
        // Field names are tried before accessor methods; a non-numeric field value falls through
        // to the methods.
        float experienceProgress = valid ? readFloatFieldOrMethod(player, 0.0F, new String[]{"field_7510", "experienceProgress", "experience"}, new String[]{"getXpProgress", "getExperienceProgress"}) : 0.0F;
        int experienceLevel = valid ? readIntFieldOrMethod(player, -1, new String[]{"field_7520", "experienceLevel", "totalExperienceLevel"}, new String[]{"getExperienceLevel", "getXpLevel"}) : -1;

        // A null inventory makes the next two calls return -1 and nine empty slots, so the hotbar
        // array is still complete.
        Object inventory = valid ? getInventory(player) : null;
        int selectedSlot = readSelectedSlot(inventory);
        List<HotbarItem> hotbarItems = readHotbarItems(inventory);
        // "" when no screen is open, because the screen lookup yields null.
        String screenTitle = readScreenTitle(currentScreen);

        // Logs the first valid reading once, including the first hotbar label, to confirm the
        // reflection paths resolved.
        if (valid && !loggedLiveState) {
            loggedLiveState = true;
            log("Live HUD state resolved: health=" + health + "/" + maxHealth
                    + " food=" + food + " armor=" + armor + " selected=" + selectedSlot
                    + " item0=" + (hotbarItems.isEmpty() ? "" : hotbarItems.get(0).label));
        }

        // Keys are written in a fixed order with a comma after each except the last (hotbar);
        // every value passes through escape, so labels with quotes stay valid JSON.
        StringBuilder builder = new StringBuilder(2048);
        builder.append('{');
        appendJson(builder, "valid", valid).append(',');
        appendJson(builder, "writerVersion", VERSION).append(',');
        appendJson(builder, "health", health).append(',');
        appendJson(builder, "maxHealth", maxHealth).append(',');
        appendJson(builder, "absorption", absorption).append(',');
        appendJson(builder, "armor", armor).append(',');
        appendJson(builder, "food", food).append(',');
        appendJson(builder, "air", air).append(',');
        appendJson(builder, "maxAir", maxAir).append(',');
        appendJson(builder, "experienceProgress", experienceProgress).append(',');
        appendJson(builder, "experienceLevel", experienceLevel).append(',');
        appendJson(builder, "selectedSlot", selectedSlot).append(',');
        appendJson(builder, "screen", screenTitle == null ? "" : screenTitle).append(',');
        appendJson(builder, "hideExternalHud", shouldHideExternalHud()).append(',');
        appendHotbarJson(builder, "hotbar", hotbarItems);
        builder.append('}');

        // augmentJson receives the base document and this instance; its return value, not the base
        // text, is what reaches disk.
        writeStateToAllPaths(DroidBridgeDualScreenExtraState.augmentJson(builder.toString(), this));
    }

    /**
     * Hard-coded document with the same keys and sentinel values as a live state with no player,
     * plus nine empty slots; any failure here is swallowed so the loop keeps ticking.
     */
    private void tryWriteFallbackState(boolean valid) {
        try {
            String json = "{\"valid\":" + valid
                    + ",\"writerVersion\":\"" + VERSION + "\",\"health\":-1,\"maxHealth\":-1,\"absorption\":0,\"armor\":-1,\"food\":-1,\"air\":-1,\"maxAir\":-1,\"experienceProgress\":0,\"experienceLevel\":-1,\"selectedSlot\":-1,\"screen\":\"\",\"hideExternalHud\":"
                    + shouldHideExternalHud()
                    + ",\"hotbar\":[{\"empty\":true},{\"empty\":true},{\"empty\":true},{\"empty\":true},{\"empty\":true},{\"empty\":true},{\"empty\":true},{\"empty\":true},{\"empty\":true}]}";
            writeStateToAllPaths(json);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes to every path and counts successes; it throws the last IOException only when no path
     * accepted the write.
     */
    private void writeStateToAllPaths(String json) throws IOException {
        if (json == null || !json.equals(droidBridge$lastWrittenState)) {
            // Paths are resolved on every changed write, so property changes during the session
            // take effect without a restart.
            List<Path> paths = resolveStatePaths();
            if (!loggedStatePath) {
                loggedStatePath = true;
                log("State writer paths: " + paths);
            }

            IOException lastError = null;
            int writes = 0;
            for (Path path : paths) {
                try {
                    writeAtomically(path, json);
                    writes++;
                } catch (IOException error) {
                    lastError = error;
                }
            }
            if (writes > 0) {
                if (!loggedStateSuccess) {
                    loggedStateSuccess = true;
                    log("State writer active; wrote " + writes + " path(s)");
                }
            } else if (lastError != null) {
                // Throwing here skips the assignment below, so the same text is retried on the
                // next tick instead of being treated as written.
                throw lastError;
            }
        }
        // Recorded even when only some paths succeeded, so failed paths are not retried until the
        // text changes.
        droidBridge$lastWrittenState = json;
    }

    /**
     * Candidate order: explicit state property, the pojav.path.minecraft directory, the working
     * directory, then the control file's directory; duplicates are dropped after normalizing, and
     * the bare file name is used only if nothing else resolved.
     */
    private List<Path> resolveStatePaths() {
        ArrayList<Path> paths = new ArrayList<Path>();
        HashSet<String> seen = new HashSet<String>();
        addPath(paths, seen, System.getProperty(PROP_STATE_FILE, ""));
        addPath(paths, seen, join(System.getProperty("pojav.path.minecraft", ""), STATE_FILE_NAME));
        addPath(paths, seen, join(System.getProperty("user.dir", ""), STATE_FILE_NAME));
        String controlPath = System.getProperty(PROP_CONTROL_FILE, "");
        // Invalid control paths are ignored so a bad property never blocks the other candidates.
        if (controlPath != null && !controlPath.trim().isEmpty()) {
            try {
                Path parent = Paths.get(controlPath.trim()).getParent();
                if (parent != null) {
                    addPath(paths, seen, parent.resolve(STATE_FILE_NAME).toString());
                }
            } catch (Throwable ignored) {
            }
        }
        // Only reached when every property above was blank or unparsable; the relative name then
        // resolves against the working directory inside addPath.
        if (paths.isEmpty()) {
            addPath(paths, seen, STATE_FILE_NAME);
        }
        return paths;
    }

    /**
     * Blank input is skipped; the path is made absolute and normalized before the duplicate check,
     * so "./a.json" and "/cwd/a.json" count as one.
     */
    private static void addPath(List<Path> paths, Set<String> seen, String rawPath) {
        if (rawPath == null || rawPath.trim().isEmpty()) {
            return;
        }
        try {
            Path path = Paths.get(rawPath.trim()).toAbsolutePath().normalize();
            // HashSet.add returns false for a path string already seen, which keeps the
            // first-inserted order of the list.
            if (seen.add(path.toString())) {
                paths.add(path);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns "" for a blank base, which addPath then ignores, so an unset property adds no
     * candidate.
     */
    private static String join(String base, String fileName) {
        if (base == null || base.trim().isEmpty()) {
            return "";
        }
        return Paths.get(base.trim(), fileName).toString();
    }

    /**
     * Precedence: control-file property, then a control file next to the state-file property, then
     * one in the working directory ("." if user.dir is unset).
     */
    private static Path resolveControlPath() {
        String configured = System.getProperty(PROP_CONTROL_FILE, "");
        if (configured != null && !configured.trim().isEmpty()) {
            return Paths.get(configured.trim());
        }
        String statePath = System.getProperty(PROP_STATE_FILE, "");
        if (statePath != null && !statePath.trim().isEmpty()) {
            try {
                Path parent = Paths.get(statePath.trim()).getParent();
                if (parent != null) {
                    return parent.resolve("droidbridge_dual_screen_control.json");
                }
            } catch (Throwable ignored) {
            }
        }
        return Paths.get(System.getProperty("user.dir", "."), "droidbridge_dual_screen_control.json");
    }

    /**
     * Writes the full text to a sibling ".tmp" file, then moves it over the target, so a reader
     * never sees half a document when the file system supports atomic moves; example:
     * /a/state.json is written via /a/state.json.tmp.
     */
    private void writeAtomically(Path target, String json) throws IOException {
        Path parent = target.getParent();
        if (parent != null) {
            // Creates missing parent directories so a fresh path such as a new launcher directory
            // works on the first write.
            Files.createDirectories(parent);
        }
        Path temp = parent == null
                ? Paths.get(target.getFileName().toString() + ".tmp")
                : parent.resolve(target.getFileName().toString() + ".tmp");
        Files.write(temp, json.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable ignored) {
            // If the atomic move is refused, a plain replacing move is tried; a failure there
            // propagates to writeStateToAllPaths as an IOException.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * getMinecraftClient is an instance method, so a throwaway instance is created;
     * onInitializeClient is not called on it, so no thread starts.
     */
    private static Object getMinecraftClientStatic() throws Exception {
        return new DroidBridgeDualScreenMod().getMinecraftClient();
    }

    /**
     * Walks from the runtime class up through superclasses, trying each name at each level; the
     * first declared field found is returned even if its value is null, and null is returned when
     * no name exists.
     */
    private static Object findFieldValueByNamesOnly(Object base, String[] names) {
        if (base == null || names == null) {
            return null;
        }
        for (Class<?> current = base.getClass(); current != null; current = current.getSuperclass()) {
            for (String name : names) {
                if (name == null || name.length() == 0) {
                    continue;
                }
                try {
                    Field field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(base);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Tries four strategies in order and returns the first non-null result: named static getters,
     * any static no-arg method returning the client type, named static fields, then any static
     * field of the client type.
     */
    private Object getMinecraftClient() throws Exception {
        // classAny throws ClassNotFoundException when none of the three names loads, which
        // propagates to writeState and triggers the fallback.
        Class<?> minecraftClass = classAny("net.minecraft.client.Minecraft", "net.minecraft.class_310", "net.minecraft.client.MinecraftClient");
        for (String methodName : new String[]{"method_1551", "getInstance", "getMinecraft"}) {
            try {
                Method method = minecraftClass.getDeclaredMethod(methodName);
                // Instance methods with a matching name are skipped because they are invoked with
                // a null target.
                if (!Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                method.setAccessible(true);
                Object value = method.invoke(null);
                if (value != null) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }
        // getDeclaredMethods has no defined order, so when several static factories qualify,
        // whichever comes first and returns non-null wins; the chosen name is logged once.
        for (Method method : minecraftClass.getDeclaredMethods()) {
            try {
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                        || !minecraftClass.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                method.setAccessible(true);
                Object value = method.invoke(null);
                if (value != null) {
                    if (!loggedClientResolve) {
                        loggedClientResolve = true;
                        log("Resolved Minecraft client via static method " + method.getName());
                    }
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }
        for (String fieldName : new String[]{"field_1700", "instance", "INSTANCE", "minecraft"}) {
            try {
                Field field = minecraftClass.getDeclaredField(fieldName);
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (value != null) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }
        // Last resort: any static field whose declared type is the client class; it is logged once
        // like the method scan.
        for (Field field : minecraftClass.getDeclaredFields()) {
            try {
                if (!Modifier.isStatic(field.getModifiers())
                        || !minecraftClass.isAssignableFrom(field.getType())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (value != null) {
                    if (!loggedClientResolve) {
                        loggedClientResolve = true;
                        log("Resolved Minecraft client via static field " + field.getName());
                    }
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }
        // Reached only when every strategy failed or produced null, for example before the client
        // singleton is set.
        throw new NoSuchFieldException("Unable to resolve Minecraft singleton from " + minecraftClass.getName());
    }

    /**
     * Two steps: fetch the hunger object from the player, then read its food level; any failure in
     * either gives -1.
     */
    private int readFoodLevel(Object player) {
        if (player == null) {
            return -1;
        }
        try {
            Object hungerManager = invokeAny(player, "method_7344", "getHungerManager", "getFoodData", "getFoodStats");
            if (hungerManager == null) {
                return -1;
            }
            return getIntAny(hungerManager, -1, "method_7586", "getFoodLevel");
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Field lookup by name or by a type containing "Inventory" comes first; the accessor method is
     * tried only if that yields null.
     */
    private Object getInventory(Object player) {
        if (player == null) {
            return null;
        }
        Object inventory = findFieldValueByNamesOrType(player, new String[]{"field_7514", "inventory"}, new String[]{"Inventory"});
        if (inventory != null) {
            return inventory;
        }
        try {
            return invokeAny(player, "method_31548", "getInventory");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A numeric field is preferred; if the field is missing or not a Number, accessor methods are
     * tried, with -1 as the final fallback.
     */
    private int readSelectedSlot(Object inventory) {
        if (inventory == null) {
            return -1;
        }
        try {
            Object direct = getFieldAny(inventory, "field_7545", "selectedSlot", "selected");
            if (direct instanceof Number) {
                return ((Number) direct).intValue();
            }
        } catch (Throwable ignored) {
        }
        return getIntAny(inventory, -1, "method_5438", "getSelectedSlot", "getSelected");
    }

    /**
     * Always returns exactly nine entries pre-filled with empty slots, so missing data never
     * shortens the hotbar array.
     */
    private List<HotbarItem> readHotbarItems(Object inventory) {
        ArrayList<HotbarItem> items = new ArrayList<HotbarItem>(9);
        for (int i = 0; i < 9; i++) {
            items.add(HotbarItem.empty());
        }
        if (inventory == null) {
            return items;
        }

        Object main = null;
        try {
            main = getFieldAny(inventory, "field_7547", "main", "items", "compartments");
        } catch (Throwable ignored) {
        }
        // Falls through to accessor methods when the named field is missing or not a List.
        if (!(main instanceof List)) {
            try {
                main = invokeAny(inventory, "method_5439", "getNonEquipmentItems", "getItems");
            } catch (Throwable ignored) {
            }
        }
        if (!(main instanceof List)) {
            // Last resort: the first field of the inventory or its superclasses holding at least
            // nine elements.
            main = findListFieldWithSize(inventory, 9);
        }
        if (!(main instanceof List)) {
            return items;
        }

        List<?> list = (List<?>) main;
        // Only the first nine list entries are read as hotbar slots; a list shorter than nine
        // leaves the remaining slots empty.
        for (int i = 0; i < 9 && i < list.size(); i++) {
            try {
                items.set(i, readHotbarItem(list.get(i)));
            } catch (Throwable ignored) {
            }
        }
        return items;
    }

    /**
     * Scans declared fields, static ones included, from the runtime class upward, returning the
     * first List with at least minimumSize elements or a copy of the first such Iterable.
     */
    private Object findListFieldWithSize(Object owner, int minimumSize) {
        if (owner == null) {
            return null;
        }
        Class<?> current = owner.getClass();
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(owner);
                    if (value instanceof List && ((List<?>) value).size() >= minimumSize) {
                        return value;
                    }
                    if (value instanceof Iterable) {
                        ArrayList<Object> list = new ArrayList<Object>();
                        for (Object item : (Iterable<?>) value) {
                            list.add(item);
                        }
                        if (list.size() >= minimumSize) {
                            return list;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * An unreadable isEmpty result counts as empty, so only stacks that positively report
     * non-empty get a label, id, count and icon.
     */
    private HotbarItem readHotbarItem(Object itemStack) {
        if (itemStack == null) {
            return HotbarItem.empty();
        }
        boolean empty = true;
        try {
            Object result = invokeAny(itemStack, "method_7960", "isEmpty");
            if (result instanceof Boolean) {
                empty = (Boolean) result;
            }
        } catch (Throwable ignored) {
        }
        if (empty) {
            return HotbarItem.empty();
        }

        // The raw name and raw id are both read before cleaning, because each cleaner uses the
        // other as a backup source.
        String rawLabel = readItemStackName(itemStack);
        String rawId = readItemStackId(itemStack);
        String label = cleanItemLabel(rawLabel, rawId);
        String id = cleanItemId(rawId, rawLabel, label);
        // Count defaults to 1 and damage values to -1 when their methods cannot be called.
        int count = getIntAny(itemStack, 1, "method_7947", "getCount");
        int damage = getIntAny(itemStack, -1, "method_7919", "getDamage", "getDamageValue");
        int maxDamage = getIntAny(itemStack, -1, "method_7936", "getMaxDamage");
        // FabricStackIconCapture.resolve returns an Object that is cast to IconInfo; its path and
        // mode become iconPath and iconMode in the JSON.
        IconInfo icon = (IconInfo) FabricStackIconCapture.resolve(itemStack, id);
        return new HotbarItem(label, id, icon.path, icon.mode, count, damage, maxDamage, false);
    }

    /**
     * Returns the display text, or "" when it is blank or any step fails.
     */
    private String readItemStackName(Object itemStack) {
        try {
            Object component = invokeAny(itemStack, "method_7964", "getName", "getHoverName", "getDisplayName");
            String text = readTextString(component);
            return text == null || text.trim().length() <= 0 ? "" : text;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Order: a translation key anywhere in the name, then the item id when the name looks like a
     * component's toString, then the plain name, then the id; example:
     * "translation{key='item.minecraft.iron_ingot', args=[]}" yields "Iron Ingot", while "Diamond
     * Sword" is kept as it is.
     */
    private static String cleanItemLabel(String rawName, String rawId) {
        String fromKey = translationKeyToDisplay(rawName);
        if (fromKey.length() > 0) {
            return fromKey;
        }
        String cleaned = rawName == null ? "" : rawName.trim();
        if (cleaned.startsWith("translation{") || cleaned.startsWith("literal{")
                || cleaned.startsWith("translatable{") || cleaned.contains("key='")) {
            String fromId = itemIdToDisplay(rawId);
            if (fromId.length() > 0) {
                return fromId;
            }
        }
        // A name of "air" is treated as unusable and replaced from the id when possible.
        if (cleaned.length() > 0 && !"air".equalsIgnoreCase(cleaned)) {
            return cleaned;
        }
        String fromId = itemIdToDisplay(rawId);
        return fromId.length() > 0 ? fromId : cleaned;
    }

    /**
     * Order: id parsed from a translation key in the name, then a namespace:path found in the raw
     * id, then one built from the label; example: label "Iron Ingot" with no other source gives
     * "minecraft:iron_ingot".
     */
    private static String cleanItemId(String rawId, String rawName, String label) {
        String id = rawId == null ? "" : rawId.trim();
        String fromKey = translationKeyToId(rawName);
        if (fromKey.length() > 0) {
            return fromKey;
        }
        String direct = extractResourceLocation(id);
        if (direct.length() > 0) {
            return direct;
        }
        if (label != null && label.trim().length() > 0) {
            return "minecraft:" + label.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        }
        return "";
    }

    /**
     * Converts a translation key to an id and then to title case; "" when no recognised key is
     * present.
     */
    private static String translationKeyToDisplay(String translationKey) {
        return itemIdToDisplay(translationKeyToId(translationKey));
    }

    /**
     * Finds a key in key='…' or key="…" form, or uses the whole string when it starts with item.
     * or block.; examples: "block.minecraft.stone" gives "minecraft:stone", "item.mymod.gear"
     * gives "mymod:gear", and "item.mymod" gives "".
     */
    private static String translationKeyToId(String translationKey) {
        if (translationKey == null) {
            return "";
        }
        String raw = translationKey.trim();
        String key = extractBetween(raw, "key='", "'");
        if (key.length() == 0) {
            key = extractBetween(raw, "key=\"", "\"");
        }
        if (key.length() == 0 && (raw.startsWith("item.") || raw.startsWith("block."))) {
            key = raw;
        }
        if (key.startsWith("item.minecraft.")) {
            return "minecraft:" + key.substring("item.minecraft.".length());
        }
        if (key.startsWith("block.minecraft.")) {
            return "minecraft:" + key.substring("block.minecraft.".length());
        }
        if (key.startsWith("item.")) {
            String path = key.substring("item.".length());
            int dot = path.indexOf('.');
            // Requires a non-empty namespace and path around the first dot; "item.mymod.a.b"
            // becomes "mymod:a.b" because only the first dot is replaced.
            if (dot > 0 && dot + 1 < path.length()) {
                return path.substring(0, dot) + ":" + path.substring(dot + 1);
            }
        }
        if (key.startsWith("block.")) {
            String path = key.substring("block.".length());
            int dot = path.indexOf('.');
            if (dot > 0 && dot + 1 < path.length()) {
                return path.substring(0, dot) + ":" + path.substring(dot + 1);
            }
        }
        return "";
    }

    /**
     * Starts at the first lowercase letter, digit or underscore that has a colon somewhere after
     * it, then extends over id characters; the run must contain that colon or the result is "",
     * and slashes become underscores, so "minecraft:block/stone" gives "minecraft:block_stone".
     */
    private static String extractResourceLocation(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        int start = -1;
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_') {
                if (trimmed.indexOf(':', i) > i) {
                    start = i;
                    break;
                }
            }
        }
        if (start < 0) {
            return "";
        }
        int end = start;
        while (end < trimmed.length()) {
            char ch = trimmed.charAt(end);
            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_' || ch == ':' || ch == '/' || ch == '.' || ch == '-') {
                end++;
            } else {
                break;
            }
        }
        String location = trimmed.substring(start, end);
        // Rejects runs with no colon or a leading colon, so the result is always either "" or
        // namespace:path.
        if (location.indexOf(':') <= 0) {
            return "";
        }
        return location.replace('/', '_');
    }

    /**
     * Title-cases the path after the last colon, with underscores as spaces; example:
     * "minecraft:iron_ingot" gives "Iron Ingot". Only the first letter of each word changes case.
     */
    private static String itemIdToDisplay(String itemId) {
        String id = extractResourceLocation(itemId);
        if (id.length() == 0) {
            return "";
        }
        int colon = id.lastIndexOf(':');
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        path = path.replace('_', ' ').trim();
        String[] words = path.split("\\s+");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.length() == 0) {
                continue;
            }
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                result.append(word.substring(1));
            }
        }
        return result.toString();
    }

    /**
     * Returns the text between the first prefix and the next suffix after it; "" when either is
     * missing.
     */
    private static String extractBetween(String value, String prefix, String suffix) {
        if (value == null) {
            return "";
        }
        int start = value.indexOf(prefix);
        if (start < 0) {
            return "";
        }
        start += prefix.length();
        int end = value.indexOf(suffix, start);
        if (end < 0) {
            return "";
        }
        return value.substring(start, end);
    }

    /**
     * Prefers the registry id; otherwise returns the item's toString, which cleanItemId later
     * parses for a namespace:path.
     */
    private String readItemStackId(Object itemStack) {
        try {
            Object item = invokeAny(itemStack, "method_7909", "getItem");
            String id = readRegistryItemId(item);
            if (id.length() > 0) {
                return id;
            }
            return String.valueOf(item);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Tries the global item registry's one-argument key lookup first, then the item's own holder,
     * key and location chain; "" if both fail.
     */
    private String readRegistryItemId(Object item) {
        if (item == null) {
            return "";
        }
        try {
            Class<?> registryClass = classAny("net.minecraft.core.registries.BuiltInRegistries", "net.minecraft.class_7923");
            Object registry = getFieldAnyClass(registryClass, "ITEM", "field_41178");
            if (registry != null) {
                Object key = invokeAnyWithArg(registry, item, "getKey", "getId", "method_10221", "method_63535");
                if (key != null) {
                    return String.valueOf(key);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            // invokeAny on a null holder or key throws, which the catch turns into "".
            Object holder = invokeAny(item, "builtInRegistryHolder", "getRegistryEntry", "method_40131");
            Object key = invokeAny(holder, "key", "getKey", "method_40230");
            Object location = invokeAny(key, "location", "getValue", "method_29177");
            return location == null ? "" : String.valueOf(location);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The class's simple name is used only when the title lookup throws; readTextString itself
     * never throws, so a screen with a title returns its text.
     */
    private String readScreenTitle(Object screen) {
        if (screen == null) {
            return "";
        }
        try {
            Object component = invokeAny(screen, "method_25440", "getTitle");
            return readTextString(component);
        } catch (Throwable ignored) {
            return screen.getClass().getSimpleName();
        }
    }

    /**
     * Prefers the component's string form; when that is blank or unavailable, its toString is
     * parsed for a translation key, and the raw toString is returned when no key is found.
     */
    private String readTextString(Object component) {
        if (component == null) {
            return "";
        }
        try {
            Object result = invokeAny(component, "method_10851", "getString", "getText");
            String value = result == null ? "" : String.valueOf(result);
            if (value.trim().length() > 0) {
                return value;
            }
        } catch (Throwable ignored) {
        }
        String raw = String.valueOf(component);
        String display = translationKeyToDisplay(raw);
        return display.length() > 0 ? display : raw;
    }

    /**
     * Field first, then methods; the fallback is returned only when neither gives a Number.
     */
    private float readFloatFieldOrMethod(Object base, float fallback, String[] fields, String[] methods) {
        try {
            Object value = getFieldAny(base, fields);
            if (value instanceof Number) {
                return ((Number) value).floatValue();
            }
        } catch (Throwable ignored) {
        }
        return getFloatAny(base, fallback, methods);
    }

    /**
     * Integer twin of readFloatFieldOrMethod with the same field-then-method order.
     */
    private int readIntFieldOrMethod(Object base, int fallback, String[] fields, String[] methods) {
        try {
            Object value = getFieldAny(base, fields);
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
        } catch (Throwable ignored) {
        }
        return getIntAny(base, fallback, methods);
    }

    /**
     * A named field that exists is returned even when its value is null, so the type scan runs
     * only when no name matches; the scan skips static fields and returns the first non-null field
     * whose type name contains a needle.
     */
    private static Object findFieldValueByNamesOrType(Object base, String[] names, String[] typeNeedles) {
        if (base == null) {
            return null;
        }
        try {
            return getFieldAny(base, names);
        } catch (Throwable ignored) {
        }
        Class<?> current = base.getClass();
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                try {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    String typeName = field.getType().getSimpleName();
                    String fullName = field.getType().getName();
                    boolean matched = false;
                    for (String needle : typeNeedles) {
                        // Substring matching is broad: the needle "Screen" accepts any field type
                        // whose name contains it.
                        if (typeName.equals(needle) || typeName.contains(needle) || fullName.contains(needle)) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(base);
                    if (value != null) {
                        return value;
                    }
                } catch (Throwable ignored) {
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Returns the first class that loads; throws the last ClassNotFoundException, or a new one
     * when called with no names.
     */
    private static Class<?> classAny(String... names) throws ClassNotFoundException {
        ClassNotFoundException last = null;
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException error) {
                last = error;
            }
        }
        throw last == null ? new ClassNotFoundException("<empty>") : last;
    }

    /**
     * Finds zero-argument declared methods only, walking superclasses and trying every name at
     * each level before going up; interface default methods are not searched. Only a missing
     * method is skipped, so an exception thrown by an invoked method propagates at once.
     */
    private static Object invokeAny(Object target, String... methodNames) throws Exception {
        Class<?> current = target.getClass();
        while (current != null) {
            for (String methodName : methodNames) {
                try {
                    Method method = current.getDeclaredMethod(methodName);
                    method.setAccessible(true);
                    return method.invoke(target);
                } catch (NoSuchMethodException ignored) {
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(target.getClass().getName());
    }

    /**
     * Calls the first one-parameter method with a listed name that accepts the argument;
     * invocation failures such as a wrong argument type move on to the next candidate instead of
     * propagating.
     */
    private static Object invokeAnyWithArg(Object target, Object argument, String... methodNames) throws Exception {
        Class<?> current = target.getClass();
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                for (String methodName : methodNames) {
                    if (!method.getName().equals(methodName) || method.getParameterTypes().length != 1) {
                        continue;
                    }
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, argument);
                    } catch (Throwable ignored) {
                    }
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(target.getClass().getName());
    }

    /**
     * Returns the first declared field found by name up the hierarchy, even when its value is
     * null; only missing names are skipped.
     */
    private static Object getFieldAny(Object target, String... fieldNames) throws Exception {
        Class<?> current = target.getClass();
        while (current != null) {
            for (String fieldName : fieldNames) {
                try {
                    Field field = current.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (NoSuchFieldException ignored) {
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchFieldException(target.getClass().getName());
    }

    /**
     * Static-field variant; returns null rather than throwing when no name matches.
     */
    private static Object getFieldAnyClass(Class<?> owner, String... fieldNames) throws Exception {
        Class<?> current = owner;
        while (current != null) {
            for (String fieldName : fieldNames) {
                try {
                    Field field = current.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    return field.get(null);
                } catch (NoSuchFieldException ignored) {
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Any failure, and any result that is not a Number, gives the fallback, so callers never see
     * an exception.
     */
    private static int getIntAny(Object target, int fallback, String... methodNames) {
        try {
            Object value = invokeAny(target, methodNames);
            return value instanceof Number ? ((Number) value).intValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static float getFloatAny(Object target, float fallback, String... methodNames) {
        try {
            Object value = invokeAny(target, methodNames);
            return value instanceof Number ? ((Number) value).floatValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * A null value is written as an empty JSON string, never as null.
     */
    private static StringBuilder appendJson(StringBuilder builder, String key, String value) {
        builder.append('"').append(escape(key)).append("\":\"").append(escape(value == null ? "" : value)).append('"');
        return builder;
    }

    private static StringBuilder appendJson(StringBuilder builder, String key, int value) {
        builder.append('"').append(escape(key)).append("\":").append(value);
        return builder;
    }

    /**
     * NaN and infinity become -1 because JSON has no literal for them; Locale.US forces a dot
     * decimal separator, so 19.5 is written as 19.500.
     */
    private static StringBuilder appendJson(StringBuilder builder, String key, float value) {
        float safe = Float.isNaN(value) || Float.isInfinite(value) ? -1.0F : value;
        builder.append('"').append(escape(key)).append("\":")
                .append(String.format(Locale.US, "%.3f", Float.valueOf(safe)));
        return builder;
    }

    private static StringBuilder appendJson(StringBuilder builder, String key, boolean value) {
        builder.append('"').append(escape(key)).append("\":").append(value);
        return builder;
    }

    /**
     * Always emits exactly nine objects; missing or null entries are written as empty slots with
     * count 0 and damage -1.
     */
    private static StringBuilder appendHotbarJson(StringBuilder builder, String key, List<HotbarItem> items) {
        builder.append('"').append(escape(key)).append("\":[");
        for (int i = 0; i < 9; i++) {
            if (i > 0) {
                builder.append(',');
            }
            HotbarItem item = items == null || i >= items.size() ? HotbarItem.empty() : items.get(i);
            builder.append('{');
            appendJson(builder, "empty", item == null || item.empty).append(',');
            appendJson(builder, "label", item == null ? "" : item.label).append(',');
            appendJson(builder, "id", item == null ? "" : item.id).append(',');
            appendJson(builder, "iconPath", item == null ? "" : item.iconPath).append(',');
            appendJson(builder, "iconMode", item == null ? "" : item.iconMode).append(',');
            appendJson(builder, "count", item == null ? 0 : item.count).append(',');
            appendJson(builder, "damage", item == null ? -1 : item.damage).append(',');
            appendJson(builder, "maxDamage", item == null ? -1 : item.maxDamage);
            builder.append('}');
        }
        return builder.append(']');
    }

    /**
     * Escapes backslash, quote, newline, carriage return and tab; other control characters below
     * 32 become spaces, and all other characters pass through unchanged, to be encoded as UTF-8 on
     * write.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\':
                    builder.append("\\\\");
                    break;
                case '"':
                    builder.append("\\\"");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (ch < 32) {
                        builder.append(' ');
                    } else {
                        builder.append(ch);
                    }
                    break;
            }
        }
        return builder.toString();
    }


    /**
     * Three faces of a block icon; side is required for drawing, while top and front fall back to
     * side when missing.
     */
    private static final class TextureSet {
        Texture top;
        Texture side;
        Texture front;
    }

    /**
     * Logs the Gui methods named render, a, b or c, or whose names contain render, hotbar or
     * extract, in the format built by appendMethod.
     */
    private static void logGuiMethodDiagnostics() {
        try {
            Class<?> gui = classAny("net.minecraft.client.gui.Gui");
            Method[] methods = gui.getDeclaredMethods();
            StringBuilder builder = new StringBuilder("Gui methods seen:");
            int count = 0;
            for (Method method : methods) {
                String name = method.getName();
                String lower = name.toLowerCase(Locale.ROOT);
                if (name.equals("render") || name.equals("a") || name.equals("b") || name.equals("c")
                        || lower.contains("render") || lower.contains("hotbar") || lower.contains("extract")) {
                    if (count++ > 0) {
                        builder.append(" |");
                    }
                    builder.append(' ');
                    appendMethod(builder, method);
                }
            }
            log(builder.toString());
        } catch (Throwable throwable) {
            log("Gui method diagnostic failed: " + throwable.getClass().getName() + ":" + throwable.getMessage());
        }
    }

    /**
     * Logs every declared method of each render-state class that loads; names that do not load are
     * skipped silently.
     */
    private static void logRenderStateDiagnostics() {
        String[] candidates = new String[]{
                "net.minecraft.client.renderer.state.gui.GuiRenderState",
                "net.minecraft.client.gui.render.state.GuiRenderState",
                "net.minecraft.client.renderer.state.gui.GuiItemRenderState",
                "net.minecraft.client.gui.render.state.GuiItemRenderState"
        };
        for (String className : candidates) {
            try {
                Class<?> type = Class.forName(className);
                StringBuilder builder = new StringBuilder("Render state methods ").append(className).append(':');
                Method[] methods = type.getDeclaredMethods();
                for (int i = 0; i < methods.length; i++) {
                    if (i > 0) {
                        builder.append(" |");
                    }
                    builder.append(' ');
                    appendMethod(builder, methods[i]);
                }
                log(builder.toString());
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Format: full return type, name, then comma-separated full parameter types in parentheses,
     * for example "void render(int,float)".
     */
    private static void appendMethod(StringBuilder builder, Method method) {
        builder.append(method.getReturnType().getName()).append(' ').append(method.getName()).append('(');
        Class<?>[] args = method.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(args[i].getName());
        }
        builder.append(')');
    }

    /**
     * Order: rendered icon, then a cached flat file, then texture bytes copied from the classpath
     * into that file; an empty id or any ":air" id yields an empty IconInfo.
     */
    private static IconInfo resolveIconForItem(String itemId) {
        String id = extractResourceLocation(itemId);
        if (id.length() == 0 || id.endsWith(":air")) {
            return IconInfo.empty();
        }
        try {
            // resolveMinecraftRenderedIcon returns null here, so control always continues to the
            // flat-file path.
            IconInfo trueIcon = resolveMinecraftRenderedIcon(id);
            if (trueIcon != null && trueIcon.path.length() > 0) {
                return trueIcon;
            }
            Path flatPath = resolveIconOutputPath(id, "flat_");
            // An existing non-empty file is reused, so each id's texture is copied at most once
            // per icon directory; example: "minecraft:iron_ingot" maps to
            // flat_minecraft_iron_ingot.png.
            if (Files.isRegularFile(flatPath) && Files.size(flatPath) > 0L) {
                return new IconInfo(flatPath.toString(), "flat_texture");
            }
            byte[] png = findItemTexturePng(id);
            if (png == null || png.length == 0) {
                return IconInfo.empty();
            }
            Path parent = flatPath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The PNG bytes are written unchanged from the classpath resource, with no decoding or
            // resizing.
            Files.write(flatPath, png, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            if (!loggedIconPath) {
                loggedIconPath = true;
                log("Item icon export active; first flat icon=" + id + " -> " + flatPath);
            }
            return new IconInfo(flatPath.toString(), "flat_texture");
        } catch (Throwable throwable) {
            if (!loggedIconFailure) {
                loggedIconFailure = true;
                log("Item icon export failed once for " + id + ": " + throwable.getClass().getName() + ": " + throwable.getMessage());
            }
            return IconInfo.empty();
        }
    }

    /**
     * Logs renderer probes once per process and returns null.
     */
    private static IconInfo resolveMinecraftRenderedIcon(String id) {
        logTrueRendererDiagnosticsOnce();
        return null;
    }

    private static IconInfo resolveModelAwareIcon(String id) {
        // No model-aware icon is produced here.
        return null;
    }

    /**
     * Exclusions are checked first, so "minecraft:stone_sword" is rejected by "sword" despite
     * containing "stone", and "minecraft:bedrock" is rejected by "bed"; "minecraft:oak_planks"
     * passes through "planks".
     */
    private static boolean shouldUseModelAwareIcon(String id) {
        String path = extractResourceLocation(id).toLowerCase(Locale.ROOT);
        if (path.length() == 0) {
            return false;
        }
        if (containsKeyAny(path, "door", "trapdoor", "lantern", "torch", "comparator", "repeater",
                "rail", "sign", "banner", "bed", "boat", "minecart", "bucket", "potion", "snowball",
                "seed", "egg", "arrow", "apple", "bread", "sword", "axe", "pickaxe", "shovel", "hoe",
                "bow", "crossbow")) {
            return false;
        }
        return containsKeyAny(path, "log", "stem", "hyphae", "wood", "planks", "stone", "cobble",
                "deepslate", "dirt", "grass_block", "podzol", "mycelium", "mud", "sand", "gravel", "clay",
                "snow_block", "ice", "wool", "concrete", "terracotta", "glass", "crafting_table",
                "furnace", "chest", "barrel", "bookshelf", "block", "slab", "stairs", "hopper");
    }

    /**
     * Plain substring test; true as soon as any needle occurs anywhere in the value.
     */
    private static boolean containsKeyAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws on a fixed 96x96 transparent canvas: stairs as two stacked shortened boxes, slabs as
     * one low flat box, anything else as a full cube; returns null when no side texture is found.
     */
    private static byte[] renderCompositeItemIcon(String id) throws IOException {
        String path = splitResourceLocation(id)[1];
        TextureSet textures = resolveTextureSetForItem(id);
        if (textures == null || textures.side == null) {
            return null;
        }
        int width = 96;
        int height = 96;
        int[] pixels = new int[width * height];
        if (path.contains("stairs")) {
            drawBox(pixels, width, textures, 14, 42, 82, 82, 0.50F);
            drawBox(pixels, width, textures, 14, 22, 82, 52, 0.45F);
        } else if (path.contains("slab")) {
            drawBox(pixels, width, textures, 14, 40, 82, 78, 0.52F);
        } else {
            drawBox(pixels, width, textures, 12, 14, 84, 82, 1.0F);
        }
        return encodePngRgba(pixels, width, height);
    }

    /**
     * Picks face textures by substring of the item path; example: "minecraft:oak_log" uses
     * block/oak_log_top and block/oak_log, and "minecraft:stone_stairs" tries block/stone_planks
     * before falling back to block/stone_stairs.
     */
    private static TextureSet resolveTextureSetForItem(String id) throws IOException {
        String[] parts = splitResourceLocation(id);
        String ns = parts[0];
        String path = parts[1];
        TextureSet set = new TextureSet();

        if (path.contains("crafting_table")) {
            set.top = decodeFirst(ns, "block/crafting_table_top");
            set.side = decodeFirst(ns, "block/crafting_table_side");
            set.front = decodeFirst(ns, "block/crafting_table_front", "block/crafting_table_side");
        } else if (path.endsWith("_log") || path.contains("_log") || path.endsWith("_stem") || path.contains("_stem")) {
            set.top = decodeFirst(ns, "block/" + path + "_top", "block/" + path + "_end", "block/" + path.replace("_wood", "_log") + "_top");
            set.side = decodeFirst(ns, "block/" + path, "block/" + path + "_side", "block/" + path.replace("_wood", "_log"));
            set.front = set.side;
        } else if (path.contains("planks") || path.contains("slab") || path.contains("stairs")) {
            // Slabs and stairs borrow the plank texture of the same prefix, and the same texture
            // is used on all three faces.
            String plank = path.replace("_slab", "_planks").replace("_stairs", "_planks");
            Texture t = decodeFirst(ns, "block/" + plank, "block/" + path);
            set.top = t;
            set.side = t;
            set.front = t;
        } else if (path.contains("grass_block")) {
            set.top = decodeFirst(ns, "block/grass_block_top");
            set.side = decodeFirst(ns, "block/grass_block_side", "block/dirt");
            set.front = set.side;
        } else if (path.contains("hopper")) {
            set.top = decodeFirst(ns, "block/hopper_top", "block/hopper_inside", "block/hopper_outside");
            set.side = decodeFirst(ns, "block/hopper_outside", "block/hopper_top");
            set.front = set.side;
        } else {
            // Generic blocks try the plain, _top and _side textures, then the item's flat texture
            // from findItemTexturePng.
            Texture t = decodeFirst(ns, "block/" + path, "block/" + path + "_top", "block/" + path + "_side");
            if (t == null) {
                t = decodePng(findItemTexturePng(id));
            }
            set.top = t;
            set.side = t;
            set.front = t;
        }

        // Missing top or front faces reuse side, so drawBox sees at most one null face.
        if (set.top == null) {
            set.top = set.side;
        }
        if (set.front == null) {
            set.front = set.side;
        }
        return set;
    }

    /**
     * Strips a leading "textures/" and a trailing ".png", reads
     * assets/<namespace>/textures/<path>.png, and returns the first candidate that decodes; null
     * when none do.
     */
    private static Texture decodeFirst(String namespace, String... candidatePaths) throws IOException {
        for (String candidate : candidatePaths) {
            if (candidate == null || candidate.length() == 0) {
                continue;
            }
            String clean = candidate.startsWith("textures/") ? candidate.substring("textures/".length()) : candidate;
            if (clean.endsWith(".png")) {
                clean = clean.substring(0, clean.length() - 4);
            }
            byte[] bytes = readClasspathBytes("assets/" + namespace + "/textures/" + clean + ".png");
            Texture texture = decodePng(bytes);
            if (texture != null) {
                return texture;
            }
        }
        return null;
    }

    /**
     * Decodes with ImageIO into row-major ARGB ints, so pixel (x, y) is at y * width + x;
     * undecodable or empty input gives null.
     */
    private static Texture decodePng(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                return null;
            }
            int w = image.getWidth();
            int h = image.getHeight();
            int[] argb = new int[w * h];
            image.getRGB(0, 0, w, h, argb, 0, w);
            return new Texture(w, h, argb);
        } catch (Throwable ignored) {
            return null;
        }
    }


    /**
     * Shares loggedGuiAtlasBlit with onGuiRendererProbe, so whichever hook fires first logs its
     * details and the other stays silent.
     */
    public static void onGuiItemAtlasBlit(Object itemState, Object slotView) {
        if (!loggedGuiAtlasBlit) {
            loggedGuiAtlasBlit = true;
            log("GuiRenderer.submitBlitFromItemAtlas hook fired; this is the real BakedModel item icon path");
            logObjectDetails("GuiItemRenderState runtime", itemState);
            try {
                Object tracking = invokeAny(itemState, "itemStackRenderState");
                logObjectDetails("TrackingItemStackRenderState runtime", tracking);
            } catch (Throwable trackingError) {
                log("TrackingItemStackRenderState read failed: " + trackingError.getClass().getName() + ": " + trackingError.getMessage());
            }
            logObjectDetails("GuiItemAtlas.SlotView runtime", slotView);
        }
    }

    /**
     * Logs only the non-null arguments, labelled arg0 to arg2 with the given phase.
     */
    public static void onGuiRendererProbe(String phase, Object first, Object second, Object third) {
        if (!loggedGuiAtlasBlit) {
            loggedGuiAtlasBlit = true;
            log("GuiRenderer item path hook fired at " + phase + "; preparing exact icon capture target");
            if (first != null) logObjectDetails(phase + " arg0", first);
            if (second != null) logObjectDetails(phase + " arg1", second);
            if (third != null) logObjectDetails(phase + " arg2", third);
        }
    }

    /**
     * Lists up to 24 instance fields across the hierarchy with short values, then up to 24
     * declared methods whose lowercased names contain any of the listed fragments; the "u" and "v"
     * fragments match most method names.
     */
    private static void logObjectDetails(String label, Object value) {
        if (value == null) {
            log(label + " = <null>");
            return;
        }
        Class<?> type = value.getClass();
        StringBuilder builder = new StringBuilder(label).append(" class=").append(type.getName()).append(" fields:");
        int count = 0;
        for (Class<?> current = type; current != null && count < 24; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (count >= 24) break;
                try {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    Object fieldValue = field.get(value);
                    if (count++ > 0) builder.append(" |");
                    builder.append(' ').append(field.getType().getName()).append(' ').append(field.getName()).append('=');
                    builder.append(safeShortValue(fieldValue));
                } catch (Throwable ignored) {
                }
            }
        }
        log(builder.toString());
        StringBuilder methods = new StringBuilder(label).append(" methods:");
        int methodCount = 0;
        for (Method method : type.getDeclaredMethods()) {
            String low = method.getName().toLowerCase(Locale.ROOT);
            if (low.contains("texture") || low.contains("slot") || low.contains("u") || low.contains("v")
                    || low.contains("width") || low.contains("height") || low.contains("item") || low.contains("state")
                    || low.contains("view") || low.contains("atlas") || low.equals("x") || low.equals("y")) {
                if (methodCount++ > 0) methods.append(" |");
                methods.append(' ');
                appendMethod(methods, method);
                if (methodCount >= 24) break;
            }
        }
        log(methods.toString());
    }

    /**
     * Numbers, booleans and character sequences are printed in full; other values print as
     * class{text}, with text cut at 96 characters plus "...".
     */
    private static String safeShortValue(Object value) {
        if (value == null) return "null";
        try {
            if (value instanceof Number || value instanceof Boolean || value instanceof CharSequence) return String.valueOf(value);
            String text = String.valueOf(value);
            if (text.length() > 96) text = text.substring(0, 96) + "...";
            return value.getClass().getName() + "{" + text + "}";
        } catch (Throwable ignored) {
            return value.getClass().getName();
        }
    }

    /**
     * Guarded so the probes run once per process, on the first icon resolution.
     */
    private static void logTrueRendererDiagnosticsOnce() {
        if (loggedTrueRendererDiagnostics) {
            return;
        }
        loggedTrueRendererDiagnostics = true;
        tryLogClassMethods("ItemRenderer", "net.minecraft.client.renderer.item.ItemRenderer", "net.minecraft.client.render.item.ItemRenderer", "net.minecraft.class_918");
        tryLogClassMethods("ItemStackRenderState", "net.minecraft.client.renderer.item.ItemStackRenderState", "net.minecraft.client.render.item.ItemStackRenderState");
        tryLogClassMethods("TrackingItemStackRenderState", "net.minecraft.client.renderer.item.TrackingItemStackRenderState", "net.minecraft.client.render.item.TrackingItemStackRenderState");
        tryLogClassMethods("GuiRenderer", "net.minecraft.client.gui.render.GuiRenderer", "net.minecraft.client.renderer.GuiRenderer");
        tryLogClassMethods("GuiItemAtlas", "net.minecraft.client.gui.render.GuiItemAtlas", "net.minecraft.client.renderer.gui.GuiItemAtlas");
        tryLogClassMethods("SubmitNodeCollector", "net.minecraft.client.renderer.SubmitNodeCollector", "com.mojang.blaze3d.vertex.SubmitNodeCollector");
        log("True rendered icon target for 26.2 appears to be GuiRenderer.prepareItemElements/GuiItemAtlas, not legacy ItemRenderer. Flat icons remain a safe fallback until that path is captured.");
    }

    /**
     * Uses the first name that loads, logging up to 16 of its methods whose names contain render,
     * submit, update, prepare, item, texture or blit; "class not found" is logged only when no
     * name loads.
     */
    private static void tryLogClassMethods(String label, String... names) {
        for (String name : names) {
            try {
                Class<?> type = Class.forName(name);
                Method[] methods = type.getDeclaredMethods();
                StringBuilder builder = new StringBuilder("True renderer probe ").append(label).append(" class=").append(type.getName()).append(" methods:");
                int count = 0;
                for (Method method : methods) {
                    String lower = method.getName().toLowerCase(Locale.ROOT);
                    if (lower.contains("render") || lower.contains("submit") || lower.contains("update") || lower.contains("prepare") || lower.contains("item") || lower.contains("texture") || lower.contains("blit")) {
                        if (count++ > 0) builder.append(" |");
                        builder.append(' ');
                        appendMethod(builder, method);
                        if (count >= 16) break;
                    }
                }
                log(builder.toString());
                return;
            } catch (Throwable ignored) {
            }
        }
        log("True renderer probe " + label + " class not found");
    }

    /**
     * Builds an isometric cube: example full box (12, 14, 84, 82, scale 1) gives cx 48, eyeY 34.4,
     * half 33.84 and dy 14.96, so the top diamond spans x 14.16 to 81.84 and the sides end at botY
     * 82. A smaller heightScale shortens only the two side faces.
     */
    private static void drawBox(int[] pixels, int size, TextureSet set, float left, float top, float right, float bottom,
                                float heightScale) {
        float cx = (left + right) * 0.5F;
        float eyeY = top + (bottom - top) * 0.30F;
        float half = (right - left) * 0.47F;
        float dy = (bottom - top) * 0.22F;
        float botY = eyeY + dy + (bottom - (eyeY + dy)) * heightScale;

        float[] topQuad = new float[]{cx, top, cx + half, eyeY, cx, eyeY + dy, cx - half, eyeY};
        float[] leftQuad = new float[]{cx - half, eyeY, cx, eyeY + dy, cx, botY, cx - half, botY - dy};
        float[] rightQuad = new float[]{cx, eyeY + dy, cx + half, eyeY, cx + half, botY - dy, cx, botY};
        // The top face is brightened, the left darkened most and the right slightly, giving a
        // lit-from-above look; outlines are then drawn in semi-transparent black over all three
        // faces.
        drawTexturedQuad(pixels, size, set.top == null ? set.side : set.top, topQuad, 1.13F);
        drawTexturedQuad(pixels, size, set.side, leftQuad, 0.68F);
        drawTexturedQuad(pixels, size, set.front == null ? set.side : set.front, rightQuad, 0.86F);
        outlineQuad(pixels, size, topQuad, 0x55000000);
        outlineQuad(pixels, size, leftQuad, 0x55000000);
        outlineQuad(pixels, size, rightQuad, 0x55000000);
    }

    // Maps each pixel back into the quad's (u, v) space and samples the texture there.
    private static void drawTexturedQuad(int[] pixels, int size, Texture texture, float[] q, float shade) {
        // A null texture draws nothing, leaving the face transparent.
        if (texture == null) {
            return;
        }
        // The loop bounds are the quad's bounding box clipped to the canvas.
        float minX = Math.max(0.0F, Math.min(Math.min(q[0], q[2]), Math.min(q[4], q[6])));
        float maxX = Math.min(size - 1, Math.max(Math.max(q[0], q[2]), Math.max(q[4], q[6])));
        float minY = Math.max(0.0F, Math.min(Math.min(q[1], q[3]), Math.min(q[5], q[7])));
        float maxY = Math.min(size - 1, Math.max(Math.max(q[1], q[3]), Math.max(q[5], q[7])));
        // Only corners 0, 1 and 3 set the mapping: u runs from corner 0 to corner 1 and v from
        // corner 0 to corner 3, so the filled area is the parallelogram they span, clipped by the
        // bounding box of all four corners.
        float x0 = q[0];
        float y0 = q[1];
        float ux = q[2] - q[0];
        float uy = q[3] - q[1];
        float vx = q[6] - q[0];
        float vy = q[7] - q[1];
        // Near-zero determinant means the two edge vectors are parallel, so there is no area to
        // fill.
        float denom = ux * vy - uy * vx;
        if (Math.abs(denom) < 0.0001F) {
            return;
        }
        for (int py = (int) minY; py <= (int) maxY; py++) {
            for (int px = (int) minX; px <= (int) maxX; px++) {
                float fx = px + 0.5F - x0;
                float fy = py + 0.5F - y0;
                // Solves pixelCenter - corner0 = u*uEdge + v*vEdge for u and v with Cramer's rule,
                // sampling at pixel centres.
                float u = (fx * vy - fy * vx) / denom;
                float v = (ux * fy - uy * fx) / denom;
                if (u < 0.0F || u > 1.0F || v < 0.0F || v > 1.0F) {
                    continue;
                }
                // Nearest-neighbour sampling, clamped so u or v equal to 1.0 still lands on the
                // last texel.
                int tx = Math.max(0, Math.min(texture.width - 1, (int) (u * texture.width)));
                int ty = Math.max(0, Math.min(texture.height - 1, (int) (v * texture.height)));
                int color = texture.pixels[ty * texture.width + tx];
                int alpha = (color >>> 24) & 0xff;
                // Fully transparent texels are skipped; the source alpha is kept and only the
                // colour is scaled by shade and clamped to 255.
                if (alpha == 0) {
                    continue;
                }
                int r = Math.min(255, Math.max(0, (int) (((color >>> 16) & 0xff) * shade)));
                int g = Math.min(255, Math.max(0, (int) (((color >>> 8) & 0xff) * shade)));
                int b = Math.min(255, Math.max(0, (int) ((color & 0xff) * shade)));
                int blended = (alpha << 24) | (r << 16) | (g << 8) | b;
                blendPixel(pixels, py * size + px, blended);
            }
        }
    }

    /**
     * Draws the four edges in corner order, closing back to corner 0.
     */
    private static void outlineQuad(int[] pixels, int size, float[] q, int color) {
        drawLine(pixels, size, q[0], q[1], q[2], q[3], color);
        drawLine(pixels, size, q[2], q[3], q[4], q[5], color);
        drawLine(pixels, size, q[4], q[5], q[6], q[7], color);
        drawLine(pixels, size, q[6], q[7], q[0], q[1], color);
    }

    /**
     * Steps once per pixel along the longer axis and rounds each point; example: (0,0) to (10,3)
     * takes 11 points. Off-canvas points are skipped.
     */
    private static void drawLine(int[] pixels, int size, float x0, float y0, float x1, float y1, int color) {
        int steps = (int) Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            float t = steps == 0 ? 0.0F : i / (float) steps;
            int x = Math.round(x0 + (x1 - x0) * t);
            int y = Math.round(y0 + (y1 - y0) * t);
            if (x < 0 || y < 0 || x >= size || y >= size) {
                continue;
            }
            blendPixel(pixels, y * size + x, color);
        }
    }

    /**
     * Source-over compositing on non-premultiplied ARGB: opaque sources overwrite, fully
     * transparent ones are ignored; example: black at alpha 85 over opaque white gives alpha 255
     * and channels 170.
     */
    private static void blendPixel(int[] pixels, int index, int src) {
        int sa = (src >>> 24) & 0xff;
        if (sa <= 0) {
            return;
        }
        if (sa >= 255) {
            pixels[index] = src;
            return;
        }
        int dst = pixels[index];
        int da = (dst >>> 24) & 0xff;
        int sr = (src >>> 16) & 0xff;
        int sg = (src >>> 8) & 0xff;
        int sb = src & 0xff;
        int dr = (dst >>> 16) & 0xff;
        int dg = (dst >>> 8) & 0xff;
        int db = dst & 0xff;
        int outA = sa + (da * (255 - sa) / 255);
        int outR = (sr * sa + dr * da * (255 - sa) / 255) / Math.max(1, outA);
        int outG = (sg * sa + dg * da * (255 - sa) / 255) / Math.max(1, outA);
        int outB = (sb * sa + db * da * (255 - sa) / 255) / Math.max(1, outA);
        pixels[index] = (outA << 24) | (outR << 16) | (outG << 8) | outB;
    }

    /**
     * Writes the PNG signature, an IHDR with 8-bit RGBA and no interlace, one IDAT of
     * zlib-compressed scanlines, then IEND; example: 96x96 gives 36960 raw bytes before
     * compression.
     */
    private static byte[] encodePngRgba(int[] argbPixels, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a});
        writePngChunk(out, "IHDR", concat(intBytes(width), intBytes(height), new byte[]{8, 6, 0, 0, 0}));
        byte[] raw = new byte[(width * 4 + 1) * height];
        int p = 0;
        for (int y = 0; y < height; y++) {
            // Each scanline begins with filter type 0, and pixels are reordered from ARGB to the
            // RGBA byte order PNG expects.
            raw[p++] = 0;
            for (int x = 0; x < width; x++) {
                int argb = argbPixels[y * width + x];
                raw[p++] = (byte) ((argb >>> 16) & 0xff);
                raw[p++] = (byte) ((argb >>> 8) & 0xff);
                raw[p++] = (byte) (argb & 0xff);
                raw[p++] = (byte) ((argb >>> 24) & 0xff);
            }
        }
        // Deflater's default output is zlib-wrapped, which is the format IDAT requires; end
        // releases its native memory.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(raw.length / 2);
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            int len = deflater.deflate(buffer);
            compressed.write(buffer, 0, len);
        }
        deflater.end();
        writePngChunk(out, "IDAT", compressed.toByteArray());
        writePngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b, byte[] c) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(a.length + b.length + c.length);
        out.write(a);
        out.write(b);
        out.write(c);
        return out.toByteArray();
    }

    /**
     * Big-endian four-byte form used for PNG lengths, dimensions and CRCs.
     */
    private static byte[] intBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Chunk layout: data length, type, data, then a CRC32 over type and data; the int cast keeps
     * the CRC's low 32 bits.
     */
    private static void writePngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(intBytes(data.length));
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(intBytes((int) crc.getValue()));
    }

    /**
     * Places icons beside the first resolved state file, or in the working directory if it has no
     * parent; colons and slashes become underscores, so "minecraft:iron_ingot" with "flat_" gives
     * droidbridge_dual_screen_icons/flat_minecraft_iron_ingot.png.
     */
    private static Path resolveIconOutputPath(String id, String prefix) {
        List<Path> statePaths = new DroidBridgeDualScreenMod().resolveStatePaths();
        Path base = statePaths == null || statePaths.isEmpty() || statePaths.get(0).getParent() == null
                ? Paths.get(System.getProperty("user.dir", "."))
                : statePaths.get(0).getParent();
        String safeId = id.replace(':', '_').replace('/', '_').replace('\\', '_');
        String safePrefix = prefix == null ? "" : prefix;
        return base.resolve(ICON_DIR_NAME).resolve(safePrefix + safeId + ".png").toAbsolutePath().normalize();
    }

    /**
     * Decoded image with row-major ARGB pixels; pixels.length equals width * height.
     */
    private static final class Texture {
        final int width;
        final int height;
        final int[] pixels;

        Texture(int width, int height, int[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }

    /**
     * Null path or mode becomes "", so JSON output never carries null; "flat_texture" is the only
     * mode set here.
     */
    private static final class IconInfo {
        final String path;
        final String mode;
        IconInfo(String path, String mode) {
            this.path = path == null ? "" : path;
            this.mode = mode == null ? "" : mode;
        }
        static IconInfo empty() {
            return new IconInfo("", "");
        }
    }

    /**
     * Tries direct texture paths in a fixed order, then texture references gathered from the item
     * model and its parents; example: "minecraft:stick" first tries
     * assets/minecraft/textures/item/stick.png.
     */
    private static byte[] findItemTexturePng(String itemId) {
        String[] parts = splitResourceLocation(itemId);
        String ns = parts[0];
        String item = parts[1];

        String[] direct = new String[]{
                "assets/" + ns + "/textures/item/" + item + ".png",
                "assets/" + ns + "/textures/block/" + item + ".png",
                "assets/" + ns + "/textures/block/" + item + "_front.png",
                "assets/" + ns + "/textures/block/" + item + "_top.png",
                "assets/" + ns + "/textures/block/" + item + "_side.png",
                "assets/" + ns + "/textures/entity/" + item + ".png"
        };
        for (String candidate : direct) {
            byte[] data = readClasspathBytes(candidate);
            if (data != null) {
                return data;
            }
        }

        ArrayList<String> refs = new ArrayList<String>();
        // References are collected child-first, so a texture named by the item model wins over one
        // inherited from a parent model.
        collectModelTextureRefs(ns, "item/" + item, refs, new HashSet<String>(), 0);
        for (String ref : refs) {
            byte[] data = readTextureReference(ns, ref);
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    /**
     * Splits at the first colon; example: "minecraft:oak_log" gives {"minecraft", "oak_log"},
     * while input with no usable id gives {"minecraft", "missing"}.
     */
    private static String[] splitResourceLocation(String id) {
        String clean = extractResourceLocation(id);
        int colon = clean.indexOf(':');
        if (colon <= 0 || colon + 1 >= clean.length()) {
            return new String[]{"minecraft", clean.length() == 0 ? "missing" : clean};
        }
        return new String[]{clean.substring(0, colon), clean.substring(colon + 1)};
    }

    private static byte[] readTextureReference(String defaultNamespace, String ref) {
        // References starting with '#' name another texture slot rather than a file, so they
        // resolve to nothing.
        if (ref == null || ref.length() == 0 || ref.charAt(0) == '#') {
            return null;
        }
        String namespace = defaultNamespace;
        String path = ref;
        int colon = ref.indexOf(':');
        if (colon > 0) {
            namespace = ref.substring(0, colon);
            path = ref.substring(colon + 1);
        }
        if (path.startsWith("textures/")) {
            path = path.substring("textures/".length());
        }
        if (path.endsWith(".png")) {
            path = path.substring(0, path.length() - 4);
        }
        String[] candidates;
        // Paths already under item/, block/, entity/ or gui/ are used as given; a bare name is
        // tried under item/ and then block/.
        if (path.startsWith("item/") || path.startsWith("block/") || path.startsWith("entity/") || path.startsWith("gui/")) {
            candidates = new String[]{"assets/" + namespace + "/textures/" + path + ".png"};
        } else {
            candidates = new String[]{
                    "assets/" + namespace + "/textures/item/" + path + ".png",
                    "assets/" + namespace + "/textures/block/" + path + ".png"
            };
        }
        for (String candidate : candidates) {
            byte[] data = readClasspathBytes(candidate);
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    private static void collectModelTextureRefs(String defaultNamespace, String modelRef, List<String> out,
                                                Set<String> visited, int depth) {
        // Depth is capped at 6 and each namespace:path is visited once, so parent cycles or long
        // chains cannot recurse forever.
        if (depth > 6 || modelRef == null || modelRef.length() == 0) {
            return;
        }
        String namespace = defaultNamespace == null || defaultNamespace.length() == 0 ? "minecraft" : defaultNamespace;
        String path = modelRef;
        int colon = modelRef.indexOf(':');
        if (colon > 0) {
            namespace = modelRef.substring(0, colon);
            path = modelRef.substring(colon + 1);
        }
        if (path.endsWith(".json")) {
            path = path.substring(0, path.length() - 5);
        }
        String visitKey = namespace + ":" + path;
        if (!visited.add(visitKey)) {
            return;
        }
        byte[] jsonBytes = readClasspathBytes("assets/" + namespace + "/models/" + path + ".json");
        if (jsonBytes == null) {
            return;
        }
        String json = new String(jsonBytes, StandardCharsets.UTF_8);
        // Keeps every string that looks like an item or block texture reference, including the
        // parent value itself; '#' references are skipped.
        for (String value : extractJsonStrings(json)) {
            if (value == null || value.length() == 0 || value.charAt(0) == '#') {
                continue;
            }
            if (value.contains(":item/") || value.contains(":block/") || value.startsWith("item/") || value.startsWith("block/")) {
                out.add(value);
            }
        }
        // Recurses into the parent model, using this model's namespace when the parent reference
        // has none.
        String parent = extractJsonNamedString(json, "parent");
        if (parent.length() > 0) {
            collectModelTextureRefs(namespace, parent, out, visited, depth + 1);
        }
    }

    /**
     * Not a full JSON parser: it finds the first quoted occurrence of the name, then returns the
     * first string after the next colon; "" when any step is missing.
     */
    private static String extractJsonNamedString(String json, String name) {
        String needle = "\"" + name + "\"";
        int idx = json.indexOf(needle);
        if (idx < 0) return "";
        int colon = json.indexOf(':', idx + needle.length());
        if (colon < 0) return "";
        int quote = json.indexOf('"', colon + 1);
        if (quote < 0) return "";
        return readJsonStringAt(json, quote);
    }

    /**
     * Collects the text following each quote the scan lands on, so results can include text
     * between literals as well as the literals themselves; callers keep only entries that look
     * like texture paths.
     */
    private static ArrayList<String> extractJsonStrings(String json) {
        ArrayList<String> values = new ArrayList<String>();
        int i = 0;
        while (i < json.length()) {
            char ch = json.charAt(i);
            if (ch == '"') {
                String value = readJsonStringAt(json, i);
                if (value.length() > 0) values.add(value);
                i += Math.max(1, value.length());
            }
            i++;
        }
        return values;
    }

    /**
     * Reads from just after the quote to the next unescaped quote; an escape keeps the following
     * character literally, and an unterminated string runs to the end of the input.
     */
    private static String readJsonStringAt(String json, int quote) {
        StringBuilder builder = new StringBuilder();
        for (int i = quote + 1; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (ch == '\\' && i + 1 < json.length()) {
                builder.append(json.charAt(++i));
                continue;
            }
            if (ch == '"') break;
            builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * Tries the thread's context class loader first, then this class's loader; returns null when
     * the resource is missing or cannot be read, and always closes the stream.
     */
    private static byte[] readClasspathBytes(String path) {
        InputStream stream = null;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                stream = loader.getResourceAsStream(path);
            }
            if (stream == null) {
                stream = DroidBridgeDualScreenMod.class.getClassLoader().getResourceAsStream(path);
            }
            if (stream == null) {
                return null;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * One hotbar slot as serialized by appendHotbarJson; null strings become "", so every field
     * writes as a JSON string or number.
     */
    public static final class HotbarItem {
        final String label;
        final String id;
        final String iconPath;
        final String iconMode;
        final int count;
        final int damage;
        final int maxDamage;
        final boolean empty;

        HotbarItem(String label, String id, String iconPath, String iconMode, int count, int damage, int maxDamage, boolean empty) {
            this.label = label == null ? "" : label;
            this.id = id == null ? "" : id;
            this.iconPath = iconPath == null ? "" : iconPath;
            this.iconMode = iconMode == null ? "" : iconMode;
            this.count = count;
            this.damage = damage;
            this.maxDamage = maxDamage;
            this.empty = empty;
        }

        /**
         * Empty slots carry count 0 and damage and maxDamage of -1, matching the fallback and
         * padding entries in the JSON.
         */
        static HotbarItem empty() {
            return new HotbarItem("", "", "", "", 0, -1, -1, true);
        }
    }
}
