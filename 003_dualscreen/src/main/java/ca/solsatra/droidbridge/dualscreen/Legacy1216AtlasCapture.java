/*
 * Picks item icons out of the renderer's UI items atlas when a blit carries synthetic marker
 * values, then reads the pixels back later and publishes them as PNGs. onAtlasBlit finds the
 * marker slot and takes that slot's key from Legacy1216HotbarTap. It then locates the atlas
 * texture and its OpenGL id and queues one Pending request per slot. flushPending, called
 * separately, reads back up to two requests that have waited long enough, scales them to 64x64,
 * rejects nearly empty results and publishes through VanillaBlitCapture. Reflection ties it to
 * FabricStackIconCapture's PNG map and VanillaBlitCapture's private helpers, and each member it
 * looks up is cached in a volatile field.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Captures item icons from the UI items atlas. Synthetic blits are recognised by
 * U = 317 + slot * 19 and V = -4096; the tile rectangle is queued on the blit and
 * read back from the atlas GPU texture on a later call to {@link #flushPending()}.
 */
public final class Legacy1216AtlasCapture {
    /**
     * Slots 0 to 8 span marker values 317 through 469; anything outside that set is not synthetic.
     */
    private static final int X_BASE = 317;
    private static final int X_STEP = 19;
    private static final int Y = -4096;
    /**
     * Every published icon is 64x64, which is 4096 pixels.
     */
    private static final int OUTPUT = 64;
    /**
     * At least 64 of the 4096 output pixels must have nonzero alpha, otherwise the readback is
     * treated as not yet drawn.
     */
    private static final int MIN_ALPHA_PIXELS = 64;
    /**
     * A request queued at time t is skipped by any flush before t plus 16 ms.
     */
    private static final long MIN_DEFER_NANOS = 16_000_000L; // 16 ms

    /**
     * Reflective handles are resolved on first use and reused afterwards.
     */
    private static volatile Field keysField;
    private static volatile Field pngField;
    private static volatile Method readPixels;
    private static volatile Method encodePng;
    private static volatile Method publishPng;
    /**
     * One-shot flags, so each diagnostic line prints at most once per class load.
     */
    private static volatile boolean loggedAtlas;
    private static volatile boolean loggedQueued;
    private static volatile boolean loggedSuccess;
    private static volatile boolean loggedLowAlpha;
    private static volatile boolean loggedFailure;

    /**
     * One queued readback. recapture records whether the key was already cached when it was
     * queued, which decides whether flushPending may overwrite it.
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
        Pending(int slot, int textureId, int x, int y, int w, int h, String key,
                ClassLoader loader, long queuedNanos, boolean recapture) {
            this.slot = slot; this.textureId = textureId; this.x = x; this.y = y; this.w = w;
            this.h = h; this.key = key; this.loader = loader; this.queuedNanos = queuedNanos;
            this.recapture = recapture;
        }
    }

    // Latest queued readback per synthetic slot.
    private static final ConcurrentHashMap<Integer, Pending> PENDING = new ConcurrentHashMap<>();

    private Legacy1216AtlasCapture() {}

    /** Returns true exactly when a synthetic UI-items-atlas capture is handled. */
    public static boolean onAtlasBlit(Object blaze, Object item,
                                      float u, float v, int size, int atlasSize) {
        // -1 means the node is not synthetic, and only then is false returned. Every later
        // outcome, failures included, returns true, so the caller treats the blit as handled.
        int slot = syntheticSlot(item);
        if (slot < 0) return false;
        try {
            String key = keyForSlot(slot);
            if (key == null || key.isEmpty()) return true;
            // A key that is already cached is captured again only when Legacy1216Compatibility
            // allows it.
            boolean recapture = alreadyCachedRaw(key);
            if (recapture && !Legacy1216Compatibility.allowCachedRecapture(key)) {
                return true;
            }
            if (size <= 0 || atlasSize <= 0) return true;
            Object atlasView = findColorAtlasView(blaze, atlasSize);
            if (atlasView == null) throw new IllegalStateException("UI items atlas color view not found");
            Object gpuTexture = invokeNoArgs(atlasView, "texture");
            if (gpuTexture == null) throw new IllegalStateException("UI items atlas texture unavailable");
            int textureId = resolveGlTextureId(gpuTexture);
            if (textureId <= 0) throw new IllegalStateException("OpenGL id unavailable for " + gpuTexture.getClass().getName());

            // The V range runs down from v by one item height, and w and h are trimmed so the
            // region stays inside the atlas. Example: atlasSize 1024, size 16, u 0.5, v 0.25 gives
            // v0 0.234375, U 512..528 and V 240..256, so x=512, y=240, w=h=16.
            float v0 = v - ((float) size / (float) atlasSize);
            int uStart = Math.round(u * atlasSize);
            int uEnd = Math.round(u * atlasSize + size);
            int vStart = Math.round(v * atlasSize);
            int vEnd = Math.round(v0 * atlasSize);
            int x = clamp(Math.min(uStart, uEnd), 0, Math.max(0, atlasSize - 1));
            int y = clamp(Math.min(vStart, vEnd), 0, Math.max(0, atlasSize - 1));
            int w = Math.min(size, atlasSize - x);
            int h = Math.min(size, atlasSize - y);
            if (w <= 0 || h <= 0) throw new IllegalStateException("invalid atlas region " + w + "x" + h);
            if (!loggedAtlas) {
                loggedAtlas = true;
                System.out.println("[DroidBridgeDualScreen] legacy REAL UI items atlas reached; renderer="
                        + blaze.getClass().getName() + " node=" + item.getClass().getName()
                        + " atlas=" + atlasSize + " item=" + size + " gl=" + textureId
                        + " region=" + x + "," + y + " " + w + "x" + h);
            }
            // A newer blit for the same slot replaces the earlier request if it has not been read
            // yet.
            PENDING.put(slot, new Pending(slot, textureId, x, y, w, h, key, gpuTexture.getClass().getClassLoader(),
                    System.nanoTime(), recapture));
            if (!loggedQueued) {
                loggedQueued = true;
                System.out.println("[DroidBridgeDualScreen] legacy UI-atlas readback deferred until a later render opportunity (same-frame GPU race removed)");
            }
        } catch (Throwable t) { logFailure("queue", t); }
        return true;
    }

    /** Reads back queued atlas regions that are old enough, at most two per call. */
    public static void flushPending() {
        // Does nothing unless the legacy compatibility mode reports itself active.
        if (!Legacy1216Compatibility.active() || PENDING.isEmpty()) return;
        long now = System.nanoTime();
        int readsThisFrame = 0;
        // Iterates over a snapshot, so puts from onAtlasBlit during the loop do not disturb it.
        for (Map.Entry<Integer, Pending> entry : new ArrayList<>(PENDING.entrySet())) {
            // The budget counts every removed request, including those skipped or rejected below,
            // not only successful reads.
            if (readsThisFrame >= 2) break;
            Pending request = entry.getValue();
            if (request == null || now - request.queuedNanos < MIN_DEFER_NANOS) continue;
            // A conditional remove: if onAtlasBlit replaced this slot's request after the
            // snapshot, the newer request stays queued.
            if (!PENDING.remove(entry.getKey(), request)) continue;
            readsThisFrame++;
            try {
                // Skip keys that were cached since queueing; an allowed recapture goes ahead.
                if (!request.recapture && alreadyCachedRaw(request.key)) continue;
                byte[] rgba = readPixels(request.textureId, request.x, request.y, request.w, request.h,
                        request.loader);
                // Four bytes per pixel are expected, so a 16x16 region needs at least 1024 bytes.
                if (rgba == null || rgba.length < request.w * request.h * 4) {
                    throw new IllegalStateException("atlas readback returned "
                            + (rgba == null ? -1 : rgba.length) + " bytes");
                }
                byte[] output = scaleAndFlip(rgba, request.w, request.h, OUTPUT, OUTPUT);
                int alpha = 0;
                for (int i = 3; i < output.length; i += 4) if ((output[i] & 0xff) != 0) alpha++;
                // The request was already removed, so another attempt happens only when
                // onAtlasBlit queues the slot again.
                if (alpha < MIN_ALPHA_PIXELS) {
                    if (!loggedLowAlpha) {
                        loggedLowAlpha = true;
                        System.out.println("[DroidBridgeDualScreen] legacy UI-atlas readback rejected as not-ready; alphaPixels="
                                + alpha + " (will retry later)");
                    }
                    continue;
                }
                byte[] png = encode(OUTPUT, OUTPUT, output);
                if (png == null || png.length < 16) throw new IllegalStateException("PNG encode failed");
                publish(request.key, png);
                if (!loggedSuccess) {
                    loggedSuccess = true;
                    System.out.println("[DroidBridgeDualScreen] legacy captured Minecraft REAL UI-items-atlas pixels after deferred pass; slot="
                            + request.slot + " key=" + request.key + " alphaPixels=" + alpha
                            + " pngBytes=" + png.length);
                }
            } catch (Throwable t) { logFailure("deferred readback", t); }
        }
    }

    /**
     * Only the first failure from any stage is printed, and it shows the innermost cause.
     */
    private static void logFailure(String stage, Throwable throwable) {
        if (!loggedFailure) {
            loggedFailure = true;
            Throwable root = root(throwable);
            System.out.println("[DroidBridgeDualScreen] legacy REAL UI items atlas " + stage
                    + " failed safely: " + root);
        }
    }

    /**
     * Reads every int or Integer field up the hierarchy. A value of -4096 marks the position, and
     * a value of 317 + 19k with k from 0 to 8 gives the slot, so 355 gives slot 2. Both must
     * appear, and if several fields match a slot the last one read wins.
     */
    private static int syntheticSlot(Object o) {
        if (o == null) return -1;
        Integer positionMarked = null;
        Integer slot = null;
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() != int.class && f.getType() != Integer.class) continue;
                try {
                    f.setAccessible(true);
                    Object value = f.get(o);
                    if (!(value instanceof Number)) continue;
                    int n = ((Number) value).intValue();
                    if (n == Y) positionMarked = n;
                    int d = n - X_BASE;
                    // Only slots 0..8 are recognised.
                    if (d >= 0 && d % X_STEP == 0) {
                        int s = d / X_STEP;
                        if (s >= 0 && s < 9) slot = s;
                    }
                } catch (Throwable ignored) {}
            }
        }
        if (positionMarked != null && slot != null) return slot;
        // Fallback: look at the values of no-arg int getters.
        ArrayList<Integer> values = new ArrayList<>();
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getParameterCount() != 0 || (m.getReturnType() != int.class && m.getReturnType() != Integer.class)) continue;
            try { m.setAccessible(true); Object value = m.invoke(o); if (value instanceof Number) values.add(((Number) value).intValue()); } catch (Throwable ignored) {}
        }
        if (!values.contains(Y)) return -1;
        for (int value : values) {
            int d = value - X_BASE;
            if (d >= 0 && d % X_STEP == 0) {
                int s = d / X_STEP;
                if (s >= 0 && s < 9) return s;
            }
        }
        return -1;
    }

    /**
     * Reads the static KEYS array of Legacy1216HotbarTap. Returns null when that value is not a
     * String array or the slot is beyond its length.
     */
    private static String keyForSlot(int slot) throws Exception {
        Field f = keysField;
        if (f == null) {
            f = Legacy1216HotbarTap.class.getDeclaredField("KEYS");
            f.setAccessible(true);
            keysField = f;
        }
        Object value = f.get(null);
        if (!(value instanceof String[])) return null;
        String[] keys = (String[]) value;
        return slot >= 0 && slot < keys.length ? keys[slot] : null;
    }

    /**
     * Checks FabricStackIconCapture's PNG map for the trimmed, lowercased key. Any reflective
     * failure reads as not cached, which lets the capture go ahead.
     */
    private static boolean alreadyCachedRaw(String key) {
        try {
            Field f = pngField;
            if (f == null) {
                f = FabricStackIconCapture.class.getDeclaredField("PNG");
                f.setAccessible(true);
                pngField = f;
            }
            Object value = f.get(null);
            if (!(value instanceof Map<?, ?>)) return false;
            return ((Map<?, ?>) value).containsKey(key.trim().toLowerCase(Locale.ROOT));
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Scans every field of the renderer for an object with a texture() method. A texture labelled
     * with "ui items atlas" and not "depth" is returned at once. Otherwise the first one whose
     * getWidth(0) equals atlasSize is returned, or null when there is none.
     */
    private static Object findColorAtlasView(Object blaze, int atlasSize) throws Exception {
        Object sized = null;
        for (Class<?> c = blaze.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object value = f.get(blaze);
                    if (value == null) continue;
                    Method texture = findNoArg(value.getClass(), "texture");
                    if (texture == null) continue;
                    Object gpuTexture = texture.invoke(value);
                    if (gpuTexture == null) continue;
                    String label = stringNoArgs(gpuTexture, "getLabel");
                    int width = intOneArg(gpuTexture, "getWidth", 0);
                    if (sized == null && width == atlasSize) sized = value;
                    if (label != null) {
                        String lower = label.toLowerCase(Locale.ROOT);
                        if (lower.contains("ui items atlas") && !lower.contains("depth")) return value;
                    }
                } catch (Throwable ignored) {}
            }
        }
        return sized;
    }

    /**
     * Both passes stop after the class whose direct superclass is
     * com.mojang.blaze3d.textures.GpuTexture, so members of that base class are never examined.
     * Returns -1 when no positive value is found.
     */
    private static int resolveGlTextureId(Object gpuTexture) throws Exception {
        // Prefer a single no-arg int getter, then fall back to a final positive int field.
        for (Class<?> c = gpuTexture.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            ArrayList<Method> candidates = new ArrayList<>();
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0) continue;
                if (m.getReturnType() == int.class || m.getReturnType() == Integer.class) candidates.add(m);
            }
            // Only a class with exactly one such getter is trusted; with two or more, the getter
            // pass moves on to the superclass.
            if (candidates.size() == 1) {
                Method m = candidates.get(0); m.setAccessible(true);
                Object value = m.invoke(gpuTexture);
                if (value instanceof Number && ((Number) value).intValue() > 0) return ((Number) value).intValue();
            }
            if (c.getSuperclass() != null && "com.mojang.blaze3d.textures.GpuTexture".equals(c.getSuperclass().getName())) break;
        }
        for (Class<?> c = gpuTexture.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                    try { f.setAccessible(true); int value = f.getInt(gpuTexture); if (value > 0 && Modifier.isFinal(f.getModifiers())) return value; } catch (Throwable ignored) {}
                }
            }
            if (c.getSuperclass() != null && "com.mojang.blaze3d.textures.GpuTexture".equals(c.getSuperclass().getName())) break;
        }
        return -1;
    }

    /**
     * Delegates to VanillaBlitCapture's private static readPixelsFromTexture, resolving the method
     * once.
     */
    private static byte[] readPixels(int textureId, int x, int y, int w, int h, ClassLoader loader) throws Exception {
        Method m = readPixels;
        if (m == null) {
            m = VanillaBlitCapture.class.getDeclaredMethod("readPixelsFromTexture",
                    int.class, int.class, int.class, int.class, int.class, ClassLoader.class);
            m.setAccessible(true); readPixels = m;
        }
        return (byte[]) m.invoke(null, textureId, x, y, w, h, loader);
    }

    /**
     * Uses the same caching pattern for VanillaBlitCapture.encodeRgbaPng.
     */
    private static byte[] encode(int w, int h, byte[] rgba) throws Exception {
        Method m = encodePng;
        if (m == null) { m = VanillaBlitCapture.class.getDeclaredMethod("encodeRgbaPng",
                int.class, int.class, byte[].class); m.setAccessible(true); encodePng = m; }
        return (byte[]) m.invoke(null, w, h, rgba);
    }

    /**
     * Publishes through VanillaBlitCapture.publishPng. The alias step then reads a static Set
     * named PENDING from FabricStackIconCapture by reflection, and any failure there is ignored.
     */
    private static void publish(String key, byte[] png) throws Exception {
        Method m = publishPng;
        if (m == null) { m = VanillaBlitCapture.class.getDeclaredMethod("publishPng", String.class, byte[].class); m.setAccessible(true); publishPng = m; }
        m.invoke(null, key, png);
        // For white-banner keys, also publish the PNG under a single other pending
        // white-banner key, if exactly one exists.
        try {
            String stableKey = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
            if (!stableKey.startsWith("minecraft:white_banner#db-")) return;
            Field pending = FabricStackIconCapture.class.getDeclaredField("PENDING");
            pending.setAccessible(true);
            Object value = pending.get(null);
            if (!(value instanceof Set<?>)) return;
            String aliasKey = null; int matches = 0;
            Object[] pendingKeys = ((Set<?>) value).toArray();
            for (int index = 0; index < pendingKeys.length; index++) {
                Object entry = pendingKeys[index];
                if (!(entry instanceof String)) continue;
                String candidate = ((String) entry).trim().toLowerCase(Locale.ROOT);
                if (candidate.startsWith("minecraft:white_banner#db-") && !candidate.equals(stableKey)) {
                    matches++; aliasKey = candidate;
                    if (matches > 1) break;
                }
            }
            // Several candidates are ambiguous, so none of them is aliased.
            if (matches == 1 && aliasKey != null) {
                Method aliasPublish = VanillaBlitCapture.class.getDeclaredMethod("publishPng", String.class, byte[].class);
                aliasPublish.setAccessible(true); aliasPublish.invoke(null, aliasKey, png);
                System.out.println("[DroidBridgeDualScreen] legacy white-banner copied-stack alias bridged captured atlas pixels to pending state key (Ominous Banner fallback)");
            }
        } catch (Throwable ignored) { /* the main key is already published */ }
    }

    /**
     * Nearest-neighbour resampling: output pixel (x, y) copies source column x*sw/dw from row
     * sh-1-y*sh/dh. Example: scaling 16 to 64, output row 0 comes from source row 15, and output
     * column 5 comes from source column 1.
     */
    private static byte[] scaleAndFlip(byte[] source, int sw, int sh, int dw, int dh) {
        byte[] out = new byte[dw * dh * 4];
        for (int y = 0; y < dh; y++) {
            // Rows are flipped vertically while scaling.
            int sy = Math.min(sh - 1, y * sh / dh);
            int srcRow = sh - 1 - sy;
            for (int x = 0; x < dw; x++) {
                int sx = Math.min(sw - 1, x * sw / dw);
                int src = (srcRow * sw + sx) * 4;
                int dst = (y * dw + x) * 4;
                out[dst] = source[src]; out[dst + 1] = source[src + 1];
                out[dst + 2] = source[src + 2]; out[dst + 3] = source[src + 3];
            }
        }
        return out;
    }

    private static Object invokeNoArgs(Object target, String name) throws Exception {
        Method m = findNoArg(target.getClass(), name); if (m == null) return null;
        m.setAccessible(true); return m.invoke(target);
    }

    private static String stringNoArgs(Object target, String name) {
        try { Object value = invokeNoArgs(target, name); return value == null ? null : String.valueOf(value); }
        catch (Throwable ignored) { return null; }
    }

    /**
     * Calls the first one-argument int method with this name found up the hierarchy. A non-number
     * result gives -1, and so does finding no such method or having every call throw.
     */
    private static int intOneArg(Object target, String name, int arg) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != 1) continue;
                Class<?> p = m.getParameterTypes()[0];
                if (p != int.class && p != Integer.class) continue;
                try { m.setAccessible(true); Object value = m.invoke(target, arg); return value instanceof Number ? ((Number) value).intValue() : -1; }
                catch (Throwable ignored) { }
            }
        }
        return -1;
    }

    /**
     * This version also makes the method accessible before returning it.
     */
    private static Method findNoArg(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try { Method m = c.getDeclaredMethod(name); m.setAccessible(true); return m; } catch (Throwable ignored) {}
        }
        return null;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Stops at a cause that points to itself, which prevents an endless loop.
     */
    private static Throwable root(Throwable t) {
        Throwable cursor = t;
        while (cursor.getCause() != null && cursor.getCause() != cursor) cursor = cursor.getCause();
        return cursor;
    }
}
