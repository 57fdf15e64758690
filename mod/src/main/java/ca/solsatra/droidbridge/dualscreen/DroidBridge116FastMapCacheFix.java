/*
 * Reaches static state in the full-map sampler and extra-state classes, and the mod's PNG encoder,
 * through reflection. Handles to these are looked up lazily on first use and kept in static
 * fields. restoreSeededPage copies non-zero cached colors into the sampler's working buffer, marks
 * them resolved and publishes a copy; when every pixel is present it also marks the server sweep
 * finished. syncResolvedToBaseMap copies resolved sampler pixels into a caller's map array and
 * sets the dirty flag if anything changed. encodeComposite48 downsamples an image to 48x48 before
 * encoding. Failures are swallowed throughout.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Restores the 1.16.5 full-map page from a cached seed and
 * encodes a small 48x48 composite image.
 */
public final class DroidBridge116FastMapCacheFix {
    /**
     * 128x128 = 16384 pixels; seed, base-map and sampler arrays shorter than this are rejected.
     */
    private static final int PIXELS = 128 * 128;
    /**
     * Written into the chunk cursor and inspected count once the page is complete.
     */
    private static final int CHUNKS = 64;
    private static final int COMPOSITE_ICON_SIZE = 48;

    /**
     * Assigned only after every sampler field lookup succeeds, so it serves as the loaded flag; if
     * a lookup throws, it stays null and the next call retries.
     */
    private static Class<?> samplerClass;
    private static Class<?> extraStateClass;
    private static Field workingPixelsField;
    private static Field publishedPixelsField;
    private static Field resolvedField;
    private static Field resolvedCountField;
    private static Field serverSweepCompletedField;
    private static Field serverChunkCursorField;
    private static Field serverChunksInspectedField;
    private static Field settleUntilNsField;
    private static Field fastUntilNsField;
    private static Field mapDirtyField;
    private static Method encodePngMethod;

    private DroidBridge116FastMapCacheFix() {}

    public static void restoreSeededPage(int[] seeded) {
        if (seeded == null || seeded.length < PIXELS) return;
        try {
            ensureSamplerFields();
            int[] working = (int[]) workingPixelsField.get(null);
            boolean[] resolved = (boolean[]) resolvedField.get(null);
            if (working == null || working.length < PIXELS || resolved == null || resolved.length < PIXELS) return;

            // A zero seed value counts as missing: its working pixel keeps its old value but is
            // marked unresolved, so count covers only non-zero entries.
            int count = 0;
            for (int i = 0; i < PIXELS; i++) {
                int value = seeded[i];
                if (value != 0) {
                    working[i] = value;
                    resolved[i] = true;
                    count++;
                } else {
                    resolved[i] = false;
                }
            }
            resolvedCountField.setInt(null, count);
            // A clone, so later writes to the working buffer do not change the published array.
            publishedPixelsField.set(null, working.clone());

            // Only a fully non-zero seed ends the sweep; with a partial seed the sweep state is
            // left untouched.
            if (count >= PIXELS) {
                serverSweepCompletedField.setBoolean(null, true);
                serverChunkCursorField.setInt(null, CHUNKS);
                serverChunksInspectedField.setInt(null, CHUNKS);
                // Settle deadline pushed to the maximum and fast deadline cleared.
                settleUntilNsField.setLong(null, Long.MAX_VALUE);
                fastUntilNsField.setLong(null, 0L);
                System.out.println("[DroidBridgeDualScreen] 1.16.5 full-map page restored instantly from cache; resolved=16384/16384");
            }
        } catch (Throwable ignored) {
            // Restoring from cache is best-effort.
        }
    }

    /**
     * Writes into the caller's array in place, and only at resolved indices; unresolved entries
     * keep their existing colors.
     */
    public static void syncResolvedToBaseMap(int[] baseMapColors) {
        if (baseMapColors == null || baseMapColors.length < PIXELS) return;
        try {
            ensureSamplerFields();
            int[] working = (int[]) workingPixelsField.get(null);
            boolean[] resolved = (boolean[]) resolvedField.get(null);
            if (working == null || working.length < PIXELS || resolved == null || resolved.length < PIXELS) return;
            boolean changed = false;
            for (int i = 0; i < PIXELS; i++) {
                if (!resolved[i]) continue;
                if (baseMapColors[i] != working[i]) {
                    baseMapColors[i] = working[i];
                    changed = true;
                }
            }
            if (changed) {
                // Extra-state fields are loaded only when a change must be flagged.
                ensureExtraStateFields();
                mapDirtyField.setBoolean(null, true);
            }
        } catch (Throwable ignored) {
            // Keep map sync best-effort.
        }
    }

    public static byte[] encodeComposite48(int[] pixels, int width, int height) {
        try {
            // Invalid size or a too-short array skips downsampling and goes to the encoder
            // unchanged.
            if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height) {
                return invokeEncoder(pixels, width, height);
            }
            int size = COMPOSITE_ICON_SIZE;
            int[] small = new int[size * size];
            for (int y = 0; y < size; y++) {
                // Nearest-neighbour mapping computed in long to avoid overflow; for height 128,
                // y=47 gives 47*128/48 = 125.
                int srcY = (int) ((long) y * height / size);
                if (srcY >= height) srcY = height - 1;
                for (int x = 0; x < size; x++) {
                    int srcX = (int) ((long) x * width / size);
                    if (srcX >= width) srcX = width - 1;
                    small[y * size + x] = pixels[srcY * width + srcX];
                }
            }
            return invokeEncoder(small, size, size);
        } catch (Throwable ignored) {
            try {
                return invokeEncoder(pixels, width, height);
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    private static byte[] invokeEncoder(int[] pixels, int width, int height) throws Exception {
        // The encoder method is resolved once and reused on later calls.
        if (encodePngMethod == null) {
            Class<?> owner = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenMod");
            Method method = owner.getDeclaredMethod("encodePngRgba", int[].class, int.class, int.class);
            method.setAccessible(true);
            encodePngMethod = method;
        }
        return (byte[]) encodePngMethod.invoke(null, pixels, width, height);
    }

    private static void ensureSamplerFields() throws Exception {
        if (samplerClass != null) return;
        Class<?> type = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenFullMapSampler");
        workingPixelsField = field(type, "workingPixels");
        publishedPixelsField = field(type, "publishedPixels");
        resolvedField = field(type, "resolved");
        resolvedCountField = field(type, "resolvedCount");
        serverSweepCompletedField = field(type, "serverSweepCompleted");
        serverChunkCursorField = field(type, "serverChunkCursor");
        serverChunksInspectedField = field(type, "serverChunksInspected");
        settleUntilNsField = field(type, "settleUntilNs");
        fastUntilNsField = field(type, "fastUntilNs");
        samplerClass = type;
    }

    private static void ensureExtraStateFields() throws Exception {
        if (extraStateClass != null) return;
        Class<?> type = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenExtraState");
        mapDirtyField = field(type, "mapDirty");
        extraStateClass = type;
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // Required to read and write private members of the target classes.
        field.setAccessible(true);
        return field;
    }
}
