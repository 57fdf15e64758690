/*
 * Copies item and block model data and textures from the classpath into a folder beside a state
 * JSON file, for a second screen to draw. On client start it writes the HUD sprite PNGs once, then
 * starts a daemon thread that rereads the state file every half second and collects each
 * namespaced "id" value with a regex. When the sorted id set changes, it exports each id. For each
 * id it resolves the item model, else the block model, else a bare texture. It follows parent
 * links with a small lenient JSON parser and writes a flattened descriptor plus every referenced
 * texture under model_jsons and textures. Static volatile flags keep the thread single and limit
 * the export, HUD and failure messages to one print each.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;

/**
 * Fabric calls onInitializeClient when the client starts; every other member is static, so all
 * shared state lives in the static fields.
 */
public final class DroidBridgeJsonModelExporter implements ClientModInitializer {
    private static final String VERSION = "1.0.57-jsonmodels";
    /**
     * Finds "id" : "value" pairs anywhere in the text, with any whitespace around the colon, and
     * captures the characters up to the next double quote; for example "id": "minecraft:stone"
     * captures minecraft:stone.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("\\\"id\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"");
    /**
     * Read and set only inside the synchronized startBackgroundExporter, so at most one exporter
     * thread is created.
     */
    private static volatile boolean started;
    /**
     * Set after the first successful model export; it is never reset, so later exports log
     * nothing.
     */
    private static volatile boolean loggedExport;
    private static volatile boolean loggedHud;
    /**
     * One flag covers every failure context: after the first failure is printed, all later
     * failures stay silent.
     */
    private static volatile boolean loggedFailure;

    @Override
    public void onInitializeClient() {
        // HUD sprites are written on the calling thread before the loop starts, so they exist
        // before any model export.
        log("JSON model pipeline exporter active " + VERSION);
        exportHudSprites();
        startBackgroundExporter();
    }

    private static void log(String message) {
        System.out.println("[DroidBridgeDualScreen] " + message);
    }

    /**
     * The started check and its assignment are under the class lock, so two calls cannot both
     * create a thread.
     */
    private static synchronized void startBackgroundExporter() {
        if (started) {
            return;
        }
        started = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs until the thread is interrupted; each pass resolves the path again, so a
                // changed system property takes effect on the next pass.
                while (true) {
                    try {
                        Path statePath = resolveStatePath();
                        // A missing state file only skips this pass; polling goes on until the
                        // file appears.
                        if (Files.isRegularFile(statePath)) {
                            exportModelsForState(statePath);
                        }
                    } catch (Throwable throwable) {
                        logOnceFailure("JSON model pipeline export loop failed", throwable);
                    }
                    try {
                        // Polls every 500 ms; the fingerprint check in exportModelsForState keeps
                        // unchanged passes from rewriting files.
                        Thread.sleep(500L);
                    } catch (InterruptedException ignored) {
                        // An interrupt during the sleep ends the thread for good, and the started
                        // flag stays true, so no new thread is made.
                        return;
                    }
                }
            }
        }, "DroidBridge JSON Model Pipeline Exporter");
        // A daemon thread does not keep the JVM running at exit.
        thread.setDaemon(true);
        thread.start();
    }

    private static Path resolveStatePath() {
        // The property is trimmed, and a blank value falls back to the default below.
        String configured = System.getProperty("droidbridge.dualscreen.state", "");
        if (configured != null && configured.trim().length() > 0) {
            return Paths.get(configured.trim()).toAbsolutePath().normalize();
        }
        // The default is a fixed file name in the working directory.
        return Paths.get(System.getProperty("user.dir", "."), "droidbridge_dual_screen_state.json").toAbsolutePath().normalize();
    }

    /**
     * The asset folder is a sibling of the state file: a state at
     * /game/droidbridge_dual_screen_state.json gives /game/droidbridge_dual_screen_assets.
     */
    private static Path resolveAssetBase() {
        Path state = resolveStatePath();
        Path parent = state == null ? null : state.getParent();
        // getParent returns null only for a root path; then the working directory is used.
        if (parent == null) {
            parent = Paths.get(System.getProperty("user.dir", "."));
        }
        return parent.resolve("droidbridge_dual_screen_assets").toAbsolutePath().normalize();
    }

    /**
     * Acts as a change gate: the whole export runs only when the set of ids differs from the last
     * completed one.
     */
    private static void exportModelsForState(Path statePath) throws Exception {
        byte[] raw = Files.readAllBytes(statePath);
        String json = new String(raw, StandardCharsets.UTF_8);
        Matcher matcher = ID_PATTERN.matcher(json);
        Set<String> ids = new TreeSet<String>();
        while (matcher.find()) {
            String id = unescapeJson(matcher.group(1)).trim().toLowerCase(Locale.ROOT);
            // Keeps ids that have a colon after at least one character and are not air: "stone"
            // and ":stone" are dropped, and so is "minecraft:air".
            if (id.length() > 0 && id.indexOf(':') > 0 && !id.endsWith(":air")) {
                ids.add(id);
            }
        }
        // TreeSet keeps ids sorted, so the text is the same whatever order the ids appear in the
        // file, e.g. "[minecraft:dirt, minecraft:stone]".
        String fingerprint = ids.toString();
        if (fingerprint.equals(lastExportItemIds)) {
            return;
        }
        exportModelsForStateOriginal(statePath);
        // Stored only after the export returns normally; if reading or parsing throws, the next
        // pass retries the same set.
        lastExportItemIds = fingerprint;
    }

    /**
     * Reads the file again and exports every id in the filtered set; HashSet iteration gives no
     * fixed export order.
     */
    private static void exportModelsForStateOriginal(Path statePath) throws Exception {
        byte[] raw = Files.readAllBytes(statePath);
        String json = new String(raw, StandardCharsets.UTF_8);
        Matcher matcher = ID_PATTERN.matcher(json);
        Set<String> ids = new HashSet<String>();
        while (matcher.find()) {
            String id = unescapeJson(matcher.group(1)).trim().toLowerCase(Locale.ROOT);
            if (id.length() > 0 && id.indexOf(':') > 0 && !id.endsWith(":air")) {
                ids.add(id);
            }
        }
        for (String id : ids) {
            exportModelForId(id);
        }
    }

    private static String unescapeJson(String value) {
        // Handles only the escapes \/, \" and \\, in that order; any other escape stays as
        // written.
        return value.replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * Runs the whole pipeline for one id: it resolves a model, copies its textures, then writes
     * the descriptor under two names. Every error is caught here, so one bad id does not stop the
     * others.
     */
    private static void exportModelForId(String registryId) {
        try {
            // parse returns null for a value with no namespace or an empty path, and such ids are
            // skipped.
            ResourceId id = ResourceId.parse(registryId);
            if (id == null) {
                return;
            }
            ResolvedModel model = resolveBestModel(id);
            if (model == null) {
                return;
            }

            Path assetBase = resolveAssetBase();
            Path modelDir = assetBase.resolve("model_jsons");
            Path textureDir = assetBase.resolve("textures");
            Files.createDirectories(modelDir);
            Files.createDirectories(textureDir);

            Map<String, String> resolvedTextures = new LinkedHashMap<String, String>();
            // Each raw texture value is resolved against the merged map; values still starting
            // with "#" have no colon and are dropped, e.g. "#missing" when no such key exists.
            for (Map.Entry<String, String> entry : model.textures.entrySet()) {
                String resolved = resolveTextureRef(entry.getValue(), model.textures, 0);
                if (resolved != null && resolved.indexOf(':') > 0) {
                    resolvedTextures.put(entry.getKey(), resolved);
                    exportTexture(resolved, textureDir);
                }
            }
            // The textures named directly after the id are copied too, whether or not the model
            // uses them; absent ones are skipped quietly.
            exportDirectTexture(id.namespace + ":block/" + id.path, textureDir);
            exportDirectTexture(id.namespace + ":item/" + id.path, textureDir);

            String json = buildDescriptor(registryId, model, resolvedTextures);
            // minecraft:oak_log gives minecraft_oak_log.json and oak_log.json, so ids with the
            // same path in different namespaces share the plain file.
            String sanitized = safe(id.namespace + "_" + id.path) + ".json";
            String plain = safe(id.path) + ".json";
            writeIfChanged(modelDir.resolve(sanitized), json.getBytes(StandardCharsets.UTF_8));
            writeIfChanged(modelDir.resolve(plain), json.getBytes(StandardCharsets.UTF_8));
            if (!loggedExport) {
                loggedExport = true;
                log("Exported recursive JSON model pipeline for Android bottom HUD: " + registryId + " -> " + modelDir + " " + VERSION);
            }
        } catch (Throwable throwable) {
            // Only the first failure of the whole process is printed, through logOnceFailure.
            logOnceFailure("JSON model export failed for " + registryId, throwable);
        }
    }

    /**
     * Tries the item model, then the block model, then a texture-only fallback. Each attempt
     * starts with a fresh visited set, so the block lookup is not blocked by names the item chain
     * has seen.
     */
    private static ResolvedModel resolveBestModel(ResourceId id) throws Exception {
        ResolvedModel item = resolveModel(new ResourceId(id.namespace, "item/" + id.path), new HashSet<String>());
        if (item != null) {
            return item;
        }
        ResolvedModel block = resolveModel(new ResourceId(id.namespace, "block/" + id.path), new HashSet<String>());
        if (block != null) {
            return block;
        }
        // No item or block model JSON found: build a model from a bare texture.
        String itemTexture = id.namespace + ":item/" + id.path;
        String blockTexture = id.namespace + ":block/" + id.path;
        ResolvedModel fallback = new ResolvedModel();
        // Source names the item path even when the block texture is the one found.
        fallback.source = id.namespace + ":item/" + id.path;
        if (resourceBytes(textureResourcePath(itemTexture)) != null) {
            // The parent is stored as text only; the generated item model itself is not loaded.
            fallback.parent = "minecraft:item/generated";
            fallback.textures.put("layer0", itemTexture);
            return fallback;
        }
        if (resourceBytes(textureResourcePath(blockTexture)) != null) {
            fallback.parent = "minecraft:block/cube_all";
            fallback.textures.put("all", blockTexture);
            // The cube faces use "#all", which buildDescriptor later maps to the block texture.
            fallback.elements.add(cubeElement("#all"));
            return fallback;
        }
        return null;
    }

    /**
     * Loads one model JSON and merges it over its resolved parent chain. It returns null when the
     * name was already visited, the resource is missing, or the top-level JSON is not an object.
     */
    private static ResolvedModel resolveModel(ResourceId id, Set<String> visited) throws Exception {
        String key = id.toString();
        // Guards against parent cycles: with a -> b -> a the second visit to a returns null, so b
        // resolves as if it had no parent.
        if (!visited.add(key)) {
            return null;
        }
        byte[] raw = resourceBytes(modelResourcePath(id));
        if (raw == null) {
            return null;
        }
        Object parsedValue = new JsonParser(new String(raw, StandardCharsets.UTF_8)).parseValue();
        if (!(parsedValue instanceof Map<?, ?>)) {
            return null;
        }
        Map<?, ?> parsed = (Map<?, ?>) parsedValue;
        ResolvedModel resolved = new ResolvedModel();
        resolved.source = key;

        Object parentValue = parsed.get("parent");
        if (parentValue instanceof String) {
            resolved.parent = (String) parentValue;
            // A parent without a colon takes the child's namespace, so "block/cube" in namespace
            // foo becomes foo:block/cube.
            ResourceId parentId = ResourceId.parseModel((String) parentValue, id.namespace);
            ResolvedModel parent = parentId == null ? null : resolveModel(parentId, visited);
            if (parent != null) {
                // The reported parent ends up as the farthest named ancestor. With A -> B -> C and
                // C having no parent, B keeps "C" and A takes B's value "C". An unresolved parent
                // keeps its raw string.
                if (parent.parent != null) resolved.parent = parent.parent;
                // Inherited textures go in first, so the child's own entries below replace any
                // with the same key while keeping the parent's key order.
                resolved.textures.putAll(parent.textures);
                resolved.elements.addAll(parent.elements);
            }
        }

        Object texturesValue = parsed.get("textures");
        if (texturesValue instanceof Map<?, ?>) {
            Map<?, ?> textures = (Map<?, ?>) texturesValue;
            for (Map.Entry<?, ?> entry : textures.entrySet()) {
                // Entries whose value is not a string are skipped.
                if (entry.getKey() != null && entry.getValue() instanceof String) {
                    resolved.textures.put(String.valueOf(entry.getKey()), (String) entry.getValue());
                }
            }
        }

        Object elementsValue = parsed.get("elements");
        if (elementsValue instanceof List<?>) {
            // If the current model defines elements, use them instead of inherited ones.
            resolved.elements.clear();
            List<?> elements = (List<?>) elementsValue;
            for (Object elementValue : elements) {
                if (elementValue instanceof Map<?, ?>) {
                    // parseElement returns null for an element without a faces object, and such
                    // elements are dropped.
                    ModelElement element = parseElement((Map<?, ?>) elementValue);
                    if (element != null) {
                        resolved.elements.add(element);
                    }
                }
            }
        }
        return resolved;
    }

    /**
     * Missing or non-list from and to default to a full 0..16 block. Faces without a string
     * texture are skipped, uv stays null unless it is a list, and a numeric rotation is truncated
     * to an int.
     */
    private static ModelElement parseElement(Map<?, ?> map) {
        float[] from = readFloatArray(map.get("from"), new float[] {0f, 0f, 0f});
        float[] to = readFloatArray(map.get("to"), new float[] {16f, 16f, 16f});
        Object facesValue = map.get("faces");
        if (!(facesValue instanceof Map<?, ?>)) {
            return null;
        }
        ModelElement element = new ModelElement();
        element.from = from;
        element.to = to;
        Map<?, ?> faces = (Map<?, ?>) facesValue;
        for (Map.Entry<?, ?> entry : faces.entrySet()) {
            if (!(entry.getValue() instanceof Map<?, ?>)) {
                continue;
            }
            Map<?, ?> faceMap = (Map<?, ?>) entry.getValue();
            Object textureValue = faceMap.get("texture");
            if (!(textureValue instanceof String)) {
                continue;
            }
            ModelFace face = new ModelFace();
            face.name = String.valueOf(entry.getKey());
            face.texture = (String) textureValue;
            face.uv = readFloatArray(faceMap.get("uv"), null);
            Object rotationValue = faceMap.get("rotation");
            face.rotation = rotationValue instanceof Number ? ((Number) rotationValue).intValue() : 0;
            element.faces.put(face.name, face);
        }
        return element;
    }

    /**
     * The result has one entry per list item, whatever the list's length, and non-numeric items
     * become 0; a non-list value returns the fallback itself.
     */
    private static float[] readFloatArray(Object value, float[] fallback) {
        if (!(value instanceof List<?>)) {
            return fallback;
        }
        List<?> list = (List<?>) value;
        float[] result = new float[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            result[i] = item instanceof Number ? ((Number) item).floatValue() : 0f;
        }
        return result;
    }

    /**
     * Builds a full 0..16 cube with all six faces sharing one texture reference, no uv and
     * rotation 0.
     */
    private static ModelElement cubeElement(String texture) {
        ModelElement element = new ModelElement();
        element.from = new float[] {0f, 0f, 0f};
        element.to = new float[] {16f, 16f, 16f};
        for (String face : new String[] {"down", "up", "north", "south", "west", "east"}) {
            ModelFace modelFace = new ModelFace();
            modelFace.name = face;
            modelFace.texture = texture;
            element.faces.put(face, modelFace);
        }
        return element;
    }

    /**
     * Follows "#key" references through the map. For {all: "#side", side: "block/stone"}, "#all"
     * goes to "#side", then "block/stone", then "minecraft:block/stone". A reference that is not
     * found is returned unchanged, and so is any value once depth passes 16, which ends cycles.
     */
    private static String resolveTextureRef(String value, Map<String, String> textures, int depth) {
        if (value == null || depth > 16) {
            return value;
        }
        if (value.startsWith("#")) {
            String referenced = textures.get(value.substring(1));
            return referenced == null ? value : resolveTextureRef(referenced, textures, depth + 1);
        }
        if (value.indexOf(':') < 0) {
            // Any bare name gets the minecraft namespace, whatever namespace the model came from.
            return "minecraft:" + value;
        }
        return value;
    }

    /**
     * Writes the descriptor by hand in a fixed key order: version, id, source, parent, textures,
     * elements. Null source or parent is written as an empty string.
     */
    private static String buildDescriptor(String registryId, ResolvedModel model, Map<String, String> resolvedTextures) {
        StringBuilder out = new StringBuilder(4096);
        out.append('{');
        field(out, "version", VERSION).append(',');
        field(out, "id", registryId).append(',');
        field(out, "source", model.source == null ? "" : model.source).append(',');
        field(out, "parent", model.parent == null ? "" : model.parent).append(',');
        out.append("\"textures\":{");
        boolean first = true;
        for (Map.Entry<String, String> texture : resolvedTextures.entrySet()) {
            if (!first) {
                out.append(',');
            }
            first = false;
            field(out, texture.getKey(), texture.getValue());
        }
        out.append("},\"elements\":[");
        for (int e = 0; e < model.elements.size(); e++) {
            if (e > 0) {
                out.append(',');
            }
            ModelElement element = model.elements.get(e);
            out.append('{');
            arrayField(out, "from", element.from).append(',');
            arrayField(out, "to", element.to).append(',');
            out.append("\"faces\":{");
            boolean firstFace = true;
            for (Map.Entry<String, ModelFace> face : element.faces.entrySet()) {
                if (!firstFace) {
                    out.append(',');
                }
                firstFace = false;
                ModelFace value = face.getValue();
                quote(out, face.getKey()).append(':').append('{');
                String tex = value.texture;
                // Face references like "#side" are swapped for the resolved texture; a key not in
                // the resolved map is written as the raw "#side".
                if (tex != null && tex.startsWith("#")) {
                    String mapped = resolvedTextures.get(tex.substring(1));
                    if (mapped != null) {
                        tex = mapped;
                    }
                }
                field(out, "texture", tex == null ? "" : tex);
                // uv is written only with at least four entries, and then the comma goes before
                // it; shorter arrays are left out.
                if (value.uv != null && value.uv.length >= 4) {
                    out.append(',');
                }
                if (value.uv != null && value.uv.length >= 4) {
                    arrayField(out, "uv", value.uv);
                }
                // Rotation 0 is omitted, so readers must treat a missing rotation as 0.
                if (value.rotation != 0) {
                    out.append(",\"rotation\":").append(value.rotation);
                }
                out.append('}');
            }
            // Closes the faces object and then the element object.
            out.append("}}");
        }
        out.append("]}");
        return out.toString();
    }

    private static StringBuilder field(StringBuilder out, String key, String value) {
        quote(out, key).append(':');
        quote(out, value == null ? "" : value);
        return out;
    }

    private static StringBuilder arrayField(StringBuilder out, String key, float[] values) {
        quote(out, key).append(':').append('[');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(trimFloat(values[i]));
        }
        out.append(']');
        return out;
    }

    private static String trimFloat(float value) {
        // Values within 0.0001 of a whole number print as integers: 16.0f becomes "16", while 0.5f
        // stays "0.5".
        if (Math.abs(value - Math.round(value)) < 0.0001f) {
            return String.valueOf(Math.round(value));
        }
        return String.valueOf(value);
    }

    /**
     * Escapes only the quote, the backslash, newline, carriage return and tab; every other
     * character is appended as is.
     */
    private static StringBuilder quote(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c == '\r') {
                out.append("\\r");
            } else if (c == '\t') {
                out.append("\\t");
            } else {
                out.append(c);
            }
        }
        out.append('"');
        return out;
    }

    private static void exportTexture(String textureId, Path textureDir) throws Exception {
        exportDirectTexture(textureId, textureDir);
    }

    /**
     * Copies the PNG bytes unchanged under a namespaced name and a plain name, e.g.
     * minecraft:block/stone gives minecraft_block_stone.png and block_stone.png. Missing or empty
     * resources write nothing.
     */
    private static void exportDirectTexture(String textureId, Path textureDir) throws Exception {
        byte[] raw = resourceBytes(textureResourcePath(textureId));
        if (raw == null || raw.length == 0) {
            return;
        }
        ResourceId id = ResourceId.parse(textureId);
        if (id == null) {
            return;
        }
        writeIfChanged(textureDir.resolve(safe(id.namespace + "_" + id.path) + ".png"), raw);
        writeIfChanged(textureDir.resolve(safe(id.path) + ".png"), raw);
    }

    private static String modelResourcePath(ResourceId id) {
        // For example minecraft:item/apple maps to assets/minecraft/models/item/apple.json.
        return "assets/" + id.namespace + "/models/" + id.path + ".json";
    }

    private static String textureResourcePath(String textureId) {
        ResourceId id = ResourceId.parse(textureId);
        if (id == null) {
            // An empty path makes resourceBytes return null, so a bad id reads as a missing
            // texture.
            return "";
        }
        return "assets/" + id.namespace + "/textures/" + id.path + ".png";
    }

    /**
     * Looks the path up with the thread's context loader first and falls back to this class's
     * loader. It returns null when both miss and otherwise reads the whole stream; the stream is
     * closed in finally, and close errors are ignored.
     */
    private static byte[] resourceBytes(String path) throws Exception {
        if (path == null || path.length() == 0) {
            return null;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream input = loader == null ? null : loader.getResourceAsStream(path);
        if (input == null) {
            input = DroidBridgeJsonModelExporter.class.getClassLoader().getResourceAsStream(path);
        }
        if (input == null) {
            return null;
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            try {
                input.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Each row names an output file and then candidate resource paths, tried in order; the first
     * one found is copied as is to hud/<name>.png. Rows where every candidate is missing are
     * skipped.
     */
    private static void exportHudSprites() {
        try {
            Path hudDir = resolveAssetBase().resolve("hud");
            Files.createDirectories(hudDir);
            String[][] definitions = new String[][] {
                {"heart_full", "assets/minecraft/textures/gui/sprites/hud/heart/full.png", "assets/minecraft/textures/gui/icons.png"},
                {"heart_half", "assets/minecraft/textures/gui/sprites/hud/heart/half.png", "assets/minecraft/textures/gui/icons.png"},
                {"heart_empty", "assets/minecraft/textures/gui/sprites/hud/heart/container.png", "assets/minecraft/textures/gui/icons.png"},
                {"food_full", "assets/minecraft/textures/gui/sprites/hud/food_full.png", "assets/minecraft/textures/gui/sprites/hud/food/full.png", "assets/minecraft/textures/gui/icons.png"},
                {"food_empty", "assets/minecraft/textures/gui/sprites/hud/food_empty.png", "assets/minecraft/textures/gui/sprites/hud/food/container.png", "assets/minecraft/textures/gui/icons.png"},
                {"armor_full", "assets/minecraft/textures/gui/sprites/hud/armor_full.png", "assets/minecraft/textures/gui/sprites/hud/armor/full.png", "assets/minecraft/textures/gui/icons.png"},
                {"armor_empty", "assets/minecraft/textures/gui/sprites/hud/armor_empty.png", "assets/minecraft/textures/gui/sprites/hud/armor/container.png", "assets/minecraft/textures/gui/icons.png"}
            };
            boolean exported = false;
            for (String[] definition : definitions) {
                byte[] raw = null;
                for (int i = 1; i < definition.length && raw == null; i++) {
                    raw = resourceBytes(definition[i]);
                }
                if (raw != null && raw.length > 0) {
                    writeIfChanged(hudDir.resolve(definition[0] + ".png"), raw);
                    exported = true;
                }
            }
            // The message prints only if at least one sprite was found, and only once.
            if (exported && !loggedHud) {
                loggedHud = true;
                log("Exported vanilla HUD sprites for Android bottom screen " + VERSION);
            }
        } catch (Throwable throwable) {
            logOnceFailure("Unable to export vanilla HUD sprites", throwable);
        }
    }

    /**
     * Null or empty input writes nothing; parent folders are created first, so callers need not
     * make them.
     */
    private static void writeIfChanged(Path path, byte[] bytes) throws Exception {
        if (path == null || bytes == null || bytes.length == 0) {
            return;
        }
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        // Only the size is compared; an existing file of the same length is kept.
        if (Files.isRegularFile(path) && Files.size(path) == bytes.length) {
            return;
        }
        Files.write(path, bytes);
    }

    /**
     * Lowercases and keeps only a-z, 0-9, '_', '-' and '.', and every other character becomes '_':
     * "minecraft_item/apple" gives "minecraft_item_apple".
     */
    private static String safe(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = Character.toLowerCase(value.charAt(i));
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.';
            out.append(ok ? c : '_');
        }
        return out.toString();
    }

    /**
     * Shared by every caller, so the first failure anywhere silences all later ones.
     */
    private static void logOnceFailure(String context, Throwable throwable) {
        if (loggedFailure) {
            return;
        }
        loggedFailure = true;
        log(context + ": " + throwable);
    }

    /**
     * Written only by the exporter thread after a completed export; it is compared with the next
     * fingerprint to skip repeat exports.
     */
    private static volatile String lastExportItemIds = "";

    /**
     * A namespace and path pair, with toString rejoining them as namespace:path.
     */
    private static final class ResourceId {
        final String namespace;
        final String path;

        ResourceId(String namespace, String path) {
            this.namespace = namespace;
            this.path = path;
        }

        @Override
        public String toString() {
            return namespace + ":" + path;
        }

        /**
         * Splits at the first colon and lowercases both parts: "Foo:Bar:Baz" gives foo and
         * bar:baz. It returns null for no colon, a leading colon or a trailing colon.
         */
        static ResourceId parse(String value) {
            if (value == null) {
                return null;
            }
            int idx = value.indexOf(':');
            if (idx <= 0 || idx + 1 >= value.length()) {
                return null;
            }
            return new ResourceId(value.substring(0, idx).toLowerCase(Locale.ROOT), value.substring(idx + 1).toLowerCase(Locale.ROOT));
        }

        /**
         * A value with a colon after its first character goes through parse. Any other value
         * becomes a path in the default namespace, or minecraft when that is null, so ":x" gets
         * the default namespace with path ":x".
         */
        static ResourceId parseModel(String value, String defaultNamespace) {
            if (value == null || value.length() == 0) {
                return null;
            }
            if (value.indexOf(':') > 0) {
                return parse(value);
            }
            return new ResourceId(defaultNamespace == null ? "minecraft" : defaultNamespace, value.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * The merged result of a parent chain; texture values are the raw strings and may still be
     * "#key" references.
     */
    private static final class ResolvedModel {
        String source;
        String parent;
        final Map<String, String> textures = new LinkedHashMap<String, String>();
        final List<ModelElement> elements = new ArrayList<ModelElement>();
    }

    /**
     * Coordinates exactly as read, with faces keyed by face name in input order.
     */
    private static final class ModelElement {
        float[] from;
        float[] to;
        final Map<String, ModelFace> faces = new LinkedHashMap<String, ModelFace>();
    }

    private static final class ModelFace {
        String name;
        String texture;
        /**
         * Null when the face gave no uv list.
         */
        float[] uv;
        int rotation;
    }

    /**
     * A lenient recursive-descent parser. Objects become LinkedHashMaps, arrays ArrayLists, plain
     * integers Long and other numbers Double. The cursor i persists between calls, so each
     * instance parses one document once.
     */
    private static final class JsonParser {
        private final String s;
        private int i;

        JsonParser(String source) {
            this.s = source == null ? "" : source;
        }

        Object parseValue() {
            skip();
            // End of input returns null, the same as a JSON null.
            if (i >= s.length()) {
                return null;
            }
            char c = s.charAt(i);
            if (c == '{') return parseObject();
            if (c == '[') return parseArray();
            if (c == '"') return parseString();
            // When a word fails to match, control falls to parseNumber, which steps over one
            // character and returns 0.
            if (c == 't' && match("true")) return Boolean.TRUE;
            if (c == 'f' && match("false")) return Boolean.FALSE;
            if (c == 'n' && match("null")) return null;
            return parseNumber();
        }

        private Map<String, Object> parseObject() {
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            i++;
            skip();
            while (i < s.length() && s.charAt(i) != '}') {
                String key = parseString();
                skip();
                // A missing colon is tolerated, and the value is parsed from the current position.
                if (i < s.length() && s.charAt(i) == ':') i++;
                Object value = parseValue();
                out.put(key, value);
                skip();
                if (i < s.length() && s.charAt(i) == ',') {
                    i++;
                    skip();
                }
            }
            // Truncated input returns whatever entries were read, with no error.
            if (i < s.length() && s.charAt(i) == '}') i++;
            return out;
        }

        private List<Object> parseArray() {
            List<Object> out = new ArrayList<Object>();
            i++;
            skip();
            while (i < s.length() && s.charAt(i) != ']') {
                out.add(parseValue());
                skip();
                if (i < s.length() && s.charAt(i) == ',') {
                    i++;
                    skip();
                }
            }
            if (i < s.length() && s.charAt(i) == ']') i++;
            return out;
        }

        private String parseString() {
            StringBuilder out = new StringBuilder();
            if (i < s.length() && s.charAt(i) == '"') i++;
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') break;
                if (c == '\\' && i < s.length()) {
                    char e = s.charAt(i++);
                    if (e == '"' || e == '\\' || e == '/') out.append(e);
                    else if (e == 'b') out.append('\b');
                    else if (e == 'f') out.append('\f');
                    else if (e == 'n') out.append('\n');
                    else if (e == 'r') out.append('\r');
                    else if (e == 't') out.append('\t');
                    else if (e == 'u' && i + 4 <= s.length()) {
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    } else out.append(e);
                } else out.append(c);
            }
            return out.toString();
        }

        /**
         * Scans digits and sign, dot and exponent characters. "16" becomes Long 16 and "0.5" a
         * Double, while a malformed run such as "1-2" throws NumberFormatException.
         */
        private Number parseNumber() {
            int start = i;
            while (i < s.length()) {
                char c = s.charAt(i);
                if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E') {
                    i++;
                } else {
                    break;
                }
            }
            String value = s.substring(start, i);
            if (value.indexOf('.') >= 0 || value.indexOf('e') >= 0 || value.indexOf('E') >= 0) return Double.valueOf(value);
            if (value.length() == 0) {
                // Step over a token that is no value, so the enclosing array or object loop moves on.
                if (i < s.length()) i++;
                return 0;
            }
            return Long.valueOf(value);
        }

        /**
         * Skips only space, newline, carriage return and tab.
         */
        private void skip() {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') i++;
                else break;
            }
        }

        /**
         * The cursor moves only when the whole word matches.
         */
        private boolean match(String value) {
            if (s.startsWith(value, i)) {
                i += value.length();
                return true;
            }
            return false;
        }
    }
}
