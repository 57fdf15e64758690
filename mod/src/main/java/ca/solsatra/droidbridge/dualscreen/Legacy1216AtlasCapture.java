/*
 * Turns the UI items atlas region that the renderer blits for a hotbar slot into a 64x64 PNG and
 * passes it to LegacyStrictPublisher, in two phases. onAtlasBlit recognizes a hotbar render node
 * by its int values and looks up that slot's key. It then finds the atlas texture and its OpenGL
 * id by reflection, computes the pixel rectangle and stores one Pending entry per slot in PENDING.
 * flushPending, called separately, takes entries at least 350 ms old, reads their pixels back,
 * flips and scales them, rejects nearly empty results, then encodes and publishes them. Reflective
 * handles into sibling classes are looked up lazily and cached in volatile statics.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Captures hotbar item icons from the rendered UI items atlas on the legacy 1.21.6 path. The
 * atlas region is queued on blit and read back in a later pass.
 */
public final class Legacy1216AtlasCapture {
    /**
     * Slot markers: a node value of X_BASE + k*X_STEP with k from 0 to 8 gives slot k. Another
     * value equal to Y must also be present (see syntheticSlot).
     */
    private static final int X_BASE = 317;
    private static final int X_STEP = 19;
    private static final int Y = -4096;
    private static final int OUTPUT = 64;
    /**
     * Minimum count of non-transparent pixels, out of the 64*64 = 4096 output pixels, that a
     * readback needs before it is published.
     */
    private static final int MIN_ALPHA_PIXELS = 64;
    /**
     * 350 ms must pass between queueing a region and reading it back.
     */
    private static final long MIN_DEFER_NANOS = 350_000_000L;

    /**
     * A handle is cached only after its lookup succeeds. A failed lookup leaves the field null, so
     * the next use retries it.
     */
    private static volatile Field keysField;
    private static volatile Field pngField;
    private static volatile Method readPixels;
    private static volatile Method encodePng;
    private static volatile Method publishPng;
    private static volatile boolean loggedAtlas;
    private static volatile boolean loggedQueued;
    private static volatile boolean loggedSuccess;
    private static volatile boolean loggedLowAlpha;
    private static volatile boolean loggedFailure;

    /**
     * Immutable snapshot of one queued readback. loader is the texture's class loader, handed on
     * to readPixelsFromTexture. recapture records whether the key already had an icon when it was
     * queued.
     */
    private static final class Pending {
        final int slot;
        final int textureId;
        final int x;
        final int y;
        final int w;
        final int h;
        final String key;
        final ClassLoader loader;
        final long queuedNanos;
        final boolean recapture;

        Pending(int slot, int textureId, int x, int y, int w, int h,
                String key, ClassLoader loader, long queuedNanos, boolean recapture) {
            this.slot = slot;
            this.textureId = textureId;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.key = key;
            this.loader = loader;
            this.queuedNanos = queuedNanos;
            this.recapture = recapture;
        }
    }

    /**
     * Keyed by slot, so a newer blit for the same slot replaces the older entry and restarts its
     * timer.
     */
    private static final ConcurrentHashMap<Integer, Pending> PENDING = new ConcurrentHashMap<>();

    private Legacy1216AtlasCapture() { }

    /**
     * Returns false only when the node is not a recognized hotbar slot. Every other outcome
     * returns true, including an empty key, a refused recapture, bad sizes or any failure while
     * locating the texture. Failures are reported through logFailure and nothing is queued for
     * them.
     */
    public static boolean onAtlasBlit(Object blaze, Object item, float u, float v, int size, int atlasSize) {
        int slot = syntheticSlot(item);
        if (slot < 0) return false;
        try {
            String key = keyForSlot(slot);
            if (key == null || key.isEmpty()) return true;
            // Skip keys that already have an icon unless a recapture is allowed for them.
            boolean recapture = alreadyCachedRaw(key);
            if (recapture && !Legacy1216Compatibility.allowCachedRecapture(key)) return true;
            // Checked before the division below, so zero or negative sizes never reach the region
            // math.
            if (size <= 0 || atlasSize <= 0) return true;

            // atlasSize is used only to pick a fallback view whose width matches when no label
            // matches.
            Object colorAtlas = findColorAtlasView(blaze, atlasSize);
            if (colorAtlas == null) throw new IllegalStateException("UI items atlas color view not found");
            Object texture = invokeNoArgs(colorAtlas, "texture");
            if (texture == null) throw new IllegalStateException("UI items atlas texture unavailable");
            int glId = resolveGlTextureId(texture);
            if (glId <= 0) throw new IllegalStateException("OpenGL id unavailable for " + texture.getClass().getName());

            // Example: size 16, atlas 512, u 0.0625 gives uv 0.03125 and left round(0.0625*512) =
            // 32. With v 0.5 the smaller of v and v-uv is 0.46875, so top is 240.
            float uv = (float) size / atlasSize;
            int left = Math.round(Math.min(u, u + uv) * atlasSize);
            int top = Math.round(Math.min(v, v - uv) * atlasSize);
            // Clamping keeps the origin inside the atlas, and w and h are trimmed to the edge: x
            // 508 with size 16 in a 512 atlas gives w 4.
            int x = clamp(left, 0, Math.max(0, atlasSize - 1));
            int y = clamp(top, 0, Math.max(0, atlasSize - 1));
            int w = Math.min(size, atlasSize - x);
            int h = Math.min(size, atlasSize - y);
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("invalid atlas region " + w + "x" + h);
            }
            if (!loggedAtlas) {
                loggedAtlas = true;
                System.out.println("[DroidBridgeDualScreen] legacy REAL UI items atlas reached; renderer="
                        + blaze.getClass().getName() + " node=" + item.getClass().getName()
                        + " atlas=" + atlasSize + " item=" + size + " gl=" + glId
                        + " region=" + x + "," + y + " " + w + "x" + h);
            }
            // The queue time is taken here, and flushPending measures the 350 ms delay from it.
            PENDING.put(slot, new Pending(slot, glId, x, y, w, h, key,
                    texture.getClass().getClassLoader(), System.nanoTime(), recapture));
            if (!loggedQueued) {
                loggedQueued = true;
                System.out.println("[DroidBridgeDualScreen] legacy UI-atlas readback deferred until a later render opportunity (same-frame GPU race removed)");
            }
        } catch (Throwable t) {
            logFailure("queue", t);
        }
        return true;
    }

    /** Processes at most two queued readbacks that have waited long enough. */
    public static void flushPending() {
        // Does nothing unless Legacy1216Compatibility reports active.
        if (!Legacy1216Compatibility.active() || PENDING.isEmpty()) return;
        long now = System.nanoTime();
        int processed = 0;
        // Iterates over a copy so entries can be removed during the loop.
        for (Map.Entry<Integer, Pending> entry : new ArrayList<>(PENDING.entrySet())) {
            // At most two entries are removed per call, and entries later skipped or rejected
            // still count.
            if (processed >= 2) break;
            Pending pending = entry.getValue();
            if (pending == null || now - pending.queuedNanos < MIN_DEFER_NANOS) continue;
            // The two-argument remove takes only this exact entry. If a newer blit replaced it in
            // the meantime, remove fails and the newer entry stays queued with its own timer.
            if (!PENDING.remove(entry.getKey(), pending)) continue;
            processed++;
            try {
                // A recapture allowed when it was queued goes ahead although the key is cached.
                if (!pending.recapture && alreadyCachedRaw(pending.key)) continue;
                byte[] rgba = readPixels(pending.textureId, pending.x, pending.y,
                        pending.w, pending.h, pending.loader);
                // A w by h region needs four bytes per pixel.
                if (rgba == null || rgba.length < pending.w * pending.h * 4) {
                    throw new IllegalStateException("atlas readback returned " + (rgba == null ? -1 : rgba.length)
                            + " bytes");
                }
                byte[] out = scaleAndFlip(rgba, pending.w, pending.h, OUTPUT, OUTPUT);
                int alphaPixels = 0;
                // Starts at index 3, the alpha byte of the first pixel, and steps one pixel at a
                // time.
                for (int i = 3; i < out.length; i += 4) if ((out[i] & 0xff) != 0) alphaPixels++;
                // The entry was already removed from PENDING, so nothing is published for the slot
                // until a later blit queues it again.
                if (alphaPixels < MIN_ALPHA_PIXELS) {
                    if (!loggedLowAlpha) {
                        loggedLowAlpha = true;
                        System.out.println("[DroidBridgeDualScreen] legacy UI-atlas readback rejected as not-ready; alphaPixels="
                                + alphaPixels + " (will retry later)");
                    }
                    continue;
                }
                byte[] png = encode(OUTPUT, OUTPUT, out);
                // A PNG shorter than 16 bytes is treated as a failed encode.
                if (png == null || png.length < 16) throw new IllegalStateException("PNG encode failed");
                publish(pending.key, png);
                if (!loggedSuccess) {
                    loggedSuccess = true;
                    System.out.println("[DroidBridgeDualScreen] legacy captured Minecraft REAL UI-items-atlas pixels"
                            + " after deferred pass; slot=" + pending.slot + " key=" + pending.key
                            + " alphaPixels=" + alphaPixels + " pngBytes=" + png.length);
                }
            } catch (Throwable t) {
                // A failure drops only this entry, and the loop goes on to the rest.
                logFailure("deferred readback", t);
            }
        }
    }

    /**
     * Only the first failure of any stage is printed, and all later ones are silent.
     */
    private static void logFailure(String stage, Throwable t) {
        if (!loggedFailure) {
            loggedFailure = true;
            Throwable root = root(t);
            System.out.println("[DroidBridgeDualScreen] legacy REAL UI items atlas " + stage
                    + " failed safely: " + root);
        }
    }

    /**
     * Finds the slot in two ways. First it scans every int or Integer field up the class chain and
     * requires both a field equal to Y and a field in the X family. Otherwise it scans the node's
     * own zero-argument int methods with the same rule. Returns -1 when neither holds.
     */
    private static int syntheticSlot(Object item) {
        if (item == null) return -1;
        Integer atlasX = null;
        Integer atlasY = null;
        for (Class<?> cls = item.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.getType() != int.class && field.getType() != Integer.class) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(item);
                    if (!(value instanceof Number)) continue;
                    int n = ((Number) value).intValue();
                    if (n == Y) atlasY = n;
                    int delta = n - X_BASE;
                    // Example: n = 355 gives delta 38, which divides by 19, so the slot is 2. n =
                    // 360 gives delta 43, which does not match.
                    if (delta >= 0 && delta % X_STEP == 0) {
                        int slot = delta / X_STEP;
                        // A later matching field overwrites an earlier one, so the last match in
                        // walk order wins.
                        if (slot >= 0 && slot < 9) atlasX = slot;
                    }
                } catch (Throwable ignored) { }
            }
        }
        if (atlasY != null && atlasX != null) return atlasX;

        // Fall back to zero-arg int accessors; require the Y marker plus a value in the X slot family.
        ArrayList<Integer> values = new ArrayList<>();
        // getDeclaredMethods covers only the node's own class, not its superclasses. Here the
        // first matching value wins.
        for (Method method : item.getClass().getDeclaredMethods()) {
            if (method.getParameterCount() != 0) continue;
            if (method.getReturnType() != int.class && method.getReturnType() != Integer.class) continue;
            try {
                method.setAccessible(true);
                Object value = method.invoke(item);
                if (value instanceof Number) values.add(((Number) value).intValue());
            } catch (Throwable ignored) { }
        }
        if (!values.contains(Y)) return -1;
        for (int n : values) {
            int delta = n - X_BASE;
            if (delta >= 0 && delta % X_STEP == 0) {
                int slot = delta / X_STEP;
                if (slot >= 0 && slot < 9) return slot;
            }
        }
        return -1;
    }

    /**
     * Reads the static KEYS array of Legacy1216HotbarTap. A missing array, a value that is not a
     * String[] or an out-of-range slot gives null, which onAtlasBlit treats as nothing to capture.
     */
    private static String keyForSlot(int slot) throws Exception {
        Field field = keysField;
        if (field == null) {
            field = Legacy1216HotbarTap.class.getDeclaredField("KEYS");
            field.setAccessible(true);
            keysField = field;
        }
        Object value = field.get(null);
        if (!(value instanceof String[])) return null;
        String[] keys = (String[]) value;
        return slot >= 0 && slot < keys.length ? keys[slot] : null;
    }

    /**
     * Looks the key up in FabricStackIconCapture's static PNG map, trimmed and lower-cased. Any
     * reflective failure counts as not cached.
     */
    private static boolean alreadyCachedRaw(String key) {
        try {
            Field field = pngField;
            if (field == null) {
                field = FabricStackIconCapture.class.getDeclaredField("PNG");
                field.setAccessible(true);
                pngField = field;
            }
            Object value = field.get(null);
            if (!(value instanceof Map)) return false;
            return ((Map<?, ?>) value).containsKey(key.trim().toLowerCase(Locale.ROOT));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Scans the renderer's fields for objects with a texture() method. A label containing "ui
     * items atlas" but not "depth" wins at once. Otherwise the first view whose getWidth(0) equals
     * atlasSize is returned, or null.
     */
    private static Object findColorAtlasView(Object blaze, int atlasSize) throws Exception {
        Object fallback = null;
        for (Class<?> cls = blaze.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    Object view = field.get(blaze);
                    if (view == null) continue;
                    Method texture = findNoArg(view.getClass(), "texture");
                    if (texture == null) continue;
                    Object tex = texture.invoke(view);
                    if (tex == null) continue;
                    String label = stringNoArgs(tex, "getLabel");
                    int width = intOneArg(tex, "getWidth", 0);
                    if (fallback == null && width == atlasSize) fallback = view;
                    if (label == null) continue;
                    String lower = label.toLowerCase(Locale.ROOT);
                    if (lower.contains("ui items atlas") && !lower.contains("depth")) return view;
                } catch (Throwable ignored) { }
            }
        }
        return fallback;
    }

    /**
     * Two passes, each walking up the class chain. The first uses a class's sole zero-argument int
     * getter, and the second uses the first positive final int field. Returns -1 when neither
     * finds a positive value.
     */
    private static int resolveGlTextureId(Object texture) throws Exception {
        for (Class<?> cls = texture.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            ArrayList<Method> intGetters = new ArrayList<>();
            for (Method method : cls.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) continue;
                if (method.getReturnType() == int.class || method.getReturnType() == Integer.class) intGetters.add(method);
            }
            // Use the class's only zero-argument int getter, if there is exactly one.
            if (intGetters.size() == 1) {
                Method method = intGetters.get(0);
                method.setAccessible(true);
                Object value = method.invoke(texture);
                if (value instanceof Number && ((Number) value).intValue() > 0) {
                    return ((Number) value).intValue();
                }
            }
            // The walk stops after the class that directly extends GpuTexture, so GpuTexture's own
            // members are never examined.
            if (cls.getSuperclass() != null && "com.mojang.blaze3d.textures.GpuTexture".equals(cls.getSuperclass().getName())) {
                break;
            }
        }
        for (Class<?> cls = texture.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) continue;
                try {
                    field.setAccessible(true);
                    int value = field.getInt(texture);
                    if (value > 0 && Modifier.isFinal(field.getModifiers())) return value;
                } catch (Throwable ignored) { }
            }
            if (cls.getSuperclass() != null && "com.mojang.blaze3d.textures.GpuTexture".equals(cls.getSuperclass().getName())) {
                break;
            }
        }
        return -1;
    }

    private static byte[] readPixels(int textureId, int x, int y, int w, int h, ClassLoader loader) throws Exception {
        Method m = readPixels;
        if (m == null) {
            m = VanillaBlitCapture.class.getDeclaredMethod("readPixelsFromTexture",
                    int.class, int.class, int.class, int.class, int.class, ClassLoader.class);
            m.setAccessible(true);
            readPixels = m;
        }
        return (byte[]) m.invoke(null, textureId, x, y, w, h, loader);
    }

    private static byte[] encode(int w, int h, byte[] rgba) throws Exception {
        Method m = encodePng;
        if (m == null) {
            m = VanillaBlitCapture.class.getDeclaredMethod("encodeRgbaPng",
                    int.class, int.class, byte[].class);
            m.setAccessible(true);
            encodePng = m;
        }
        return (byte[]) m.invoke(null, w, h, rgba);
    }

    private static void publish(String key, byte[] png) throws Exception {
        LegacyStrictPublisher.publish(key, png);
    }

    /**
     * Nearest-neighbour scaling that also reverses row order. Scaling 16 rows to 64, output row 0
     * reads source row 15 and output row 63 reads source row 0. Columns keep their order, and each
     * source pixel fills a 4x4 block.
     */
    private static byte[] scaleAndFlip(byte[] src, int sw, int sh, int ow, int oh) {
        byte[] dst = new byte[ow * oh * 4];
        for (int y = 0; y < oh; y++) {
            int srcY = sh - 1 - Math.min(sh - 1, y * sh / oh);
            for (int x = 0; x < ow; x++) {
                int srcX = Math.min(sw - 1, x * sw / ow);
                int s = (srcY * sw + srcX) * 4;
                int d = (y * ow + x) * 4;
                dst[d] = src[s];
                dst[d + 1] = src[s + 1];
                dst[d + 2] = src[s + 2];
                dst[d + 3] = src[s + 3];
            }
        }
        return dst;
    }

    private static Object invokeNoArgs(Object target, String name) throws Exception {
        Method method = findNoArg(target.getClass(), name);
        if (method == null) return null;
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static String stringNoArgs(Object target, String name) {
        try {
            Object value = invokeNoArgs(target, name);
            return value == null ? null : String.valueOf(value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls the first one-argument int method with this name found up the class chain. A method
     * that throws is skipped. Returns -1 when no such method succeeds or the result is not a
     * Number.
     */
    private static int intOneArg(Object target, String name, int arg) {
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
                Class<?> p = method.getParameterTypes()[0];
                if (p != int.class && p != Integer.class) continue;
                try {
                    method.setAccessible(true);
                    Object value = method.invoke(target, arg);
                    return value instanceof Number ? ((Number) value).intValue() : -1;
                } catch (Throwable ignored) { }
            }
        }
        return -1;
    }

    /**
     * Returns the first declared method with this name and no parameters, walking up to and
     * including Object.
     */
    private static Method findNoArg(Class<?> type, String name) {
        for (Class<?> cls = type; cls != null; cls = cls.getSuperclass()) {
            try {
                Method method = cls.getDeclaredMethod(name);
                method.setAccessible(true);
                return method;
            } catch (Throwable ignored) { }
        }
        return null;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Stops at a self-referencing cause so the walk cannot loop forever on that cycle.
     */
    private static Throwable root(Throwable t) {
        Throwable r = t;
        while (r.getCause() != null && r.getCause() != r) r = r.getCause();
        return r;
    }
}
