/*
 * Copies block and item textures and a few HUD sprites from the game's classpath into a folder
 * beside a shared state JSON file. Client start writes the HUD sprites once on the calling thread,
 * then starts a daemon thread that polls the state file every 750 ms and collects every namespaced
 * "id" value in it. When the sorted set of ids differs from the last pass that finished without
 * error, each id gets up to four face images (all, side, top, front), chosen from name-based
 * candidate resource paths and written under two file names each. Shared state is the volatile log
 * flags and the last-exported id signature; writes skip files whose bytes already match.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;

/**
 * Exports the same JSON/model texture source files that Java Edition itself
 * would load for block and item models.
 */
public final class DroidBridgeModelTextureExporter implements ClientModInitializer {
    private static final String VERSION = "1.0.55-modelassets";
    /**
     * Matches a JSON "id" key with a string value anywhere in the text, at any nesting depth;
     * group 1 is the raw value up to the next double quote character.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("\\\"id\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"");
    /**
     * Guards startBackgroundExporter so at most one exporter thread is created for this loaded
     * class.
     */
    private static volatile boolean started;
    /**
     * These flags make each informational message print once per process.
     */
    private static volatile boolean loggedFirstTexture;
    private static volatile boolean loggedHud;
    private static volatile boolean loggedLoop;
    /**
     * Shared by every failure path, so only the first failure of any kind is logged and all later
     * ones are silent.
     */
    private static volatile boolean loggedFailure;

    @Override
    public void onInitializeClient() {
        // Runs synchronously before the thread starts, so HUD sprites are on disk before any model
        // texture pass.
        exportHudSprites();
        startBackgroundExporter();
    }

    private static void log(String message) {
        System.out.println("[DroidBridgeDualScreen] " + message);
    }

    /**
     * Synchronized together with the started flag, so repeated calls return without creating a
     * second thread.
     */
    private static synchronized void startBackgroundExporter() {
        if (started) return;
        started = true;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // A failed pass is caught below, so the loop keeps polling; only an interrupt
                // during the sleep ends the thread.
                while (true) {
                    try {
                        Path state = resolveStatePath();
                        // A missing state file just skips this pass until the next poll.
                        if (state != null && Files.isRegularFile(state)) {
                            exportTexturesForState(state);
                            if (!loggedLoop) {
                                loggedLoop = true;
                                log("JSON model texture exporter active " + VERSION);
                            }
                        }
                    } catch (Throwable t) {
                        logOnceFailure("JSON model texture exporter loop failed", t);
                    }
                    try { Thread.sleep(750L); }
                    catch (InterruptedException e) { return; }
                }
            }
        }, "DroidBridge JSON Model Texture Exporter");
        // Daemon, so this thread does not keep the JVM alive when the game exits.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A non-blank droidbridge.dualscreen.state property wins after trimming; otherwise the file is
     * looked up in the user.dir working directory.
     */
    private static Path resolveStatePath() {
        String configured = System.getProperty("droidbridge.dualscreen.state", "");
        if (configured != null && configured.trim().length() > 0) {
            return Paths.get(configured.trim()).toAbsolutePath().normalize();
        }
        String gameDir = System.getProperty("user.dir", ".");
        return Paths.get(gameDir, "droidbridge_dual_screen_state.json").toAbsolutePath().normalize();
    }

    private static Path resolveAssetBase() {
        Path state = resolveStatePath();
        // The asset folder is a sibling of the state file, e.g. state /g/state.json gives
        // /g/droidbridge_dual_screen_assets.
        Path parent = state != null && state.getParent() != null ? state.getParent() : Paths.get(System.getProperty("user.dir", "."));
        return parent.resolve("droidbridge_dual_screen_assets").toAbsolutePath().normalize();
    }

    private static void droidBridge$exportTexturesForStateOriginal(Path state) throws Exception {
        // Reads the state file again and rebuilds the id set independently of
        // exportTexturesForState.
        String json = new String(Files.readAllBytes(state), StandardCharsets.UTF_8);
        Matcher matcher = ID_PATTERN.matcher(json);
        Set<String> ids = new HashSet<String>();
        while (matcher.find()) {
            String id = unescapeJson(matcher.group(1)).trim().toLowerCase(Locale.ROOT);
            // Drops empty ids, ids without a namespace (no colon, or colon at index 0) and air,
            // e.g. " Minecraft:Oak_Log" becomes "minecraft:oak_log" and is kept, ":stone" is
            // dropped.
            if (id.length() <= 0 || id.indexOf(':') <= 0 || id.endsWith(":air")) continue;
            ids.add(id);
        }
        boolean exported = true;
        // Non-short-circuit &=, so every id is still attempted after one fails.
        for (String id : ids) exported &= exportModelTextures(id);
        // A failed id is not recorded as exported, so the next pass tries it again.
        if (!exported) throw new IOException("JSON model texture export failed for some ids");
    }

    private static String unescapeJson(String value) {
        return value.replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * Returns true even when no texture exists for the id; false comes only from an exception.
     */
    private static boolean exportModelTextures(String id) {
        try {
            String[] parts = splitId(id);
            // An id that splitId rejects counts as done, with nothing written.
            if (parts == null) return true;
            String namespace = parts[0];
            String name = parts[1];
            // For "minecraft:oak_log", fullName is "minecraft_oak_log" and shortName "oak_log";
            // ids from different namespaces with the same name share and overwrite the short file.
            String fullName = safe(namespace + "_" + name);
            String shortName = safe(name);
            Path assetDir = resolveAssetBase().resolve("model_textures");
            Files.createDirectories(assetDir);

            // Each face searches its own candidate list and takes the first resource that exists.
            byte[] all = firstResource(textureCandidates(namespace, name, "all"));
            byte[] side = firstResource(textureCandidates(namespace, name, "side"));
            byte[] top = firstResource(textureCandidates(namespace, name, "top"));
            byte[] front = firstResource(textureCandidates(namespace, name, "front"));

            // These fallbacks run in this order so a found side, then front, can stand in for all,
            // which then fills any empty side, top or front; e.g. only side found gives all four
            // faces the side image.
            if (all == null && side != null) all = side;
            if (all == null && front != null) all = front;
            if (side == null && all != null) side = all;
            if (top == null && all != null) top = all;
            if (front == null && all != null) front = all;

            // |= does not short-circuit, so all four pairs are written.
            boolean wrote = false;
            wrote |= writePair(assetDir, fullName, shortName, "all", all);
            wrote |= writePair(assetDir, fullName, shortName, "side", side);
            wrote |= writePair(assetDir, fullName, shortName, "top", top);
            wrote |= writePair(assetDir, fullName, shortName, "front", front);
            if (wrote && !loggedFirstTexture) {
                loggedFirstTexture = true;
                log("Exported JSON/model source textures for Android bottom HUD: " + id + " -> " + assetDir + " " + VERSION);
            }
            return true;
        } catch (Throwable t) {
            logOnceFailure("JSON model texture export failed for " + id, t);
            return false;
        }
    }

    private static String[] splitId(String id) {
        int colon = id.indexOf(':');
        // Splits at the first colon: "a:b" gives {"a","b"}; "a:" and ":b" give null; "a:b:c" gives
        // name "b:c", whose colon safe later turns into '_'.
        if (colon <= 0 || colon + 1 >= id.length()) return null;
        return new String[] { id.substring(0, colon), id.substring(colon + 1) };
    }

    private static String safe(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Keeps only lowercase letters, digits, '_', '-' and '.', so "a/B" becomes "a__".
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.';
            out.append(ok ? c : '_');
        }
        return out.toString();
    }

    private static boolean writePair(Path assetDir, String fullName, String shortName, String facePart, byte[] data) throws Exception {
        // Returns false for null or empty data, so a face with no image writes nothing and does
        // not set wrote.
        if (data == null || data.length <= 0) return false;
        writeIfChanged(assetDir.resolve(fullName + "_" + facePart + ".png"), data);
        writeIfChanged(assetDir.resolve(shortName + "_" + facePart + ".png"), data);
        return true;
    }

    private static void writeIfChanged(Path target, byte[] data) throws Exception {
        // Size is compared before reading the file, so a length mismatch skips the full read;
        // identical content leaves the file untouched.
        if (Files.isRegularFile(target) && Files.size(target) == data.length && Arrays.equals(Files.readAllBytes(target), data)) return;
        Files.createDirectories(target.getParent());
        Files.write(target, data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    /**
     * Builds an ordered, duplicate-free list of classpath texture paths; e.g. "oak_stairs" for
     * side yields block/oak_stairs, block/oak_planks, block/oak, item/oak_stairs, with
     * pluralize("oak") collapsing as a duplicate.
     */
    private static ArrayList<String> textureCandidates(String namespace, String name, String face) {
        ArrayList<String> candidates = new ArrayList<String>();
        String base = name;
        String stripped = stripKnownBlockSuffix(base);
        String woodPlanks = woodPlanksTexture(stripped);
        // The front face prefers the item texture and returns before the suffix rules below; a
        // door also tries its top and bottom block halves.
        if ("front".equals(face)) {
            addItem(candidates, namespace, base);
            addBlock(candidates, namespace, base);
            if (base.endsWith("_door")) {
                addBlock(candidates, namespace, base + "_top");
                addBlock(candidates, namespace, base + "_bottom");
            }
            return candidates;
        }
        if (base.endsWith("_log") || base.endsWith("_stem")) {
            // For logs and stems, only the top face tries the _top and _end textures before the
            // plain one.
            if ("top".equals(face)) {
                addBlock(candidates, namespace, base + "_top");
                addBlock(candidates, namespace, base + "_end");
            }
            addBlock(candidates, namespace, base);
            return candidates;
        }
        if (base.endsWith("_wood") || base.endsWith("_hyphae")) {
            // "oak_wood" maps to "oak_log" and "crimson_hyphae" to "crimson_stem"; lastIndexOf
            // finds at least the suffix's own underscore.
            String log = base.substring(0, base.lastIndexOf('_')) + (base.endsWith("_hyphae") ? "_stem" : "_log");
            addBlock(candidates, namespace, base);
            addBlock(candidates, namespace, log);
            return candidates;
        }
        if (base.endsWith("_stairs") || base.endsWith("_slab")) {
            addBlock(candidates, namespace, base);
            if (woodPlanks != null) addBlock(candidates, namespace, woodPlanks);
            addBlock(candidates, namespace, stripped);
            // E.g. "stone_brick_slab" strips to "stone_brick", which pluralize turns into
            // "stone_bricks".
            addBlock(candidates, namespace, pluralize(stripped));
            addItem(candidates, namespace, base);
            return candidates;
        }
        if (base.endsWith("_trapdoor")) {
            addBlock(candidates, namespace, base);
            addItem(candidates, namespace, base);
            return candidates;
        }
        // Default path: the face-specific texture first (not for "all"), then plain block, item,
        // planks and the stripped name.
        if ("top".equals(face) || "side".equals(face)) addBlock(candidates, namespace, base + "_" + face);
        addBlock(candidates, namespace, base);
        addItem(candidates, namespace, base);
        if (woodPlanks != null) addBlock(candidates, namespace, woodPlanks);
        addBlock(candidates, namespace, stripped);
        return candidates;
    }

    private static String stripKnownBlockSuffix(String base) {
        // Removes at most one suffix, the first in this list that matches.
        String[] suffixes = new String[] { "_stairs", "_slab", "_wall", "_fence", "_button", "_pressure_plate" };
        for (String suffix : suffixes) {
            if (base.endsWith(suffix)) return base.substring(0, base.length() - suffix.length());
        }
        return base;
    }

    private static String pluralize(String value) {
        if (value.endsWith("brick")) return value + "s";
        return value;
    }

    private static String woodPlanksTexture(String base) {
        // Exact match only, e.g. "dark_oak" gives "dark_oak_planks" while "dark_oak_log" gives
        // null.
        String[] woods = new String[] { "oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "bamboo", "crimson", "warped" };
        for (String wood : woods) {
            if (base.equals(wood)) return wood + "_planks";
        }
        return null;
    }

    private static void addBlock(ArrayList<String> candidates, String namespace, String path) { addResource(candidates, namespace, "block", path); }
    private static void addItem(ArrayList<String> candidates, String namespace, String path) { addResource(candidates, namespace, "item", path); }
    private static void addResource(ArrayList<String> candidates, String namespace, String kind, String path) {
        // Empty or null paths are skipped, and the contains check keeps the first position of any
        // repeated path.
        if (path == null || path.length() == 0) return;
        String p = "assets/" + namespace + "/textures/" + kind + "/" + path + ".png";
        if (!candidates.contains(p)) candidates.add(p);
    }

    private static byte[] firstResource(ArrayList<String> candidates) throws Exception {
        // Tries the context class loader first, then this class's loader for each candidate that
        // loader did not find.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = DroidBridgeModelTextureExporter.class.getClassLoader();
        for (String candidate : candidates) {
            InputStream in = loader.getResourceAsStream(candidate);
            if (in == null) in = DroidBridgeModelTextureExporter.class.getClassLoader().getResourceAsStream(candidate);
            if (in == null) continue;
            // Returns the first candidate found, so list order decides priority; errors while
            // closing are ignored.
            try { return readAllBytes(in); }
            finally { try { in.close(); } catch (Throwable ignored) {} }
        }
        return null;
    }

    /**
     * Each sprite tries two resource layouts in order; any exception stops the remaining sprites
     * and is logged once.
     */
    private static void exportHudSprites() {
        try {
            Path hudDir = resolveAssetBase().resolve("hud");
            Files.createDirectories(hudDir);
            int wrote = 0;
            wrote += exportFirst(hudDir.resolve("heart_full.png"), new String[] { "assets/minecraft/textures/gui/sprites/hud/heart/full.png", "assets/minecraft/textures/gui/sprites/hud/heart_full.png" });
            wrote += exportFirst(hudDir.resolve("heart_half.png"), new String[] { "assets/minecraft/textures/gui/sprites/hud/heart/half.png", "assets/minecraft/textures/gui/sprites/hud/heart_half.png" });
            wrote += exportFirst(hudDir.resolve("heart_container.png"), new String[] { "assets/minecraft/textures/gui/sprites/hud/heart/container.png", "assets/minecraft/textures/gui/sprites/hud/heart_container.png" });
            wrote += exportFirst(hudDir.resolve("food_full.png"), new String[] { "assets/minecraft/textures/gui/sprites/hud/food/full.png", "assets/minecraft/textures/gui/sprites/hud/food_full.png" });
            wrote += exportFirst(hudDir.resolve("food_half.png"), new String[] { "assets/minecraft/textures/gui/sprites/hud/food/half.png", "assets/minecraft/textures/gui/sprites/hud/food_half.png" });
            wrote += exportFirst(hudDir.resolve("food_empty.png"), new String[] { "assets/minecraft/textures/gui/sprites/hud/food/empty.png", "assets/minecraft/textures/gui/sprites/hud/food_empty.png" });
            if (wrote > 0 && !loggedHud) {
                loggedHud = true;
                log("Exported vanilla HUD sprites for Android bottom screen: " + wrote + " -> " + hudDir + " " + VERSION);
            }
        } catch (Throwable t) {
            logOnceFailure("Vanilla HUD sprite export failed", t);
        }
    }

    private static int exportFirst(Path target, String[] candidates) throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        for (String c : candidates) list.add(c);
        byte[] data = firstResource(list);
        // Returns 1 whenever a sprite exists, even if writeIfChanged left the file as it was, so
        // the logged count includes unchanged files.
        if (data == null || data.length <= 0) return 0;
        writeIfChanged(target, data);
        return 1;
    }

    private static byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static void logOnceFailure(String prefix, Throwable t) {
        if (loggedFailure) return;
        loggedFailure = true;
        log(prefix + ": " + t.getClass().getName() + ": " + t.getMessage());
    }

    /**
     * Set only after a pass finishes without exception, so a failed pass is repeated on the next
     * poll even if the ids stay the same.
     */
    private static volatile String droidBridge$lastExportItemIds = "";

    private static void exportTexturesForState(Path statePath) throws Exception {
        byte[] stateBytes = Files.readAllBytes(statePath);
        String json = new String(stateBytes, StandardCharsets.UTF_8);
        Matcher idMatcher = ID_PATTERN.matcher(json);
        // TreeSet sorts the ids, so the signature does not depend on their order in the file, e.g.
        // "[minecraft:dirt, minecraft:stone]".
        TreeSet<String> ids = new TreeSet<String>();
        while (idMatcher.find()) {
            String id = unescapeJson(idMatcher.group(1)).trim().toLowerCase(Locale.ROOT);
            if (id.length() <= 0 || id.indexOf(':') <= 0 || id.endsWith(":air")) continue;
            ids.add(id);
        }
        String signature = ids.toString();
        // An unchanged id set skips the whole export, so files removed from disk are not rewritten
        // until the ids change.
        if (signature.equals(droidBridge$lastExportItemIds)) return;
        droidBridge$exportTexturesForStateOriginal(statePath);
        droidBridge$lastExportItemIds = signature;
    }
}
