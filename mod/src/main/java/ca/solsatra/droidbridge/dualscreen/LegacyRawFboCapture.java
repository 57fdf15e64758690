/*
 * Renders one item stack offscreen through the game's own GUI drawing path and returns it as a
 * 64x64 RGBA PNG. capture saves the current GL bindings and viewport, builds a 256x256
 * framebuffer, and has private helpers of FabricStackIconCapture draw and flush the item into it.
 * It reads the pixels back, finds the bounding box of non-background pixels, and rescales that box
 * into a centred square. It then encodes the result with a small built-in PNG writer. A shared
 * readback buffer and GL state are touched on every call, so capture is synchronized, and every
 * binding it changes is put back in finally blocks.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;

/**
 * Raw FBO readback of a single ItemStack drawn under Minecraft's active GUI
 * projection. The item is rendered into an offscreen framebuffer, its visible
 * bounds are cropped, scaled into a fixed-size square and encoded as a PNG.
 */
public final class LegacyRawFboCapture {
    /**
     * GUI x and y handed to the item argument builder, so the item lands near the top-left of the
     * screen and inside the capture texture.
     */
    private static final int DRAW_GUI_COORD = 32;
    /**
     * Longest side, in pixels, that the cropped item is scaled to inside the output square. At 56
     * this leaves at least a 4-pixel margin on each side of the 64-pixel output.
     */
    private static final int NORMALIZED_ITEM_MAX = 56;
    /**
     * Width and height of the encoded PNG.
     */
    private static final int OUTPUT = 64;

    /**
     * Direct buffer reused across captures; ensureReadback only ever replaces it with a larger
     * one.
     */
    private static ByteBuffer readback;
    /**
     * One-shot flags so each diagnostic line is printed once per run, not on every capture.
     */
    private static volatile boolean firstSuccessLog = false;
    private static volatile boolean firstProjectionLog = false;

    private LegacyRawFboCapture() {
    }

    /**
     * Returns PNG bytes or throws; there is no null or partial result.
     * LegacyGuiProjectionBridge.end always runs in the outer finally, even when begin was skipped
     * because client or stack was null.
     */
    public static synchronized byte[] capture(Object client, Object stack, String marker) throws Exception {
        try {
            if (client != null && stack != null) {
                LegacyGuiProjectionBridge.begin(client);
            }
            if (client == null || stack == null) {
                throw new IllegalArgumentException("client/stack");
            }
            // Saves every binding the capture changes so the finally block can restore the
            // caller's GL state exactly.
            int oldDraw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
            int oldRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
            int oldRb = GL11C.glGetInteger(GL30C.GL_RENDERBUFFER_BINDING);
            int oldTex = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
            int oldTex2D = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
            int oldPack = GL11C.glGetInteger(GL11C.GL_PACK_ALIGNMENT);
            boolean oldScissor = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
            IntBuffer oldViewport = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asIntBuffer();
            GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, oldViewport);
            int vx = oldViewport.get(0), vy = oldViewport.get(1), vw = oldViewport.get(2), vh = oldViewport.get(3);
            // Rejects a viewport outside 1..8192 on either side before any GL object is created.
            if (vw <= 0 || vh <= 0 || vw > 8192 || vh > 8192) {
                throw new IllegalStateException("unexpected active viewport " + vx + "," + vy + " " + vw + "x" + vh);
            }
            int fbo = 0;
            int tex = 0;
            int rb = 0;
            // Square side of the offscreen target; the readback length below is derived from it.
            int captureSize = 256;
            byte[] out = null;
            String projectionType = currentProjectionType();
            if (!firstProjectionLog) {
                firstProjectionLog = true;
                System.out.println("[DroidBridgeDualScreen] Fabric 1.21.6 v1.2.9 preserving Minecraft projection type=" + projectionType + " viewport=" + vw + "x" + vh + "; no Matrix4f/GpuBufferSlice replacement");
            }
            try {
                fbo = GL30C.glGenFramebuffers();
                tex = GL11C.glGenTextures();
                rb = GL30C.glGenRenderbuffers();
                GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
                GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, tex);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
                GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, captureSize, captureSize, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
                GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, rb);
                GL30C.glRenderbufferStorage(GL30C.GL_RENDERBUFFER, GL30C.GL_DEPTH24_STENCIL8, captureSize, captureSize);
                GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
                GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, tex, 0);
                GL30C.glFramebufferRenderbuffer(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_STENCIL_ATTACHMENT, GL30C.GL_RENDERBUFFER, rb);
                int fboStatus = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
                if (fboStatus != GL30C.GL_FRAMEBUFFER_COMPLETE) {
                    throw new IllegalStateException("screen-projection FBO incomplete: 0x" + Integer.toHexString(fboStatus));
                }
                // Keep the window's own pixel scale for the screen-sized projection: the screen's top-left
                // corner lands on the capture target's top-left corner.
                GL11C.glViewport(0, captureSize - vh, vw, vh);
                // Scissor is turned off so a scissor rectangle left by the caller cannot clip the
                // clear or the item draw.
                GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
                // Clears to fully transparent so findVisibleBounds sees background alpha 0 and
                // treats any pixel with alpha above 8 as item.
                GL11C.glClearColor(0f, 0f, 0f, 0f);
                GL11C.glClearDepth(1.0d);
                GL11C.glClearStencil(0);
                GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT | GL11C.GL_STENCIL_BUFFER_BIT);

                Object ctx = invokePrivate("newDrawContext", new Class<?>[]{Object.class}, client);
                // A null method is turned into NoSuchMethodException so a missing overload is
                // reported with the stack's class name.
                Method m = (Method) invokePrivate("findItemMethod", new Class<?>[]{Class.class, Class.class}, ctx.getClass(), stack.getClass());
                if (m == null) throw new NoSuchMethodException("DrawContext.renderItem for " + stack.getClass().getName());
                m.setAccessible(true);
                Object[] args = (Object[]) invokePrivate("itemArguments", new Class<?>[]{Class[].class, Object.class, int.class}, m.getParameterTypes(), stack, DRAW_GUI_COORD);
                try {
                    // Unwraps the reflective wrapper so callers see the exception thrown by the
                    // draw itself.
                    m.invoke(ctx, args);
                } catch (InvocationTargetException ite) {
                    Throwable c = ite.getCause();
                    if (c instanceof Exception) throw (Exception) c;
                    if (c instanceof Error) throw (Error) c;
                    throw ite;
                }

                // Tries each name as a no-arg method on the context, then flushes through the
                // client helper, so queued draws are done before glReadPixels runs.
                invokeNoArgOptional(ctx, "draw", "flush", "method_51452", "m_280262_");
                invokePrivate("flushClientGuiRenderer", new Class<?>[]{Object.class}, client);

                // Binds the capture FBO as the read source, whatever the draw calls left bound for
                // reading.
                GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, fbo);
                // The offset math (y*width+x)*4 used later assumes tightly packed rows with no
                // padding.
                GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
                // 256*256*4 = 262144 bytes; multiplyExact throws rather than wrapping if
                // captureSize were ever made huge.
                int requiredLen = Math.multiplyExact(Math.multiplyExact(captureSize, captureSize), 4);
                ByteBuffer rgba = ensureReadback(requiredLen);
                rgba.clear();
                rgba.limit(requiredLen);
                GL11C.glReadPixels(0, 0, captureSize, captureSize, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, rgba);
                // glGetError reports the oldest pending error, so an error left by the draw calls
                // also fails the capture here.
                int readError = GL11C.glGetError();
                if (readError != GL11C.GL_NO_ERROR) {
                    throw new IllegalStateException("glReadPixels error 0x" + Integer.toHexString(readError));
                }

                int[] bbox = findVisibleBounds(rgba, captureSize, captureSize);
                // Null means fewer than 6 visible pixels, i.e. nothing was drawn inside the
                // captured area.
                if (bbox == null) throw new IllegalStateException("screen-projection FBO readback background-only; projection=" + projectionType + " viewport=" + vw + "x" + vh);
                out = encodePngRgbaTopDown(normalizeCrop(rgba, captureSize, captureSize, bbox, OUTPUT, NORMALIZED_ITEM_MAX), OUTPUT, OUTPUT);
                if (!firstSuccessLog) {
                    firstSuccessLog = true;
                    System.out.println("[DroidBridgeDualScreen] Fabric 1.21.6 v1.2.9 captured exact ItemStack using Minecraft's active GUI projection + screen-size raw FBO; projection=" + projectionType + " sourceBox=" + (bbox[2] - bbox[0] + 1) + "x" + (bbox[3] - bbox[1] + 1) + " pngBytes=" + out.length);
                }
                return out;
            } finally {
                try { GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, oldDraw); } catch (Throwable ignored) {}
                try { GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, oldRead); } catch (Throwable ignored) {}
                try { GL11C.glViewport(vx, vy, vw, vh); } catch (Throwable ignored) {}
                try { if (oldScissor) GL11C.glEnable(GL11C.GL_SCISSOR_TEST); else GL11C.glDisable(GL11C.GL_SCISSOR_TEST); } catch (Throwable ignored) {}
                try { GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, oldPack); } catch (Throwable ignored) {}
                // Unbinds the capture texture before deleting it; the caller's unit and 2D binding
                // are restored last.
                try { GL13C.glActiveTexture(GL13C.GL_TEXTURE0); GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0); } catch (Throwable ignored) {}
                try { GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, oldRb); } catch (Throwable ignored) {}
                try { if (rb != 0) GL30C.glDeleteRenderbuffers(rb); } catch (Throwable ignored) {}
                try { if (tex != 0) GL11C.glDeleteTextures(tex); } catch (Throwable ignored) {}
                try { if (fbo != 0) GL30C.glDeleteFramebuffers(fbo); } catch (Throwable ignored) {}
                try { GL13C.glActiveTexture(oldTex); GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, oldTex2D); } catch (Throwable ignored) {}
            }
        } finally {
            LegacyGuiProjectionBridge.end();
        }
    }

    /**
     * Grows the cached buffer only when too small; a larger buffer from an earlier call is kept,
     * which is why callers set the limit themselves.
     */
    private static ByteBuffer ensureReadback(int needed) {
        ByteBuffer b = readback;
        if (b == null || b.capacity() < needed) {
            b = ByteBuffer.allocateDirect(needed).order(ByteOrder.nativeOrder());
            readback = b;
        }
        return b;
    }

    /**
     * Used only in log and error text, so any reflective failure becomes a string such as
     * "unknown:ClassNotFoundException" instead of aborting the capture.
     */
    private static String currentProjectionType() {
        try {
            Class<?> render = Class.forName("com.mojang.blaze3d.systems.RenderSystem");
            Object type = render.getMethod("getProjectionType").invoke(null);
            return type == null ? "null" : String.valueOf(type);
        } catch (Throwable t) {
            return "unknown:" + t.getClass().getSimpleName();
        }
    }

    /**
     * Takes pixel 0 as the background colour; in GL order that is the bottom-left corner of the
     * target. Returns {minX, minY, maxX, maxY} in GL row order, padded by 4 and clamped to the
     * image, or null.
     */
    private static int[] findVisibleBounds(ByteBuffer rgba, int width, int height) {
        int bgR = rgba.get(0) & 0xFF;
        int bgG = rgba.get(1) & 0xFF;
        int bgB = rgba.get(2) & 0xFF;
        int bgA = rgba.get(3) & 0xFF;
        int minX = width, minY = height, maxX = -1, maxY = -1, matches = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int off = (y * width + x) * 4;
                int r = rgba.get(off) & 0xFF;
                int g = rgba.get(off + 1) & 0xFF;
                int b = rgba.get(off + 2) & 0xFF;
                int a = rgba.get(off + 3) & 0xFF;
                int colorDistance = Math.abs(r - bgR) + Math.abs(g - bgG) + Math.abs(b - bgB);
                int alphaDistance = Math.abs(a - bgA);
                // A pixel counts when alpha exceeds 8 and either the background is
                // near-transparent or the colour or alpha differs by more than 24.
                boolean visible = a > 8 && (bgA <= 8 || colorDistance > 24 || alphaDistance > 24);
                if (visible) {
                    matches++;
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        // Fewer than 6 matching pixels is treated as noise, not an item.
        if (matches < 6 || maxX < minX || maxY < minY) return null;
        // Example: matches spanning x 40..71 and y 180..211 give the box 36..75 by 176..215.
        minX = Math.max(0, minX - 4);
        minY = Math.max(0, minY - 4);
        maxX = Math.min(width - 1, maxX + 4);
        maxY = Math.min(height - 1, maxY + 4);
        return new int[]{minX, minY, maxX, maxY};
    }

    /**
     * Nearest-neighbour rescale of the box into a size x size array of rows ordered top-down,
     * centred, with the aspect ratio kept.
     */
    private static byte[] normalizeCrop(ByteBuffer src, int width, int height, int[] bbox, int size, int maxItem) {
        int minX = bbox[0], minY = bbox[1], maxX = bbox[2], maxY = bbox[3];
        int drawW = maxX - minX + 1;
        int drawH = maxY - minY + 1;
        // Example: a 40x40 box gives scale min(56/40, 56/40) = 1.4, so dstW = dstH = 56 and both
        // offsets are (64-56)/2 = 4.
        double scale = Math.min((double) maxItem / Math.max(1, drawW), (double) maxItem / Math.max(1, drawH));
        int dstW = Math.max(1, Math.min(maxItem, (int) Math.round(drawW * scale)));
        int dstH = Math.max(1, Math.min(maxItem, (int) Math.round(drawH * scale)));
        int offsetX = (size - dstW) / 2;
        int offsetY = (size - dstH) / 2;
        byte[] out = new byte[size * size * 4];
        int bgR = src.get(0) & 0xFF;
        int bgG = src.get(1) & 0xFF;
        int bgB = src.get(2) & 0xFF;
        int bgA = src.get(3) & 0xFF;
        for (int y = 0; y < dstH; y++) {
            // Samples the source pixel whose centre is nearest the destination pixel's centre; for
            // y=0 with drawH=40 and dstH=56 this is round(0.357-0.5) = 0.
            int sySrc = (int) Math.round((y + 0.5d) * drawH / dstH - 0.5d);
            sySrc = clamp(sySrc, 0, drawH - 1);
            // GL readback rows run bottom-up; flip so the PNG comes out upright.
            int srcY = maxY - sySrc;
            for (int x = 0; x < dstW; x++) {
                int sxSrc = (int) Math.round((x + 0.5d) * drawW / dstW - 0.5d);
                sxSrc = clamp(sxSrc, 0, drawW - 1);
                int sx = minX + sxSrc;
                int srcOff = (srcY * width + sx) * 4;
                int r = src.get(srcOff) & 0xFF;
                int g = src.get(srcOff + 1) & 0xFF;
                int b = src.get(srcOff + 2) & 0xFF;
                int a = src.get(srcOff + 3) & 0xFF;
                int colorDistance = Math.abs(r - bgR) + Math.abs(g - bgG) + Math.abs(b - bgB);
                int alphaDistance = Math.abs(a - bgA);
                // Near-transparent pixels, and pixels matching an opaque background within a
                // colour distance of 18, become fully transparent black.
                if (a <= 8 || (bgA > 16 && colorDistance <= 18 && alphaDistance <= 24)) {
                    r = 0; g = 0; b = 0; a = 0;
                }
                int dstOff = ((offsetY + y) * size + offsetX + x) * 4;
                out[dstOff] = (byte) r;
                out[dstOff + 1] = (byte) g;
                out[dstOff + 2] = (byte) b;
                out[dstOff + 3] = (byte) a;
            }
        }
        return out;
    }

    private static int clamp(int value, int min, int max) { return value < min ? min : (value > max ? max : value); }

    // Calls a private static helper of FabricStackIconCapture, unwrapping reflection failures.
    private static Object invokePrivate(String name, Class<?>[] paramTypes, Object... args) throws Exception {
        Method method = FabricStackIconCapture.class.getDeclaredMethod(name, paramTypes);
        method.setAccessible(true);
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException ite) {
            Throwable c = ite.getCause();
            if (c instanceof Exception) throw (Exception) c;
            if (c instanceof Error) throw (Error) c;
            throw ite;
        }
    }

    // Invokes the first no-arg method from the given names that exists and succeeds; failures are ignored.
    private static void invokeNoArgOptional(Object target, String... names) {
        if (target == null) return;
        for (String name : names) {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    method.setAccessible(true);
                    method.invoke(target);
                    return;
                } catch (Throwable ignored) {
                    type = type.getSuperclass();
                }
            }
        }
    }

    /**
     * Expects rgba in top-down row order, w*4 bytes per row. Each scanline gets filter byte 0 (no
     * filtering) before the whole image is deflated at level 6.
     */
    private static byte[] encodePngRgbaTopDown(byte[] rgba, int w, int h) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream((w * 4 + 1) * h);
        for (int y = 0; y < h; y++) {
            raw.write(0);
            raw.write(rgba, y * w * 4, w * 4);
        }
        Deflater deflater = new Deflater(6);
        byte[] rawArr = raw.toByteArray();
        deflater.setInput(rawArr);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(rawArr.length / 2);
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            // Stops if deflate yields nothing while wanting input, so the loop cannot spin
            // forever.
            if (n <= 0 && deflater.needsInput()) break;
            compressed.write(buf, 0, n);
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.size() + 128);
        DataOutputStream ds = new DataOutputStream(out);
        // Standard 8-byte PNG signature.
        ds.writeLong(0x89504E470D0A1A0AL);
        ByteArrayOutputStream ihdrBytes = new ByteArrayOutputStream(13);
        DataOutputStream ihdr = new DataOutputStream(ihdrBytes);
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        // Bit depth 8 and colour type 6 (RGBA), followed by compression, filter and interlace
        // methods all 0, as the PNG header defines.
        ihdr.writeByte(8);
        ihdr.writeByte(6);
        ihdr.writeByte(0);
        ihdr.writeByte(0);
        ihdr.writeByte(0);
        ihdr.flush();
        writeChunk(ds, "IHDR", ihdrBytes.toByteArray());
        writeChunk(ds, "IDAT", compressed.toByteArray());
        writeChunk(ds, "IEND", new byte[0]);
        ds.flush();
        return out.toByteArray();
    }

    /**
     * Writes length, four-byte type, data, then a CRC32 over type and data only, as the PNG chunk
     * layout requires.
     */
    private static void writeChunk(DataOutputStream ds, String type, byte[] data) throws Exception {
        byte[] tb = type.getBytes("ISO-8859-1");
        ds.writeInt(data.length);
        ds.write(tb);
        ds.write(data);
        CRC32 crc = new CRC32();
        crc.update(tb);
        crc.update(data);
        ds.writeInt((int) crc.getValue());
    }
}
