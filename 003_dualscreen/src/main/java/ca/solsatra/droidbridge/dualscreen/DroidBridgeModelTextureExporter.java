/*
 * Copies block, item and HUD texture PNGs from the classpath to disk as icon fallbacks for the
 * Android screen. At client init it copies six heart and food HUD sprites on the calling thread,
 * then starts one daemon thread that re-reads the dual-screen state JSON every 750 ms. That thread
 * extracts every "id" string with a regex, and for each namespaced non-air ID resolves up to four
 * faces (all, side, top, front) from ordered candidate resource paths. Missing faces borrow from
 * each other, and each face is written under two names in model_textures beside the state file.
 * Unchanged files are not rewritten, and a single shared flag limits failure logging to the first
 * error.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client-side source-texture exporter for Android icon fallbacks.
 *
 * Periodically reads the item IDs from the dual-screen state file and copies the
 * matching block/item source texture PNGs from the classpath into the dual-screen
 * asset directory. Vanilla HUD sprites are exported once at startup.
 */
public final class DroidBridgeModelTextureExporter implements ClientModInitializer {
    private static final String VERSION = "1.0.55-modelassets";
    /**
     * Matches "id" : "value" pairs at any nesting depth and captures everything up to the next
     * double quote.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("\\\"id\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"");

    /**
     * Keeps a second call from starting another exporter thread; the method is also synchronized
     * for the check-then-set.
     */
    private static volatile boolean started = false;
    private static volatile boolean loggedFirstTexture = false;
    private static volatile boolean loggedHud = false;
    private static volatile boolean loggedLoop = false;
    private static volatile boolean loggedFailure = false;

    /**
     * HUD sprites are exported synchronously before the background loop begins.
     */
    public void onInitializeClient() {
        exportHudSprites();
        startBackgroundExporter();
    }

    private static void log(String message) {
        System.out.println("[DroidBridgeDualScreen] " + message);
    }

    private static synchronized void startBackgroundExporter() {
        if (started) return;
        started = true;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Path state = resolveStatePath();
                        // A missing state file is not an error; the loop simply tries again after
                        // the next sleep.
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
                    // Interrupting the sleep is the only way the loop ends.
                    try { Thread.sleep(750L); } catch (InterruptedException e) { return; }
                }
            }
        }, "DroidBridge JSON Model Texture Exporter");
        thread.setDaemon(true);
        thread.start();
    }

    private static Path resolveStatePath() {
        String override = System.getProperty("droidbridge.dualscreen.state", "");
        // A non-blank override wins; otherwise the file is droidbridge_dual_screen_state.json in
        // the working directory.
        if (override != null && override.trim().length() > 0) return Paths.get(override.trim()).toAbsolutePath().normalize();
        return Paths.get(System.getProperty("user.dir", "."), "droidbridge_dual_screen_state.json").toAbsolutePath().normalize();
    }

    private static Path resolveAssetBase() {
        Path state = resolveStatePath();
        // The asset directory sits beside the state file, e.g. /game/state.json gives
        // /game/droidbridge_dual_screen_assets.
        Path dir = state != null && state.getParent() != null ? state.getParent() : Paths.get(System.getProperty("user.dir", "."));
        return dir.resolve("droidbridge_dual_screen_assets").toAbsolutePath().normalize();
    }

    private static void exportTexturesForState(Path state) throws Exception {
        byte[] bytes = Files.readAllBytes(state);
        String json = new String(bytes, StandardCharsets.UTF_8);
        Matcher matcher = ID_PATTERN.matcher(json);
        // The HashSet collapses an ID that appears in several slots into one export per pass.
        Set<String> itemIds = new HashSet<String>();
        while (matcher.find()) {
            String id = unescapeJson(matcher.group(1)).trim().toLowerCase(Locale.ROOT);
            // For example "Minecraft:Stone" becomes "minecraft:stone" and is kept, while "stone"
            // (no namespace) and "minecraft:air" are dropped.
            if (id.length() > 0 && id.indexOf(':') > 0 && !id.endsWith(":air")) itemIds.add(id);
        }
        for (String itemId : itemIds) exportModelTextures(itemId);
    }

    private static String unescapeJson(String value) {
        return value.replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static void exportModelTextures(String itemId) {
        try {
            String[] parts = splitId(itemId);
            if (parts == null) return;
            String namespace = parts[0];
            String path = parts[1];
            // For "minecraft:oak_log" these become "minecraft_oak_log" and "oak_log"; characters
            // outside a-z, 0-9, '_', '-' and '.' turn into '_', so "mod:foo/bar" gives "foo_bar".
            String flatKey = safe(namespace + "_" + path);
            String shortSafe = safe(path);
            Path outDir = resolveAssetBase().resolve("model_textures");
            Files.createDirectories(outDir);

            // Each lookup yields the bytes of the first candidate found on the classpath, or null.
            byte[] all = firstResource(textureCandidates(namespace, path, "all"));
            byte[] side = firstResource(textureCandidates(namespace, path, "side"));
            byte[] top = firstResource(textureCandidates(namespace, path, "top"));
            byte[] front = firstResource(textureCandidates(namespace, path, "front"));

            // "all" falls back to side and then front; the other faces then fall back to "all", so
            // a block with only a side texture gets that image for every face.
            if (all == null && side != null) all = side;
            if (all == null && front != null) all = front;
            if (side == null && all != null) side = all;
            if (top == null && all != null) top = all;
            if (front == null && all != null) front = all;

            boolean wrote = false;
            // The non-short-circuit |= makes every face get written even after one has already
            // succeeded.
            wrote |= writePair(outDir, flatKey, shortSafe, "all", all);
            wrote |= writePair(outDir, flatKey, shortSafe, "side", side);
            wrote |= writePair(outDir, flatKey, shortSafe, "top", top);
            wrote |= writePair(outDir, flatKey, shortSafe, "front", front);
            if (wrote && !loggedFirstTexture) {
                loggedFirstTexture = true;
                log("Exported JSON/model source textures for Android bottom HUD: " + itemId + " -> " + outDir + " " + VERSION);
            }
        } catch (Throwable t) {
            // Catching per item lets one bad ID fail without stopping the others in the pass.
            logOnceFailure("JSON model texture export failed for " + itemId, t);
        }
    }

    private static String[] splitId(String itemId) {
        int where = itemId.indexOf(':');
        // Returns null when the colon is missing, first or last, e.g. "minecraft:" or ":stone".
        if (where <= 0 || where + 1 >= itemId.length()) return null;
        return new String[] { itemId.substring(0, where), itemId.substring(where + 1) };
    }

    private static String safe(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.';
            out.append(ok ? c : '_');
        }
        return out.toString();
    }

    private static boolean writePair(Path outDir, String flatKey, String shortSafe, String face, byte[] bytes) throws Exception {
        // A null face writes nothing and reports false.
        if (bytes == null || bytes.length <= 0) return false;
        Path flat = outDir.resolve(flatKey + "_" + face + ".png");
        Path shortPath = outDir.resolve(shortSafe + "_" + face + ".png");
        writeIfChanged(flat, bytes);
        writeIfChanged(shortPath, bytes);
        return true;
    }

    private static void writeIfChanged(Path path, byte[] bytes) throws Exception {
        // The size check avoids reading files whose length already differs; identical files are
        // left untouched.
        if (Files.isRegularFile(path) && Files.size(path) == bytes.length && Arrays.equals(Files.readAllBytes(path), bytes)) return;
        Files.createDirectories(path.getParent());
        Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    /**
     * Builds an ordered, de-duplicated list of resource paths, of which firstResource takes the
     * first one present. For "oak_stairs" with face side it gives block/oak_stairs,
     * block/oak_planks, block/oak and item/oak_stairs. For "stone_brick_stairs" it also tries
     * block/stone_bricks.
     */
    private static ArrayList<String> textureCandidates(String namespace, String path, String face) {
        ArrayList<String> out = new ArrayList<String>();
        String base = path;
        String stripped = stripKnownBlockSuffix(base);
        String woodPlanks = woodPlanksTexture(stripped);
        // The front face tries the item texture first and skips the log and wood rules; doors also
        // try their _top and _bottom halves.
        if ("front".equals(face)) {
            addItem(out, namespace, base);
            addBlock(out, namespace, base);
            if (base.endsWith("_door")) {
                addBlock(out, namespace, base + "_top");
                addBlock(out, namespace, base + "_bottom");
            }
            return out;
        }
        // For logs and stems, only the top face tries _top and then _end before the plain texture.
        if (base.endsWith("_log") || base.endsWith("_stem")) {
            if ("top".equals(face)) {
                addBlock(out, namespace, base + "_top");
                addBlock(out, namespace, base + "_end");
            }
            addBlock(out, namespace, base);
            return out;
        }
        // "birch_wood" tries block/birch_wood and then block/birch_log; "crimson_hyphae" falls
        // back to block/crimson_stem.
        if (base.endsWith("_wood") || base.endsWith("_hyphae")) {
            int marker = base.lastIndexOf('_');
            String prefix = base.substring(0, marker);
            String sideTex = prefix + (base.endsWith("_hyphae") ? "_stem" : "_log");
            addBlock(out, namespace, base);
            addBlock(out, namespace, sideTex);
            return out;
        }
        if (base.endsWith("_stairs") || base.endsWith("_slab")) {
            addBlock(out, namespace, base);
            if (woodPlanks != null) addBlock(out, namespace, woodPlanks);
            addBlock(out, namespace, stripped);
            addBlock(out, namespace, pluralize(stripped));
            addItem(out, namespace, base);
            return out;
        }
        if (base.endsWith("_trapdoor")) {
            addBlock(out, namespace, base);
            addItem(out, namespace, base);
            return out;
        }
        // In the generic case, top and side try a suffixed texture first, e.g. "furnace" side
        // gives block/furnace_side, block/furnace, item/furnace; the all face has no suffixed
        // name.
        if ("top".equals(face) || "side".equals(face)) addBlock(out, namespace, base + "_" + face);
        addBlock(out, namespace, base);
        addItem(out, namespace, base);
        if (woodPlanks != null) addBlock(out, namespace, woodPlanks);
        addBlock(out, namespace, stripped);
        return out;
    }

    private static String stripKnownBlockSuffix(String value) {
        // Only the first matching suffix is removed, so "oak_pressure_plate" gives "oak".
        String[] suffixes = new String[] { "_stairs", "_slab", "_wall", "_fence", "_button", "_pressure_plate" };
        for (String suffix : suffixes) {
            if (value.endsWith(suffix)) return value.substring(0, value.length() - suffix.length());
        }
        return value;
    }

    private static String pluralize(String value) {
        // Turns "nether_brick" into "nether_bricks" and leaves other values as they are.
        if (value.endsWith("brick")) return value + "s";
        return value;
    }

    /**
     * Only an exact listed name maps to planks: "oak" gives "oak_planks", while "stripped_oak"
     * gives null.
     */
    private static String woodPlanksTexture(String wood) {
        String[] knownWoods = new String[] { "oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "bamboo", "crimson", "warped" };
        for (String known : knownWoods) {
            if (wood.equals(known)) return known + "_planks";
        }
        return null;
    }

    private static void addBlock(ArrayList<String> out, String namespace, String path) {
        addResource(out, namespace, "block", path);
    }

    private static void addItem(ArrayList<String> out, String namespace, String path) {
        addResource(out, namespace, "item", path);
    }

    private static void addResource(ArrayList<String> out, String namespace, String kind, String path) {
        if (path == null || path.length() == 0) return;
        // A duplicate path is skipped, so each candidate keeps its first position in the order.
        String full = "assets/" + namespace + "/textures/" + kind + "/" + path + ".png";
        if (!out.contains(full)) out.add(full);
    }

    private static byte[] firstResource(ArrayList<String> candidates) throws Exception {
        // The context loader is tried first; for each candidate it misses, the class's own loader
        // is tried before moving on. Returns null if nothing matches.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = DroidBridgeModelTextureExporter.class.getClassLoader();
        for (String candidate : candidates) {
            InputStream input = loader.getResourceAsStream(candidate);
            if (input == null) input = DroidBridgeModelTextureExporter.class.getClassLoader().getResourceAsStream(candidate);
            if (input == null) continue;
            try { return readAllBytes(input); } finally { try { input.close(); } catch (Throwable ignored) {} }
        }
        return null;
    }


    /**
     * Each sprite tries a nested-directory path and then a flat file name, and the first one found
     * is copied into hud/.
     */
    private static void exportHudSprites() {
        try {
            Path outDir = resolveAssetBase().resolve("hud");
            Files.createDirectories(outDir);
            int wrote = 0;
            wrote += exportFirst(outDir.resolve("heart_full.png"), new String[] {
                    "assets/minecraft/textures/gui/sprites/hud/heart/full.png",
                    "assets/minecraft/textures/gui/sprites/hud/heart_full.png"
            });
            wrote += exportFirst(outDir.resolve("heart_half.png"), new String[] {
                    "assets/minecraft/textures/gui/sprites/hud/heart/half.png",
                    "assets/minecraft/textures/gui/sprites/hud/heart_half.png"
            });
            wrote += exportFirst(outDir.resolve("heart_container.png"), new String[] {
                    "assets/minecraft/textures/gui/sprites/hud/heart/container.png",
                    "assets/minecraft/textures/gui/sprites/hud/heart_container.png"
            });
            wrote += exportFirst(outDir.resolve("food_full.png"), new String[] {
                    "assets/minecraft/textures/gui/sprites/hud/food/full.png",
                    "assets/minecraft/textures/gui/sprites/hud/food_full.png"
            });
            wrote += exportFirst(outDir.resolve("food_half.png"), new String[] {
                    "assets/minecraft/textures/gui/sprites/hud/food/half.png",
                    "assets/minecraft/textures/gui/sprites/hud/food_half.png"
            });
            wrote += exportFirst(outDir.resolve("food_empty.png"), new String[] {
                    "assets/minecraft/textures/gui/sprites/hud/food/empty.png",
                    "assets/minecraft/textures/gui/sprites/hud/food_empty.png"
            });
            // Nothing is logged when no sprite was found.
            if (wrote > 0 && !loggedHud) {
                loggedHud = true;
                log("Exported vanilla HUD sprites for Android bottom screen: " + wrote + " -> " + outDir + " " + VERSION);
            }
        } catch (Throwable t) {
            logOnceFailure("Vanilla HUD sprite export failed", t);
        }
    }

    /**
     * Returns 1 whenever the sprite was found, even if writeIfChanged left an identical file
     * alone.
     */
    private static int exportFirst(Path outPath, String[] candidates) throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        for (String c : candidates) list.add(c);
        byte[] bytes = firstResource(list);
        if (bytes == null || bytes.length == 0) return 0;
        writeIfChanged(outPath, bytes);
        return 1;
    }

    private static byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        return output.toByteArray();
    }

    /**
     * The flag is shared by every caller, so after the first failure anywhere in the class, later
     * failures are silent.
     */
    private static void logOnceFailure(String prefix, Throwable error) {
        if (loggedFailure) return;
        loggedFailure = true;
        log(prefix + ": " + error.getClass().getName() + ": " + error.getMessage());
    }
}
