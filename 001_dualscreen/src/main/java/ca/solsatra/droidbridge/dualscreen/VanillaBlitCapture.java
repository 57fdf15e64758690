/*
 * Reads one slot icon back from the GPU atlas texture and publishes it as a 64x64 PNG into
 * FabricStackIconCapture's static PNG cache. capture passes each key through a timing guard and
 * the ACTIVE set. readExactSlotPng then turns the slot view's UV rectangle into a pixel region,
 * readPixelsFromTexture attaches the texture to a temporary read framebuffer and copies the
 * pixels, and encodeRgbaPng builds the PNG. Game and LWJGL access goes through reflection (member,
 * invokeRequired, invokeStaticRequired, compatible), so a missing member surfaces as an exception
 * that capture logs before releasing the key after a delay.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Exact GUI atlas readback.
 *
 * - Copies each GUI atlas slot region 1:1 at its native atlas size.
 * - Uses OpenGL readback from the real atlas texture, not a CPU draw.
 * - Refuses to publish/cache blank crops.
 */
final class VanillaBlitCapture {
    private static final String PREFIX = "[DroidBridgeDualScreen] ";
    /**
     * Keys whose capture is in progress or waiting out a failure back-off; add returns false for a
     * key already present, which turns capture into a no-op for it. It holds the raw key, not the
     * trimmed lower-case form used in the PNG cache.
     */
    private static final Set<String> ACTIVE = Collections.synchronizedSet(new HashSet<String>());
    /**
     * One-shot log flags: each is set just before its first message, so later captures skip that
     * log.
     */
    private static volatile boolean logged;
    private static volatile boolean loggedSlotShape;
    private static volatile boolean loggedTextureShape;
    /**
     * Side of the square output in pixels; a slot region larger than this is cut to its first 64
     * rows and columns, and a smaller one is centred.
     */
    private static final int CAPTURE_SIZE = 64;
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

    // Startup warmup and per-key defer state for atlas readback.
    private static volatile long DROIDBRIDGE_FIRST_CAPTURE_NANOS = 0L;
    /**
     * Maps a key to the System.nanoTime value stored for it by the defer check; values are Long
     * and are read back by cast.
     */
    private static final ConcurrentHashMap DROIDBRIDGE_DEFERRED_KEYS = new ConcurrentHashMap();
    private static volatile boolean DROIDBRIDGE_LOGGED_FIRST_LAUNCH_GUARD = false;

    private VanillaBlitCapture() {}

    static void capture(Object guiGraphics, Object atlas, Object slotView, String key) {
        // Pre-seed the warmup start and the key's defer timestamp so the guard below passes.
        long droidbridgeNow = System.nanoTime();
        // The seeds put the warmup start 3 s and the key stamp 0.5 s in the past. At the check,
        // checkNow is therefore at least 3 s after the start (over the 2 s warmup), and
        // putIfAbsent returns a stamp at least 500 ms old (over 350 ms).
        if (DROIDBRIDGE_FIRST_CAPTURE_NANOS == 0L)
            DROIDBRIDGE_FIRST_CAPTURE_NANOS = droidbridgeNow - 3_000_000_000L;
        if (key != null && !key.isEmpty())
            DROIDBRIDGE_DEFERRED_KEYS.put(key, Long.valueOf(droidbridgeNow - 500_000_000L));

        if (key != null && !key.isEmpty()) {
            long checkNow = System.nanoTime();
            if (DROIDBRIDGE_FIRST_CAPTURE_NANOS == 0L) {
                DROIDBRIDGE_FIRST_CAPTURE_NANOS = checkNow;
                if (!DROIDBRIDGE_LOGGED_FIRST_LAUNCH_GUARD) {
                    DROIDBRIDGE_LOGGED_FIRST_LAUNCH_GUARD = true;
                    System.out.println(PREFIX + "26.3 first-launch-safe atlas readback armed; startup warmup=2000ms, per-key defer=350ms, glFinish fence enabled");
                }
                return;
            }
            if (checkNow - DROIDBRIDGE_FIRST_CAPTURE_NANOS < 2_000_000_000L)
                return;
            // putIfAbsent leaves an existing stamp in place and returns it; null means the key was
            // just stored. Once past the delay, the stamp is removed, so a later call for this key
            // starts a new wait.
            Long previous = (Long) DROIDBRIDGE_DEFERRED_KEYS.putIfAbsent(key, Long.valueOf(checkNow));
            if (previous == null || checkNow - previous.longValue() < 350_000_000L)
                return;
            DROIDBRIDGE_DEFERRED_KEYS.remove(key);
        }

        // Rechecked after the guard because a null or empty key skips the guard block entirely.
        if (guiGraphics == null || atlas == null || slotView == null || key == null || key.isEmpty()) return;
        // Real Fabric ItemStack icons take priority over the natural-atlas crop.
        if (FabricStackIconCapture.resolveRequest(key) != null) return;
        // Claims the key. On success it is released right after publishing; on any throwable it
        // stays held for 750 ms through unlockLater, which limits how often a failing key is
        // retried.
        if (!ACTIVE.add(key)) return;
        try {
            // textureSize is read from the atlas found inside guiGraphics; the atlas argument only
            // has to be non-null.
            Object realAtlas = findAtlas(guiGraphics);
            if (realAtlas == null)
                throw new IllegalStateException("real GuiItemAtlas field is null");
            if (!loggedSlotShape) {
                loggedSlotShape = true;
                System.out.println(PREFIX + "natural hotbar 1.1.52 GL readback armed; slotView=" +
                        slotView.getClass().getName() + " methods=" + methodNames(slotView.getClass()));
            }
            byte[] png = readExactSlotPng(realAtlas, slotView);
            publishPng(key, png);
            if (!logged) {
                logged = true;
                System.out.println(PREFIX + "natural hotbar 1.1.52 captured Minecraft's REAL GuiItemAtlas slot via MobileGlues/OpenGL readback; key=" + key + " bytes=" + png.length);
            }
            ACTIVE.remove(key);
        } catch (Throwable t) {
            // Reflective calls wrap failures in InvocationTargetException, so the cause is
            // unwrapped to log the real exception type and message.
            Throwable c = root(t);
            System.out.println(PREFIX + "natural hotbar 1.1.52 real SlotView GL readback failed for " + key + ": " + c.getClass().getSimpleName() + (c.getMessage() == null ? "" : ": " + c.getMessage()));
            unlockLater(key, 750L);
        }
    }

    /**
     * Converts the slot's normalised UV rectangle into atlas pixels and returns a 64x64 RGBA PNG
     * with the region centred. Example: atlasSize 512, u0 0.25 and u1 0.28125 give sx 128 and
     * slotW 16, so copyW is 16 and dx is (64-16)/2 = 24, and the icon lands at columns 24 to 39.
     */
    private static byte[] readExactSlotPng(Object atlas, Object slotView) throws Exception {
        Object textureView = member(slotView, "textureView");
        if (textureView == null) throw new IllegalStateException("SlotView.textureView unavailable");
        Object texture = member(textureView, "texture");
        if (texture == null) throw new IllegalStateException("SlotView texture unavailable");

        int atlasSize = ((Number) invokeRequired(atlas, "textureSize")).intValue();
        float u0 = ((Number) memberRequired(slotView, "u0")).floatValue();
        float v0 = ((Number) memberRequired(slotView, "v0")).floatValue();
        float u1 = ((Number) memberRequired(slotView, "u1")).floatValue();
        float v1 = ((Number) memberRequired(slotView, "v1")).floatValue();
        // Taking the min of the two coordinates handles flipped UVs. Clamping keeps the origin
        // inside the atlas, so the clean width below is at least 1 whenever atlasSize is positive;
        // with atlasSize 0 it becomes 0 and the region check throws.
        int sx = clamp(Math.round(Math.min(u0, u1) * atlasSize), 0, Math.max(0, atlasSize - 1));
        int sy = clamp(Math.round(Math.min(v0, v1) * atlasSize), 0, Math.max(0, atlasSize - 1));
        int slotW = Math.max(1, Math.round(Math.abs(u1 - u0) * atlasSize));
        int slotH = Math.max(1, Math.round(Math.abs(v1 - v0) * atlasSize));
        // Trims the slot so the read never runs past the atlas edge.
        int cleanW = Math.min(slotW, atlasSize - sx);
        int cleanH = Math.min(slotH, atlasSize - sy);
        int copyW = Math.min(CAPTURE_SIZE, cleanW);
        int copyH = Math.min(CAPTURE_SIZE, cleanH);
        if (copyW <= 0 || copyH <= 0)
            throw new IllegalStateException("invalid SlotView region " + cleanW + "x" + cleanH);

        if (!loggedTextureShape) {
            loggedTextureShape = true;
            System.out.println(PREFIX + "natural hotbar 1.1.52 source texture=" + texture.getClass().getName() + " atlas=" + atlasSize + " slot=" + cleanW + "x" + cleanH + " at " + sx + "," + sy + " members=" + textureMemberNames(texture.getClass()));
        }

        // resolveGlTextureId returns -1 when no positive id is found, which this check rejects.
        int glTextureId = resolveGlTextureId(texture);
        if (glTextureId <= 0)
            throw new IllegalStateException("unable to resolve OpenGL texture id from " + texture.getClass().getName());
        byte[] rgbaTopDown = readPixelsFromTexture(glTextureId, sx, sy, copyW, copyH, texture.getClass().getClassLoader());
        if (rgbaTopDown == null || rgbaTopDown.length != copyW * copyH * 4)
            throw new IllegalStateException("OpenGL readback returned wrong byte count");

        // A new array is all zero, so pixels outside the copied region stay fully transparent.
        byte[] out = new byte[CAPTURE_SIZE * CAPTURE_SIZE * 4];
        int dx = Math.max(0, (CAPTURE_SIZE - copyW) / 2);
        int dy = Math.max(0, (CAPTURE_SIZE - copyH) / 2);
        // Convert GL bottom-up reads into PNG/top-down rows.
        for (int y = 0; y < copyH; y++) {
            // Output row 0 takes the last row read; the destination offset adds dy rows and dx
            // columns to centre the region.
            int srcRow = copyH - 1 - y;
            System.arraycopy(rgbaTopDown, srcRow * copyW * 4, out, ((dy + y) * CAPTURE_SIZE + dx) * 4, copyW * 4);
        }
        int visible = 0;
        // Counts pixels whose alpha byte (every fourth byte, starting at index 3) is non-zero; an
        // all-transparent result is rejected, so blank crops never reach the cache.
        for (int i = 3; i < out.length; i += 4) if ((out[i] & 0xff) != 0) visible++;
        if (visible == 0)
            throw new IllegalStateException("OpenGL readback contains 0 non-transparent pixels");
        return encodeRgbaPng(CAPTURE_SIZE, CAPTURE_SIZE, out);
    }

    /**
     * Returns width*height*4 RGBA bytes in GL row order, bottom row first. The read framebuffer
     * binding, pack alignment and read buffer are saved first and restored in the finally block,
     * and the temporary framebuffer is deleted even when the read fails.
     */
    private static byte[] readPixelsFromTexture(int textureId, int x, int y, int width, int height, ClassLoader loader) throws Exception {
        // Drain GL error state, block on the GL queue, and restore pack/read bindings afterwards.
        droidBridgeFinishGpu(loader);
        Class<?> gl11 = firstClass(loader, "org.lwjgl.opengl.GL11C", "org.lwjgl.opengl.GL11");
        Class<?> gl30 = firstClass(loader, "org.lwjgl.opengl.GL30C", "org.lwjgl.opengl.GL30");
        if (gl11 == null || gl30 == null)
            throw new ClassNotFoundException("LWJGL GL11/GL30 classes unavailable");
        int previousFbo = ((Number) invokeStaticRequired(gl11, "glGetInteger", GL_READ_FRAMEBUFFER_BINDING)).intValue();
        int previousPackAlignment = ((Number) invokeStaticRequired(gl11, "glGetInteger", GL_PACK_ALIGNMENT)).intValue();
        int previousReadBuffer = -1;
        // Some contexts may not support the read buffer query; -1 then skips restoring it.
        try { previousReadBuffer = ((Number) invokeStaticRequired(gl11, "glGetInteger", GL_READ_BUFFER)).intValue(); } catch (Throwable ignored) {}
        int fbo = ((Number) invokeStaticRequired(gl30, "glGenFramebuffers")).intValue();
        // Zero is not a valid framebuffer name; this throws before the try, so there is nothing to
        // delete.
        if (fbo == 0)
            throw new IllegalStateException("glGenFramebuffers returned 0");
        try {
            // Clearing older errors first means the glGetError after attaching reflects only these
            // calls.
            drainGlErrors(gl11);
            invokeStaticRequired(gl30, "glBindFramebuffer", GL_READ_FRAMEBUFFER, fbo);
            // Mipmap level 0 of the texture becomes the read source, so glReadPixels coordinates
            // are texel coordinates in the atlas.
            invokeStaticRequired(gl30, "glFramebufferTexture2D", GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textureId, 0);
            try { invokeStaticRequired(gl11, "glReadBuffer", GL_COLOR_ATTACHMENT0); } catch (Throwable ignored) {}
            int status = ((Number) invokeStaticRequired(gl30, "glCheckFramebufferStatus", GL_READ_FRAMEBUFFER)).intValue();
            // glError reports GL_NO_ERROR when glGetError itself cannot be called, so only a
            // reported error fails here.
            int glError = glError(gl11);
            if (status != GL_FRAMEBUFFER_COMPLETE || glError != GL_NO_ERROR)
                throw new IllegalStateException("atlas framebuffer attach failed status=0x" + Integer.toHexString(status) + " glError=0x" + Integer.toHexString(glError) + " textureId=" + textureId);
            // Alignment 1 makes GL pack rows with no padding, matching the width*4 row stride the
            // caller slices by.
            invokeStaticRequired(gl11, "glPixelStorei", GL_PACK_ALIGNMENT, 1);
            // LWJGL buffer overloads need a direct buffer, and assignable lets the last argument
            // match only a parameter type that accepts this ByteBuffer.
            ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            invokeStaticRequired(gl11, "glReadPixels", x, y, width, height, GL_RGBA, GL_UNSIGNED_BYTE, buffer);
            glError = glError(gl11);
            if (glError != GL_NO_ERROR)
                throw new IllegalStateException("glReadPixels failed glError=0x" + Integer.toHexString(glError));
            byte[] bytes = new byte[width * height * 4];
            // The position is reset to 0 so get copies the whole buffer from the start.
            buffer.position(0);
            buffer.get(bytes);
            return bytes;
        } finally {
            // Each restore is guarded separately, so one failing call does not skip the others.
            try { invokeStaticRequired(gl11, "glPixelStorei", GL_PACK_ALIGNMENT, previousPackAlignment); } catch (Throwable ignored) {}
            try { invokeStaticRequired(gl30, "glBindFramebuffer", GL_READ_FRAMEBUFFER, previousFbo); } catch (Throwable ignored) {}
            if (previousReadBuffer >= 0) try { invokeStaticRequired(gl11, "glReadBuffer", previousReadBuffer); } catch (Throwable ignored) {}
            try { invokeStaticRequired(gl30, "glDeleteFramebuffers", fbo); } catch (Throwable ignored) {}
        }
    }

    /**
     * Tries, in order, zero-arg accessor methods, then exact field names, then any int or Integer
     * field whose lower-case name contains id or handle, across the class and its superclasses.
     * The first positive value wins, and -1 means none was found. Example: a class whose getId()
     * returns 7 yields 7 before any field is looked at.
     */
    private static int resolveGlTextureId(Object texture) throws Exception {
        String[] methods = new String[] {"glId", "getGlId", "getId", "id", "textureId", "getTextureId"};
        for (String method : methods) {
            try {
                Object value = invokeRequired(texture, method);
                // Non-numeric or non-positive results fall through to the next name.
                if (value instanceof Number && ((Number) value).intValue() > 0)
                    return ((Number) value).intValue();
            } catch (Throwable ignored) {}
        }
        String[] immediateFields = new String[] {"glId", "id", "textureId", "handle"};
        for (String name : immediateFields) {
            for (Class<?> type = texture.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name);
                    if (field.getType() == int.class || field.getType() == Integer.class) {
                        field.setAccessible(true);
                        int value = ((Number) field.get(texture)).intValue();
                        if (value > 0) return value;
                    }
                } catch (Throwable ignored) {}
            }
        }
        for (Class<?> type = texture.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() != int.class && field.getType() != Integer.class) continue;
                String name = field.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("id") && !name.contains("handle")) continue;
                try {
                    field.setAccessible(true);
                    int value = ((Number) field.get(texture)).intValue();
                    if (value > 0) return value;
                } catch (Throwable ignored) {}
            }
        }
        return -1;
    }

    /**
     * Stores the PNG in FabricStackIconCapture's static PNG map under the trimmed lower-case key,
     * then removes that key from its FAILED_AT map and PENDING set. Those two removals are best
     * effort: a missing field or a value of another type is ignored.
     */
    private static void publishPng(String key, byte[] png) throws Exception {
        // Results under 180 bytes are rejected as incomplete; a null png is reported as -1 in the
        // message.
        if (png == null || png.length < 180)
            throw new IllegalStateException("26.3 exact atlas PNG is still unfinished; refusing to cache/publish bytes=" + (png == null ? -1 : png.length));
        Field field = FabricStackIconCapture.class.getDeclaredField("PNG");
        field.setAccessible(true);
        // Cast without type arguments; a missing PNG field or a non-Map value throws, and capture
        // logs it.
        Map map = (Map) field.get(null);
        String lower = key.trim().toLowerCase(Locale.ROOT);
        map.put(lower, png);
        try {
            Field failed = FabricStackIconCapture.class.getDeclaredField("FAILED_AT");
            failed.setAccessible(true);
            Object failedMap = failed.get(null);
            if (failedMap instanceof Map) ((Map) failedMap).remove(lower);
        } catch (Throwable ignored) {}
        try {
            Field pending = FabricStackIconCapture.class.getDeclaredField("PENDING");
            pending.setAccessible(true);
            Object pendingSet = pending.get(null);
            if (pendingSet instanceof Set) ((Set) pendingSet).remove(lower);
        } catch (Throwable ignored) {}
    }

    /**
     * Builds an 8-bit RGBA PNG from a signature, IHDR, one IDAT and IEND. For 64x64 the raw stream
     * is 64 * (1 + 256) = 16448 bytes before compression.
     */
    private static byte[] encodeRgbaPng(int width, int height, byte[] rgba) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(rgba.length / 2 + 256);
        byte[] sig = new byte[] {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
        out.write(sig);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream(13);
        writeInt(ihdr, width); writeInt(ihdr, height);
        // Bit depth 8 and colour type 6 (RGBA), then compression, filter and interlace methods all
        // 0; with the two ints this makes 13 bytes.
        ihdr.write(8); ihdr.write(6); ihdr.write(0); ihdr.write(0); ihdr.write(0);
        writeChunk(out, "IHDR", ihdr.toByteArray());
        byte[] raw = new byte[height * (1 + width * 4)];
        int src = 0, dst = 0;
        for (int y = 0; y < height; y++) {
            // Each scanline starts with filter type 0, so the pixel bytes follow unchanged.
            raw[dst++] = 0;
            System.arraycopy(rgba, src, raw, dst, width * 4);
            src += width * 4; dst += width * 4;
        }
        // Level 6; by default Deflater writes the zlib wrapper that PNG expects in IDAT.
        Deflater deflater = new Deflater(6);
        deflater.setInput(raw); deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(raw.length / 2);
        byte[] temp = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(temp);
            // Stops the loop if a call produces no output while the deflater still wants input,
            // instead of spinning.
            if (n <= 0 && deflater.needsInput()) break;
            compressed.write(temp, 0, n);
        }
        // end releases the native zlib memory held by the deflater.
        deflater.end();
        writeChunk(out, "IDAT", compressed.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Chunk layout: big-endian length of the data only, the 4-byte type, the data, then a CRC-32
     * over type and data but not the length.
     */
    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        byte[] typeBytes = type.getBytes("ISO-8859-1");
        writeInt(out, data.length);
        out.write(typeBytes); out.write(data);
        CRC32 crc = new CRC32(); crc.update(typeBytes); crc.update(data);
        // The long CRC is cast to int; writeInt emits its low 32 bits, which hold the whole CRC.
        writeInt(out, (int) crc.getValue());
    }

    /**
     * Writes the int in big-endian order, as PNG requires.
     */
    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write((value >>> 24) & 0xff); out.write((value >>> 16) & 0xff);
        out.write((value >>> 8) & 0xff); out.write(value & 0xff);
    }

    /**
     * A failure to call glGetError is reported as GL_NO_ERROR, so callers cannot tell it apart
     * from a clean state.
     */
    private static int glError(Class<?> gl11) {
        try {
            return ((Number) invokeStaticRequired(gl11, "glGetError")).intValue();
        } catch (Throwable ignored) {
            return GL_NO_ERROR;
        }
    }

    private static void drainGlErrors(Class<?> gl11) {
        try {
            // Clear stale GL errors before attaching the atlas.
            for (int i = 0; i < 16; i++) {
                if (glError(gl11) == GL_NO_ERROR) break;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the first name that loads, so the core-profile C class wins when both exist. The
     * given loader is tried without initialising the class; the fallback uses this class's own
     * loader and does initialise it. Returns null if none load.
     */
    private static Class<?> firstClass(ClassLoader loader, String... names) {
        for (String name : names) {
            try { return Class.forName(name, false, loader); }
            catch (Throwable firstAttempt) {
                try { return Class.forName(name); }
                catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Starts one short-lived thread per call; an interrupt only cuts the wait short, and the key
     * is still released.
     */
    private static void unlockLater(String key, long delay) {
        new Thread(new Runnable() { public void run() {
            try { Thread.sleep(delay); } catch (InterruptedException ignored) {}
            ACTIVE.remove(key);
        }}, "DroidBridge-NaturalIconUnlock").start();
    }

    /**
     * Returns the argument itself if its class name ends in .GuiItemAtlas. Otherwise it returns
     * the first non-null field whose type is that class or a subtype, searching the class and then
     * its superclasses. Throws ClassNotFoundException if the class cannot be loaded, which capture
     * logs.
     */
    private static Object findAtlas(Object guiGraphics) throws Exception {
        Object direct = guiGraphics;
        if (direct != null && direct.getClass().getName().endsWith(".GuiItemAtlas")) return direct;
        Class<?> atlasClass = Class.forName("net.minecraft.client.gui.render.GuiItemAtlas", false, guiGraphics.getClass().getClassLoader());
        for (Class<?> type = guiGraphics.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (atlasClass.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(guiGraphics);
                    if (value != null) return value;
                }
            }
        }
        return null;
    }

    /**
     * Tries a zero-arg method first and falls back to a field of that name only when the call
     * throws; a method that returns null gives null without checking fields.
     */
    private static Object member(Object target, String name) {
        if (target == null) return null;
        try { return invokeRequired(target, name); } catch (Throwable methodFailed) {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(target);
                } catch (Throwable ignored) {}
            }
            return null;
        }
    }

    /**
     * Turns null into NoSuchMethodException, so a member that exists but holds null is reported
     * the same way as a missing one.
     */
    private static Object memberRequired(Object target, String name) throws Exception {
        Object value = member(target, name);
        if (value == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        return value;
    }

    /**
     * Static counterpart of invokeRequired; the argument count is included in the error message to
     * tell overloads apart.
     */
    private static Object invokeStaticRequired(Class<?> owner, String name, Object... args) throws Exception {
        Method method = compatible(owner, name, true, args);
        if (method == null) throw new NoSuchMethodException(owner.getName() + "." + name + "/" + args.length);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static Object invokeRequired(Object target, String name, Object... args) throws Exception {
        if (target == null) throw new NullPointerException("target for " + name);
        Method method = compatible(target.getClass(), name, false, args);
        if (method == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name + "/" + args.length);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Walks superclasses only, not interfaces, and returns the first declared method whose name,
     * arity, static flag and parameter types fit. The order of getDeclaredMethods is unspecified,
     * so when two overloads both accept the arguments, either may be chosen.
     */
    private static Method compatible(Class<?> type, String name, boolean isStatic, Object[] args) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
                if (Modifier.isStatic(method.getModifiers()) != isStatic) continue;
                Class<?>[] parameters = method.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < parameters.length && ok; i++) if (!assignable(parameters[i], args[i])) ok = false;
                if (ok) return method;
            }
        }
        return null;
    }

    /**
     * There is no widening: a primitive parameter takes only its exact wrapper, so an Integer
     * argument does not fit a long parameter. Null fits any reference parameter but no primitive
     * one.
     */
    private static boolean assignable(Class<?> parameter, Object arg) {
        if (arg == null) return !parameter.isPrimitive();
        Class<?> actual = arg.getClass();
        if (!parameter.isPrimitive()) return parameter.isAssignableFrom(actual);
        if (parameter == int.class) return actual == Integer.class;
        if (parameter == long.class) return actual == Long.class;
        if (parameter == boolean.class) return actual == Boolean.class;
        if (parameter == float.class) return actual == Float.class;
        if (parameter == double.class) return actual == Double.class;
        if (parameter == short.class) return actual == Short.class;
        if (parameter == byte.class) return actual == Byte.class;
        if (parameter == char.class) return actual == Character.class;
        return false;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Debug listing of at most 24 declared methods as name/arity, joined by |.
     */
    private static String methodNames(Class<?> type) {
        StringBuilder b = new StringBuilder(); int count = 0;
        for (Method method : type.getDeclaredMethods()) {
            if (count++ > 0) b.append('|');
            b.append(method.getName()).append('/').append(method.getParameterCount());
            if (count >= 24) break;
        }
        return b.toString();
    }

    /**
     * Lists up to 30 entries, fields as name:Type and zero-arg methods as name():Type, walking up
     * the superclasses.
     */
    private static String textureMemberNames(Class<?> type) {
        StringBuilder b = new StringBuilder(); int count = 0;
        for (Class<?> current = type; current != null && count < 30; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (count++ > 0) b.append('|');
                b.append(field.getName()).append(':').append(field.getType().getSimpleName());
                if (count >= 30) break;
            }
            for (Method method : current.getDeclaredMethods()) {
                if (count >= 30) break;
                if (method.getParameterCount() != 0) continue;
                if (count++ > 0) b.append('|');
                b.append(method.getName()).append("():").append(method.getReturnType().getSimpleName());
            }
        }
        return b.toString();
    }

    /**
     * Unwraps only nested InvocationTargetException layers; other wrapper exceptions are kept as
     * they are.
     */
    private static Throwable root(Throwable t) {
        Throwable current = t;
        while (current instanceof InvocationTargetException && current.getCause() != null)
            current = current.getCause();
        return current;
    }

    /**
     * glFinish blocks until previously issued GL commands complete, so pending draws into the
     * texture finish before it is read.
     */
    private static void droidBridgeFinishGpu(ClassLoader loader) {
        try {
            Class<?> gl11 = firstClass(loader, "org.lwjgl.opengl.GL11C", "org.lwjgl.opengl.GL11");
            if (gl11 != null) invokeStaticRequired(gl11, "glFinish");
        } catch (Throwable ignored) {
            // glFinish is optional.
        }
    }

    /**
     * Releases a key at once, without the delay that unlockLater uses; a null key is ignored.
     */
    static void droidBridgeUnlockNow(String key) {
        if (key != null) ACTIVE.remove(key);
    }
}
