/*
 * Reads the pixels of one GUI item atlas slot back from its OpenGL texture and turns them into a
 * 64x64 RGBA PNG, reaching game objects only through reflection. readExactSlotPng follows the
 * slot's textureView to its texture, converts the slot's UV bounds into a pixel rectangle,
 * resolves a GL texture id and hands the read to LegacySafeTextureReadback. It then flips and
 * centers the rows, rejects fully transparent results, and calls encodeRgbaPng. publishPng stores
 * a result in the static maps of FabricStackIconCapture under a trimmed, lower-cased key. The
 * member, invokeRequired and compatible helpers do all name-based lookups, and the entry point
 * capture forwards directly to DroidBridge261Blaze3DCapture.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * GUI item atlas slot capture: reads a slot region back from its OpenGL texture
 * and encodes it as a 64x64 RGBA PNG.
 */
final class VanillaBlitCapture {
    private static final String PREFIX = "[DroidBridgeDualScreen] ";
    /**
     * Keys held here are removed by the thread that unlockLater starts once its delay has passed;
     * the set is synchronized because that removal happens off the caller's thread.
     */
    private static final Set<String> ACTIVE = Collections.synchronizedSet(new HashSet<String>());
    private static volatile boolean logged;
    private static volatile boolean loggedSlotShape;
    /**
     * Set on the first readExactSlotPng call so the texture class, atlas size, slot rectangle and
     * member list are printed once per run.
     */
    private static volatile boolean loggedTextureShape;
    /**
     * Width and height of every PNG this class produces; smaller slots are padded with transparent
     * pixels and larger ones are cut to this size.
     */
    private static final int CAPTURE_SIZE = 64;

    private VanillaBlitCapture() { }

    static void capture(Object atlas, Object texture, Object slot, String key) {
        DroidBridge261Blaze3DCapture.capture(atlas, texture, slot, key);
    }

    /**
     * Throws instead of returning null on each failure (missing view or texture, bad region, no GL
     * id, wrong byte count, all pixels transparent), so the message tells which step failed.
     */
    private static byte[] readExactSlotPng(Object atlas, Object slot) throws Exception {
        Object sv = member(slot, "textureView");
        if (sv == null) throw new IllegalStateException("SlotView.textureView unavailable");
        Object tex = member(sv, "texture");
        if (tex == null) throw new IllegalStateException("SlotView texture unavailable");

        int atlasSize = ((Number) invokeRequired(atlas, "textureSize")).intValue();
        float u0 = ((Number) memberRequired(slot, "u0")).floatValue();
        float v0 = ((Number) memberRequired(slot, "v0")).floatValue();
        float u1 = ((Number) memberRequired(slot, "u1")).floatValue();
        float v1 = ((Number) memberRequired(slot, "v1")).floatValue();

        // UVs are fractions of the atlas, so multiplying by textureSize gives pixels; e.g. atlas
        // 512, u0 0.125, u1 0.15625 gives px 64 and pw 16. Taking min and abs lets flipped UVs
        // still yield a positive rectangle.
        int px = clamp(Math.round(Math.min(u0, u1) * atlasSize), 0, Math.max(0, atlasSize - 1));
        int py = clamp(Math.round(Math.min(v0, v1) * atlasSize), 0, Math.max(0, atlasSize - 1));
        int pw = Math.max(1, Math.round(Math.abs(u1 - u0) * atlasSize));
        int ph = Math.max(1, Math.round(Math.abs(v1 - v0) * atlasSize));
        // Trims the rectangle at the atlas edge; the earlier clamp keeps px below atlasSize, so pw
        // stays at least 1 unless atlasSize is 0, in which case readW becomes 0 and the check
        // below throws.
        pw = Math.min(pw, atlasSize - px);
        ph = Math.min(ph, atlasSize - py);

        int readW = Math.min(CAPTURE_SIZE, pw);
        int readH = Math.min(CAPTURE_SIZE, ph);
        if (readW <= 0 || readH <= 0) throw new IllegalStateException("invalid SlotView region " + pw + "x" + ph);

        if (!loggedTextureShape) {
            loggedTextureShape = true;
            System.out.println(PREFIX + "natural hotbar 1.1.52 source texture=" + tex.getClass().getName()
                    + " atlas=" + atlasSize + " slot=" + pw + "x" + ph + " at " + px + "," + py
                    + " members=" + textureMemberNames(tex.getClass()));
        }

        // The id must be positive; resolveGlTextureId reports failure as -1.
        int glId = resolveGlTextureId(tex);
        if (glId <= 0) throw new IllegalStateException("unable to resolve OpenGL texture id from " + tex.getClass().getName());

        byte[] rawReadback = readPixelsFromTexture(glId, px, py, readW, readH, tex.getClass().getClassLoader());
        if (rawReadback == null || rawReadback.length != readW * readH * 4) {
            throw new IllegalStateException("OpenGL readback returned wrong byte count");
        }

        // Center the slot in the output and keep the rest transparent. For 16px
        // slots this avoids resizing while still respecting alpha/transparency.
        byte[] rgba = new byte[CAPTURE_SIZE * CAPTURE_SIZE * 4];
        // Offset that centers the read region, e.g. a 16x16 slot starts at (24,24) in the 64x64
        // buffer; max(0, ...) guards the case where the region is already 64 wide.
        int dx = Math.max(0, (CAPTURE_SIZE - readW) / 2);
        int dy = Math.max(0, (CAPTURE_SIZE - readH) / 2);
        for (int y = 0; y < readH; y++) {
            int srcY = readH - 1 - y; // OpenGL origin is bottom-left.
            System.arraycopy(rawReadback, srcY * readW * 4, rgba, ((dy + y) * CAPTURE_SIZE + dx) * 4, readW * 4);
        }
        // Counts pixels whose alpha byte (every fourth byte, from index 3) is nonzero, so a read
        // that returned only empty texels is reported as an error and never published.
        int visible = 0;
        for (int i = 3; i < rgba.length; i += 4) if ((rgba[i] & 0xff) != 0) visible++;
        if (visible == 0) throw new IllegalStateException("OpenGL readback contains 0 non-transparent pixels");
        return encodeRgbaPng(CAPTURE_SIZE, CAPTURE_SIZE, rgba);
    }

    private static byte[] readPixelsFromTexture(int glId, int px, int py, int readW, int readH, ClassLoader loader) throws Exception {
        return LegacySafeTextureReadback.readPixelsFromTexture(glId, px, py, readW, readH, loader);
    }

    /**
     * Tries three passes in order and returns the first positive int: zero-arg methods from a
     * fixed name list, then fields with exact names searched up the class chain, then any int or
     * Integer field whose lower-cased name contains "id" or "handle". Returns -1 if none match.
     */
    private static int resolveGlTextureId(Object tex) throws Exception {
        for (String m : new String[]{"glId", "getGlId", "getId", "id", "textureId", "getTextureId"}) {
            try {
                Object v = invokeRequired(tex, m);
                // Non-numeric or non-positive results fall through to the next name rather than
                // ending the search.
                if (v instanceof Number && ((Number) v).intValue() > 0) return ((Number) v).intValue();
            } catch (Throwable ignored) { }
        }
        for (String f : new String[]{"glId", "id", "textureId", "handle"}) {
            for (Class<?> c = tex.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(f);
                    if (field.getType() == int.class || field.getType() == Integer.class) {
                        field.setAccessible(true);
                        int id = ((Number) field.get(tex)).intValue();
                        if (id > 0) return id;
                    }
                } catch (Throwable ignored) { }
            }
        }
        for (Class<?> c = tex.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() != int.class && field.getType() != Integer.class) continue;
                String n = field.getName().toLowerCase(Locale.ROOT);
                if (!n.contains("id") && !n.contains("handle")) continue;
                try {
                    field.setAccessible(true);
                    int id = ((Number) field.get(tex)).intValue();
                    if (id > 0) return id;
                } catch (Throwable ignored) { }
            }
        }
        return -1;
    }

    /**
     * Puts the PNG under the normalized key, then removes the same key from FAILED_AT and PENDING
     * when those fields exist and have the expected type; a missing field there is ignored, but a
     * missing PNG field throws.
     */
    private static void publishPng(String key, byte[] png) throws Exception {
        Field pngField = FabricStackIconCapture.class.getDeclaredField("PNG");
        pngField.setAccessible(true);
        Map<String, byte[]> pngMap = (Map<String, byte[]>) pngField.get(null);
        // Normalizing here means "Stone " and "stone" share one entry.
        String normalized = key.trim().toLowerCase(Locale.ROOT);
        pngMap.put(normalized, png);
        try {
            Field failed = FabricStackIconCapture.class.getDeclaredField("FAILED_AT");
            failed.setAccessible(true);
            Object o = failed.get(null);
            if (o instanceof Map) ((Map<?, ?>) o).remove(normalized);
        } catch (Throwable ignored) { }
        try {
            Field pending = FabricStackIconCapture.class.getDeclaredField("PENDING");
            pending.setAccessible(true);
            Object o = pending.get(null);
            if (o instanceof Set) ((Set<?>) o).remove(normalized);
        } catch (Throwable ignored) { }
    }

    /**
     * Builds the PNG standard layout: signature, IHDR (8 bits per channel, color type 6 for RGBA,
     * default compression, filter and no interlace), one zlib-compressed IDAT, then an empty IEND.
     */
    private static byte[] encodeRgbaPng(int w, int h, byte[] rgba) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(rgba.length / 2 + 256);
        out.write(new byte[]{(byte)0x89,'P','N','G',13,10,26,10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream(13);
        writeInt(ihdr, w); writeInt(ihdr, h); ihdr.write(8); ihdr.write(6); ihdr.write(0); ihdr.write(0); ihdr.write(0);
        writeChunk(out, "IHDR", ihdr.toByteArray());
        // Each scanline is prefixed with filter byte 0 (none), so a 64x64 image gives (64*4+1)*64
        // = 16448 raw bytes before compression.
        byte[] raw = new byte[(w * 4 + 1) * h];
        int src = 0, dst = 0;
        for (int y = 0; y < h; y++) {
            raw[dst++] = 0;
            System.arraycopy(rgba, src, raw, dst, w * 4);
            src += w * 4; dst += w * 4;
        }
        Deflater deflater = new Deflater(6);
        deflater.setInput(raw); deflater.finish();
        ByteArrayOutputStream deflated = new ByteArrayOutputStream(raw.length / 2);
        byte[] tmp = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(tmp);
            // Stops if the deflater produces nothing while asking for more input, which keeps the
            // loop from spinning after all input is consumed.
            if (n <= 0 && deflater.needsInput()) break;
            deflated.write(tmp, 0, n);
        }
        deflater.end();
        writeChunk(out, "IDAT", deflated.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Chunk layout is big-endian length, four-byte type, data, then a CRC32 taken over type and
     * data only, not the length.
     */
    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        byte[] t = type.getBytes("ISO-8859-1");
        writeInt(out, data.length); out.write(t); out.write(data);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data); writeInt(out, (int) crc.getValue());
    }

    /**
     * Writes v as four bytes, most significant first, as PNG requires.
     */
    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write((v >>> 24) & 0xff); out.write((v >>> 16) & 0xff); out.write((v >>> 8) & 0xff); out.write(v & 0xff);
    }

    private static final int GL_NO_ERROR = 0;
    private static final int GL_TEXTURE_2D = 0x0DE1;
    private static final int GL_RGBA = 0x1908;
    private static final int GL_UNSIGNED_BYTE = 0x1401;
    private static final int GL_PACK_ALIGNMENT = 0x0D05;
    private static final int GL_READ_BUFFER = 0x0C02;
    private static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    private static final int GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;
    private static final int GL_COLOR_ATTACHMENT0 = 0x8CE0;
    private static final int GL_FRAMEBUFFER_COMPLETE = 0x8CD5;

    /**
     * Any reflection failure reads as GL_NO_ERROR, which also ends drainGlErrors' loop at once.
     */
    private static int glError(Class<?> gl) {
        try { return ((Number) invokeStaticRequired(gl, "glGetError")).intValue(); }
        catch (Throwable ignored) { return GL_NO_ERROR; }
    }

    /**
     * Calls glGetError at most 16 times, stopping at the first GL_NO_ERROR, so stale errors are
     * cleared without looping forever if the call keeps failing.
     */
    private static void drainGlErrors(Class<?> gl) {
        try { for (int i = 0; i < 16 && glError(gl) != GL_NO_ERROR; i++) { } } catch (Throwable ignored) { }
    }

    /**
     * For each name, tries the supplied loader without initializing the class, then the default
     * loader; returns the first class that loads, or null when none do.
     */
    private static Class<?> firstClass(ClassLoader loader, String... names) {
        for (String name : names) {
            try { return Class.forName(name, false, loader); } catch (Throwable ignored) { }
            try { return Class.forName(name); } catch (Throwable ignored) { }
        }
        return null;
    }

    /**
     * Runs on a new thread that sleeps for ms and then removes the key from ACTIVE; an interrupt
     * only shortens the wait, and the key is still removed.
     */
    private static void unlockLater(final String key, final long ms) {
        new Thread(new Runnable() {
            public void run() {
                try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
                ACTIVE.remove(key);
            }
        }, "DroidBridge-NaturalIconUnlock").start();
    }

    /**
     * Loads GuiItemAtlas through the owner's class loader and returns the first non-null field,
     * from the owner's class upward, whose type is that class or a subtype. Throws if the atlas
     * class cannot be loaded.
     */
    private static Object findAtlas(Object owner) throws Exception {
        Class<?> atlasClass = Class.forName("net.minecraft.client.gui.render.GuiItemAtlas", false, owner.getClass().getClassLoader());
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (atlasClass.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(owner);
                    if (value != null) return value;
                }
            }
        }
        return null;
    }

    /**
     * Tries a zero-arg method first and returns its result even when it is null; only if no such
     * method can be called does it look for a field of that name up the class chain.
     */
    private static Object member(Object target, String name) {
        if (target == null) return null;
        try { return invokeRequired(target, name); } catch (Throwable ignored) { }
        Class<?> c = target.getClass();
        while (c != null) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(target); }
            catch (Throwable ignored) { }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * A member that exists but holds null is reported the same way as one that is missing.
     */
    private static Object memberRequired(Object target, String name) throws Exception {
        Object v = member(target, name);
        if (v == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        return v;
    }

    private static Object invokeStaticRequired(Class<?> type, String name, Object... args) throws Exception {
        Method m = compatible(type, name, true, args);
        if (m == null) throw new NoSuchMethodException(type.getName() + "." + name + "/" + args.length);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static Object invokeRequired(Object target, String name, Object... args) throws Exception {
        if (target == null) throw new NullPointerException("target for " + name);
        Method m = compatible(target.getClass(), name, false, args);
        if (m == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name + "/" + args.length);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /**
     * Walks the class and its superclasses and returns the first declared method whose name,
     * parameter count, static flag and argument types all fit. Overloads within one class come in
     * the order that getDeclaredMethods gives, which is not specified.
     */
    private static Method compatible(Class<?> type, String name, boolean staticWanted, Object[] args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length || Modifier.isStatic(m.getModifiers()) != staticWanted) continue;
                Class<?>[] params = m.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < params.length; i++) if (!assignable(params[i], args[i])) { ok = false; break; }
                if (ok) return m;
            }
        }
        return null;
    }

    /**
     * A null argument fits any reference type. A primitive parameter accepts only its exact
     * wrapper, with no widening, so an Integer argument does not match a long parameter.
     */
    private static boolean assignable(Class<?> param, Object arg) {
        if (arg == null) return !param.isPrimitive();
        Class<?> a = arg.getClass();
        if (!param.isPrimitive()) return param.isAssignableFrom(a);
        if (param == int.class) return a == Integer.class;
        if (param == long.class) return a == Long.class;
        if (param == boolean.class) return a == Boolean.class;
        if (param == float.class) return a == Float.class;
        if (param == double.class) return a == Double.class;
        if (param == short.class) return a == Short.class;
        if (param == byte.class) return a == Byte.class;
        if (param == char.class) return a == Character.class;
        return false;
    }

    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    /**
     * Lists up to 24 declared methods as name/parameterCount joined by '|'.
     */
    private static String methodNames(Class<?> c) {
        StringBuilder sb = new StringBuilder(); int n = 0;
        for (Method m : c.getDeclaredMethods()) {
            if (n++ > 0) sb.append('|');
            sb.append(m.getName()).append('/').append(m.getParameterCount());
            if (n >= 24) break;
        }
        return sb.toString();
    }

    /**
     * Lists up to 30 entries across the class chain: every declared field as name:Type and
     * zero-arg methods as name():ReturnType, all sharing one counter.
     */
    private static String textureMemberNames(Class<?> c) {
        StringBuilder sb = new StringBuilder(); int n = 0;
        for (Class<?> cur = c; cur != null && n < 30; cur = cur.getSuperclass()) {
            for (Field f : cur.getDeclaredFields()) {
                if (n++ > 0) sb.append('|');
                sb.append(f.getName()).append(':').append(f.getType().getSimpleName());
                if (n >= 30) break;
            }
            for (Method m : cur.getDeclaredMethods()) {
                if (n >= 30) break;
                if (m.getParameterCount() == 0) {
                    if (n++ > 0) sb.append('|');
                    sb.append(m.getName()).append("():").append(m.getReturnType().getSimpleName());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Unwraps nested InvocationTargetException layers until it reaches a different exception type
     * or one without a cause.
     */
    private static Throwable root(Throwable t) {
        Throwable cur = t;
        while (cur instanceof InvocationTargetException && cur.getCause() != null) cur = cur.getCause();
        return cur;
    }
}
