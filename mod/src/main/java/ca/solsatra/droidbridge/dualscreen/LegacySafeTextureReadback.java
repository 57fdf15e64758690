/*
 * Copies a rectangle of RGBA bytes out of an OpenGL texture by attaching it to a temporary read
 * framebuffer, with every LWJGL call made by reflection through the given class loader.
 * readPixelsFromTexture checks the geometry, saves the read framebuffer binding, the read buffer
 * and four pack parameters, and sets tight packing. It then waits on glFinish, reads into a direct
 * buffer and copies the bytes into a heap array. The finally block restores each saved value and
 * deletes the temporary framebuffer whether the read succeeded or not; each restore step is
 * guarded on its own, so one failure does not skip the rest.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads texture pixels through a private read framebuffer with sanitized GL
 * pack state, restoring the previous framebuffer, read buffer and pack state
 * afterwards.
 */
public final class LegacySafeTextureReadback {
    /**
     * OpenGL enum values, kept as plain ints because each GL call goes through reflection with int
     * parameters.
     */
    private static final int GL_READ_BUFFER = 0x0C02;
    private static final int GL_PACK_ROW_LENGTH = 0x0D02;
    private static final int GL_PACK_SKIP_ROWS = 0x0D03;
    private static final int GL_PACK_SKIP_PIXELS = 0x0D04;
    private static final int GL_PACK_ALIGNMENT = 0x0D05;
    private static final int GL_TEXTURE_2D = 0x0DE1;
    private static final int GL_RGBA = 0x1908;
    private static final int GL_UNSIGNED_BYTE = 0x1401;
    private static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    private static final int GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;
    private static final int GL_COLOR_ATTACHMENT0 = 0x8CE0;
    private static final int GL_FRAMEBUFFER_COMPLETE = 0x8CD5;
    private static final long STARTUP_WARMUP_NS = 0L;
    private static volatile long firstReadbackAttemptNs;
    private static volatile boolean logged;

    private LegacySafeTextureReadback() { }

    /**
     * Throws IllegalArgumentException for a non-positive texture or size, or a buffer over 64 MiB.
     * Throws IllegalStateException when the attach or the read reports a GL error.
     */
    public static byte[] readPixelsFromTexture(int texture, int x, int y, int width, int height, ClassLoader loader)
            throws Exception {
        if (texture <= 0 || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid legacy atlas readback geometry");
        }
        // The size is computed in long so it cannot overflow int. 4096 x 4096 x 4 = 67,108,864
        // bytes is exactly 64 MiB and is allowed, while 4097 x 4096 is rejected.
        long requiredLong = (long) width * (long) height * 4L;
        if (requiredLong <= 0L || requiredLong > 64L * 1024L * 1024L) {
            throw new IllegalArgumentException("legacy atlas readback size out of range");
        }
        int required = (int) requiredLong;
        long nowNs = System.nanoTime();
        // Records the first attempt. A read within STARTUP_WARMUP_NS of it returns an all-zero
        // buffer of full size without touching GL.
        if (firstReadbackAttemptNs == 0L) firstReadbackAttemptNs = nowNs;
        if (nowNs - firstReadbackAttemptNs < STARTUP_WARMUP_NS) return new byte[required];
        if (!logged) {
            logged = true;
            System.out.println("[DroidBridgeDualScreen] legacy safe GPU readback active; no extra warmup, GL pack state sanitized, glFinish fence enabled");
        }
        // The core-profile classes are preferred, with the compatibility classes as fallback;
        // firstClass returns null when neither loads.
        Class<?> gl11 = firstClass(loader, "org.lwjgl.opengl.GL11C", "org.lwjgl.opengl.GL11");
        Class<?> gl30 = firstClass(loader, "org.lwjgl.opengl.GL30C", "org.lwjgl.opengl.GL30");
        if (gl11 == null || gl30 == null) throw new ClassNotFoundException("LWJGL GL11/GL30 unavailable");
        // State is saved before anything changes. If glGetInteger fails, the fallbacks are used:
        // -1 for the read buffer means "unknown", and that value is then not restored.
        int oldFbo = getInt(gl11, GL_READ_FRAMEBUFFER_BINDING, 0);
        int oldAlignment = getInt(gl11, GL_PACK_ALIGNMENT, 4);
        int oldRowLength = getInt(gl11, GL_PACK_ROW_LENGTH, 0);
        int oldSkipRows = getInt(gl11, GL_PACK_SKIP_ROWS, 0);
        int oldSkipPixels = getInt(gl11, GL_PACK_SKIP_PIXELS, 0);
        int oldReadBuffer = getInt(gl11, GL_READ_BUFFER, -1);
        int sourceFbo = 0;
        try {
            // Clears stale errors so the glGetError checks below reflect only this method's calls.
            drainErrors(gl11);
            sourceFbo = ((Number) invoke(gl30, "glGenFramebuffers", new Class<?>[0])).intValue();
            // A name of 0 means no framebuffer was created.
            if (sourceFbo == 0) throw new IllegalStateException("glGenFramebuffers returned 0");
            invoke(gl30, "glBindFramebuffer", new Class<?>[] { Integer.TYPE, Integer.TYPE }, GL_READ_FRAMEBUFFER, sourceFbo);
            invoke(gl30, "glFramebufferTexture2D", new Class<?>[] { Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE },
                    GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
            // A failed glReadBuffer is ignored; the completeness check below still decides.
            try { invoke(gl11, "glReadBuffer", new Class<?>[] { Integer.TYPE }, GL_COLOR_ATTACHMENT0); }
            catch (Throwable ignored) {}
            int status = ((Number) invoke(gl30, "glCheckFramebufferStatus", new Class<?>[] { Integer.TYPE }, GL_READ_FRAMEBUFFER)).intValue();
            int err = getError(gl11);
            // The read goes ahead only with a complete framebuffer and no pending error.
            if (status != GL_FRAMEBUFFER_COMPLETE || err != 0) {
                throw new IllegalStateException("atlas framebuffer attach failed status=0x"
                        + Integer.toHexString(status) + " glError=0x" + Integer.toHexString(err));
            }
            // Alignment 1, with zero row length and skips, packs each row as exactly width * 4
            // bytes; width 3 gives 12 bytes per row, so the data fills the buffer sized above.
            pixelStore(gl11, GL_PACK_ALIGNMENT, 1);
            pixelStore(gl11, GL_PACK_ROW_LENGTH, 0);
            pixelStore(gl11, GL_PACK_SKIP_ROWS, 0);
            pixelStore(gl11, GL_PACK_SKIP_PIXELS, 0);
            // glFinish waits for earlier GL commands, such as draws into the texture, to complete
            // before the pixels are read.
            invoke(gl11, "glFinish", new Class<?>[0]);
            drainErrors(gl11);
            // LWJGL's buffer-taking GL methods work on direct buffers, so the pixels land in one
            // and are copied out afterwards.
            ByteBuffer direct = ByteBuffer.allocateDirect(required).order(ByteOrder.nativeOrder());
            invoke(gl11, "glReadPixels", new Class<?>[] {
                    Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, ByteBuffer.class
            }, x, y, width, height, GL_RGBA, GL_UNSIGNED_BYTE, direct);
            err = getError(gl11);
            if (err != 0) throw new IllegalStateException("glReadPixels failed glError=0x" + Integer.toHexString(err));
            byte[] pixels = new byte[required];
            // The read does not advance this buffer's position, but the position is reset anyway
            // so get copies all required bytes from the start.
            direct.position(0);
            direct.get(pixels);
            return pixels;
        } finally {
            try { pixelStore(gl11, GL_PACK_ALIGNMENT, oldAlignment); } catch (Throwable ignored) {}
            try { pixelStore(gl11, GL_PACK_ROW_LENGTH, oldRowLength); } catch (Throwable ignored) {}
            try { pixelStore(gl11, GL_PACK_SKIP_ROWS, oldSkipRows); } catch (Throwable ignored) {}
            try { pixelStore(gl11, GL_PACK_SKIP_PIXELS, oldSkipPixels); } catch (Throwable ignored) {}
            try { invoke(gl30, "glBindFramebuffer", new Class<?>[] { Integer.TYPE, Integer.TYPE }, GL_READ_FRAMEBUFFER, oldFbo); } catch (Throwable ignored) {}
            if (oldReadBuffer >= 0) {
                try { invoke(gl11, "glReadBuffer", new Class<?>[] { Integer.TYPE }, oldReadBuffer); } catch (Throwable ignored) {}
            }
            // Deletes the framebuffer only if one was created, so an early failure does not delete
            // name 0.
            if (sourceFbo != 0) try { invoke(gl30, "glDeleteFramebuffers", new Class<?>[] { Integer.TYPE }, sourceFbo); } catch (Throwable ignored) {}
        }
    }

    /**
     * Initializes the class it loads. Returns null instead of throwing when both names fail.
     */
    private static Class<?> firstClass(ClassLoader loader, String className, String fallbackClassName) {
        try { return Class.forName(className, true, loader); }
        catch (Throwable ignored) {
            try { return Class.forName(fallbackClassName, true, loader); }
            catch (Throwable ignored2) { return null; }
        }
    }

    /**
     * Looks up a public method with exactly these parameter types and calls it statically. Lookup
     * and invocation exceptions reach the caller.
     */
    private static Object invoke(Class<?> owner, String methodName, Class<?>[] params, Object... args) throws Exception {
        return owner.getMethod(methodName, params).invoke(null, args);
    }

    /**
     * Returns the fallback when the query throws or does not return a Number.
     */
    private static int getInt(Class<?> gl11, int parameter, int fallback) {
        try {
            Object value = invoke(gl11, "glGetInteger", new Class<?>[] { Integer.TYPE }, parameter);
            return value instanceof Number ? ((Number) value).intValue() : fallback;
        } catch (Throwable ignored) { return fallback; }
    }

    private static void pixelStore(Class<?> gl11, int parameter, int value) throws Exception {
        invoke(gl11, "glPixelStorei", new Class<?>[] { Integer.TYPE, Integer.TYPE }, parameter, value);
    }

    /**
     * Returns 0, the same value as "no error", when the query itself fails.
     */
    private static int getError(Class<?> gl11) {
        try {
            Object value = invoke(gl11, "glGetError", new Class<?>[0]);
            return value instanceof Number ? ((Number) value).intValue() : 0;
        } catch (Throwable ignored) { return 0; }
    }

    /**
     * Reads at most eight queued errors and stops at the first 0.
     */
    private static void drainErrors(Class<?> gl11) {
        for (int i = 0; i < 8; i++) {
            if (getError(gl11) == 0) return;
        }
    }
}
