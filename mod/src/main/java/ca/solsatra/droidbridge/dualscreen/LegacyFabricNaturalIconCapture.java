/*
 * Grabs the screen pixels of a GUI item slot just before and just after the item is drawn, and
 * turns the pixels that changed into a PNG icon. beforeItem and afterItem must be called in
 * matched pairs on one thread. beforeItem pushes a Capture onto a thread-local stack even when it
 * decides not to capture, and afterItem pops it, so nested pairs stay balanced. Only stacks whose
 * key is in FabricStackIconCapture's PENDING set are captured. The resulting PNG and the pending
 * and failure bookkeeping are reached through private static fields opened by reflection, and any
 * error is caught, with only the first one printed.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.lwjgl.opengl.GL11C;

/**
 * Captures hotbar item icons as they are rendered in the GUI.
 *
 * Before an item is drawn, the pixels of its slot are read from the current
 * framebuffer; after drawing, they are read again. Pixels that changed form
 * the item icon, which is scaled into a 32x32 PNG and published to
 * {@link FabricStackIconCapture} for keys that are still pending.
 */
public final class LegacyFabricNaturalIconCapture {
    /**
     * Side of the square icon in pixels. differenceIcon fits the changed region into at most 28 of
     * them, which leaves at least a two-pixel margin on each side.
     */
    private static final int OUTPUT_SIZE = 32;
    /**
     * Border in GUI pixels around the 16x16 item, which is why beforeItem crops a 20-unit square.
     */
    private static final int PAD_GUI = 2;

    /**
     * Holds one Capture per open beforeItem call, popped last-in-first-out by afterItem. It is per
     * thread, so pairs on different threads never take each other's entries.
     */
    private static final ThreadLocal<ArrayDeque<Capture>> STACK =
            new ThreadLocal<ArrayDeque<Capture>>() {
                @Override
                protected ArrayDeque<Capture> initialValue() { return new ArrayDeque<Capture>(); }
            };

    /**
     * Reflective handles, looked up on first use and then reused. volatile makes a handle stored
     * by one thread visible to the others.
     */
    private static volatile Field PENDING_FIELD;
    private static volatile Field PNG_FIELD;
    private static volatile Field FAILED_FIELD;
    private static volatile Method ITEM_ID;
    /**
     * These flags stop the success message and the failure message from repeating on every item.
     */
    private static volatile boolean LOGGED;
    private static volatile boolean LOGGED_FAILURE;

    private LegacyFabricNaturalIconCapture() {}

    /**
     * x and y are the item's top-left corner in GUI pixels, measured down from the top of the
     * screen. The slot's pixels are snapshotted only when its key is still pending.
     */
    public static void beforeItem(Object stack, int x, int y) {
        Capture capture = new Capture();
        // The push comes before every early return, so afterItem always has an entry to pop. An
        // inactive entry makes afterItem do nothing.
        STACK.get().push(capture);
        if (stack == null) return;
        try {
            String key = keyFor(stack);
            if (key == null || !isPending(key)) return;

            int[] viewport = viewport();
            int[] gui = guiSize(viewport[2], viewport[3]);
            // Window pixels per GUI pixel. For a 1920x1080 viewport with a 480x270 GUI this is 4.
            // Math.max avoids dividing by zero, and the viewport fallback in guiSize gives a scale
            // of 1.
            double scaleX = (double) viewport[2] / Math.max(1, gui[0]);
            double scaleY = (double) viewport[3] / Math.max(1, gui[1]);

            // The 16x16 item plus a two GUI-pixel border on each side, in
            // window pixels; GL's Y axis starts at the bottom of the viewport.
            int cropX = viewport[0] + (int) Math.floor((x - PAD_GUI) * scaleX);
            int guiTop = (int) Math.floor((y - PAD_GUI) * scaleY);
            int cropWidth = Math.max(1, (int) Math.ceil(20.0 * scaleX));
            int cropHeight = Math.max(1, (int) Math.ceil(20.0 * scaleY));
            // Converts from top-down GUI rows to bottom-up GL rows. Example at scale 4 with the
            // viewport at 0,0 and x=100, y=200: cropX = 392, guiTop = 792, width and height are
            // 80, and cropY = 1080 - 792 - 80 = 208.
            int cropY = viewport[1] + viewport[3] - guiTop - cropHeight;

            // Trims a slot lying partly outside the viewport so that glReadPixels only reads
            // inside it. Each trimmed side shrinks the width or height by the amount cut off.
            if (cropX < viewport[0]) {
                cropWidth -= viewport[0] - cropX;
                cropX = viewport[0];
            }
            if (cropY < viewport[1]) {
                cropHeight -= viewport[1] - cropY;
                cropY = viewport[1];
            }
            int right = viewport[0] + viewport[2];
            int top = viewport[1] + viewport[3];
            if (cropX + cropWidth > right) {
                cropWidth = right - cropX;
            }
            if (cropY + cropHeight > top) {
                cropHeight = top - cropY;
            }
            // Skips a rectangle that is empty after trimming, or larger than 512 on a side. The
            // 512 limit caps a readPixels buffer at 512*512*4 bytes.
            if (cropWidth <= 0 || cropHeight <= 0 || cropWidth > 512 || cropHeight > 512) return;

            capture.active = true;
            capture.key = key;
            capture.x = cropX;
            capture.y = cropY;
            capture.w = cropWidth;
            capture.h = cropHeight;
            // The rectangle is stored along with the pixels so that afterItem rereads exactly the
            // same area.
            capture.before = readPixels(cropX, cropY, cropWidth, cropHeight);
        } catch (Throwable throwable) {
            failOnce(throwable);
        }
    }

    /**
     * Pops the entry pushed by the matching beforeItem, rereads its rectangle and publishes an
     * icon built from the difference.
     */
    public static void afterItem(Object stack, int x, int y) {
        ArrayDeque<Capture> stackState = STACK.get();
        // Checking for empty first means an unmatched afterItem returns quietly instead of
        // throwing from pop.
        Capture capture = stackState.isEmpty() ? null : stackState.pop();
        if (capture == null || !capture.active || capture.key == null) return;
        try {
            // Checked again because the key may have left PENDING since beforeItem, for example
            // through a nested pair that published the same key.
            if (!isPending(capture.key)) return;

            byte[] after = readPixels(capture.x, capture.y, capture.w, capture.h);
            byte[] output = differenceIcon(capture.before, after, capture.w, capture.h);
            // Null means too few pixels changed. Nothing is stored and the key stays pending for a
            // later draw.
            if (output == null) return;
            byte[] png = encodePng(output, OUTPUT_SIZE, OUTPUT_SIZE);
            publish(capture.key, png);
            if (!LOGGED) {
                LOGGED = true;
                System.out.println("[DroidBridgeDualScreen] Fabric 1.16.5-1.21.5 natural GUI item capture published exact hotbar pixels; key="
                        + capture.key);
            }
        } catch (Throwable throwable) {
            failOnce(throwable);
        }
    }

    /**
     * Resolves readItemStackId once, under a lock on this class with a re-check inside, then
     * reuses it. Returns null for a result that is not a String, is blank after trimming, or is
     * "minecraft:air", so empty slots are never captured.
     */
    private static String keyFor(Object stack) throws Exception {
        Method itemId = ITEM_ID;
        if (itemId == null) {
            synchronized (LegacyFabricNaturalIconCapture.class) {
                itemId = ITEM_ID;
                if (itemId == null) {
                    itemId = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenMod", false,
                            LegacyFabricNaturalIconCapture.class.getClassLoader())
                            .getDeclaredMethod("readItemStackId", Object.class);
                    itemId.setAccessible(true);
                    ITEM_ID = itemId;
                }
            }
        }
        Object id = itemId.invoke(null, stack);
        if (!(id instanceof String)) return null;
        String trimmed = ((String) id).trim();
        if (trimmed.length() != 0 && !"minecraft:air".equals(trimmed)) {
            return FabricStackIconCapture.stackKey(stack, trimmed);
        }
        return null;
    }

    /**
     * True only while PENDING holds a Set that contains the key. A field value of any other type
     * counts as not pending.
     */
    private static boolean isPending(String key) throws Exception {
        Field pending = PENDING_FIELD;
        if (pending == null) {
            pending = FabricStackIconCapture.class.getDeclaredField("PENDING");
            pending.setAccessible(true);
            PENDING_FIELD = pending;
        }
        Object value = pending.get(null);
        return value instanceof Set && ((Set<?>) value).contains(key);
    }

    /**
     * Stores the PNG first, then removes the key from PENDING and from FAILED_AT. If a later step
     * throws, the PNG stays stored while the key stays pending.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void publish(String key, byte[] png) throws Exception {
        Field pngField = PNG_FIELD;
        if (pngField == null) {
            pngField = FabricStackIconCapture.class.getDeclaredField("PNG");
            pngField.setAccessible(true);
            PNG_FIELD = pngField;
        }
        ((Map) pngField.get(null)).put(key, png);

        Field pending = PENDING_FIELD;
        if (pending == null) {
            pending = FabricStackIconCapture.class.getDeclaredField("PENDING");
            pending.setAccessible(true);
            PENDING_FIELD = pending;
        }
        Object pendingValue = pending.get(null);
        if (pendingValue instanceof Set) {
            ((Set) pendingValue).remove(key);
        }

        Field failed = FAILED_FIELD;
        if (failed == null) {
            failed = FabricStackIconCapture.class.getDeclaredField("FAILED_AT");
            failed.setAccessible(true);
            FAILED_FIELD = failed;
        }
        Object failedValue = failed.get(null);
        if (failedValue instanceof Map) {
            ((Map) failedValue).remove(key);
        }
    }

    /**
     * GL_VIEWPORT yields four ints (x, y, width, height) in window pixels. LWJGL reads them
     * through a 16-byte direct buffer in native order.
     */
    private static int[] viewport() {
        IntBuffer buffer = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asIntBuffer();
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, buffer);
        return new int[]{buffer.get(0), buffer.get(1), buffer.get(2), buffer.get(3)};
    }

    /**
     * Asks the client window for its scaled GUI size, trying each listed getter name. Any
     * exception or a non-positive size falls back to the viewport size.
     */
    private static int[] guiSize(int fallbackWidth, int fallbackHeight) {
        try {
            Object window = invokeNoArgs(minecraftClient(), new String[]{"getWindow", "method_22683", "m_91268_"});
            int width = intNoArgs(window, new String[]{"getScaledWidth", "getGuiScaledWidth", "method_4486", "m_85445_"});
            int height = intNoArgs(window,
                    new String[]{"getScaledHeight", "getGuiScaledHeight", "method_4502", "m_85446_"});
            if (width > 0 && height > 0) {
                return new int[]{width, height};
            }
        } catch (Throwable ignored) {}
        return new int[]{fallbackWidth, fallbackHeight};
    }

    /**
     * Tries each class name with each static getter in order and returns the first non-null
     * instance. Lookup or call errors are swallowed so that the next pair is tried.
     */
    private static Object minecraftClient() throws Exception {
        ClassLoader loader = LegacyFabricNaturalIconCapture.class.getClassLoader();
        String[] classNames = {"net.minecraft.client.MinecraftClient", "net.minecraft.client.Minecraft",
                "net.minecraft.class_310"};
        for (int i = 0; i < classNames.length; i++) {
            try {
                Class<?> clientClass = Class.forName(classNames[i], false, loader);
                String[] getters = {"getInstance", "method_1551", "m_91087_"};
                for (int j = 0; j < getters.length; j++) {
                    try {
                        Method getter = clientClass.getDeclaredMethod(getters[j]);
                        getter.setAccessible(true);
                        Object client = getter.invoke(null);
                        if (client != null) {
                            return client;
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }
        throw new IllegalStateException("Minecraft client unavailable");
    }

    /**
     * Walks from the target's class up through its superclasses, trying every name at each level.
     * getDeclaredMethod sees only a class's own methods, which is why the walk is needed. Only
     * NoSuchMethodException moves on to the next name, so an exception from the invoked method
     * itself propagates.
     */
    private static Object invokeNoArgs(Object target, String[] names) throws Exception {
        if (target == null) {
            throw new NullPointerException("target");
        }
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            int i = 0;
            while (i < names.length) {
                try {
                    Method method = type.getDeclaredMethod(names[i]);
                    method.setAccessible(true);
                    return method.invoke(target);
                } catch (NoSuchMethodException e) {
                    i++;
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName());
    }

    private static int intNoArgs(Object target, String[] names) throws Exception {
        Object value = invokeNoArgs(target, names);
        // A result that is not a Number becomes -1, which guiSize rejects as non-positive.
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    /**
     * Sets pack alignment 1 so that rows come back with no padding, at width*4 bytes each. The
     * finally block restores the caller's alignment even if the read throws. Rows arrive bottom
     * row first.
     */
    private static byte[] readPixels(int x, int y, int width, int height) {
        int previousAlignment = GL11C.glGetInteger(GL11C.GL_PACK_ALIGNMENT);
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        try {
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
            GL11C.glReadPixels(x, y, width, height, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buffer);
        } finally {
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, previousAlignment);
        }
        // Copies the RGBA bytes out of the direct buffer into a heap array, keeping GL's row
        // order.
        byte[] pixels = new byte[width * height * 4];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = buffer.get(i);
        }
        return pixels;
    }

    /**
     * Builds a 32x32 RGBA icon from the pixels that changed between the two
     * reads, scaled to fit 28x28 and centred. Returns null if too few pixels
     * changed.
     */
    private static byte[] differenceIcon(byte[] before, byte[] after, int width, int height) {
        // Missing or mismatched snapshots produce no icon.
        if (before == null || after == null || before.length != after.length) return null;

        int minX = width;
        int minY = height;
        int maxX = -1;
        int maxY = -1;
        int changed = 0;
        boolean[] mask = new boolean[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int index = row * width + col;
                int offset = index * 4;
                // A pixel counts as changed when the sum of its RGB differences plus twice its
                // alpha difference reaches 14. Example: (100,100,100,255) becoming
                // (105,104,103,255) sums to 12, so it is unchanged. An alpha change of 7 alone
                // sums to 14, so it is changed.
                if (Math.abs((after[offset] & 0xff) - (before[offset] & 0xff))
                        + Math.abs((after[offset + 1] & 0xff) - (before[offset + 1] & 0xff))
                        + Math.abs((after[offset + 2] & 0xff) - (before[offset + 2] & 0xff))
                        + Math.abs((after[offset + 3] & 0xff) - (before[offset + 3] & 0xff)) * 2 >= 14) {
                    mask[index] = true;
                    changed++;
                    if (col < minX) minX = col;
                    if (col > maxX) maxX = col;
                    if (row < minY) minY = row;
                    if (row > maxY) maxY = row;
                }
            }
        }
        // Needs at least 6 changed pixels, so that a few flickering pixels are not taken for an
        // icon.
        if (changed < 6 || maxX < minX || maxY < minY) return null;

        // The bounding box of the changed pixels, widened by one pixel on each side and clamped to
        // the crop. bottom and top follow GL's bottom-up rows.
        int left = Math.max(0, minX - 1);
        int bottom = Math.max(0, minY - 1);
        int right = Math.min(width - 1, maxX + 1);
        int top = Math.min(height - 1, maxY + 1);
        int srcWidth = right - left + 1;
        int srcHeight = top - bottom + 1;
        // Uses one scale for both axes to keep the aspect ratio, shrinking or enlarging. Example:
        // a 66x70 box gives fit 0.4, so the icon is 26x28 placed at offset 3,2. A 10x10 box gives
        // fit 2.8, so the icon is 28x28.
        double fit = Math.min(28.0 / srcWidth, 28.0 / srcHeight);
        int dstWidth = Math.max(1, Math.min(28, (int) Math.round(srcWidth * fit)));
        int dstHeight = Math.max(1, Math.min(28, (int) Math.round(srcHeight * fit)));
        int offsetX = (OUTPUT_SIZE - dstWidth) / 2;
        int offsetY = (OUTPUT_SIZE - dstHeight) / 2;
        byte[] output = new byte[OUTPUT_SIZE * OUTPUT_SIZE * 4];
        for (int dy = 0; dy < dstHeight; dy++) {
            // Nearest-neighbour sampling from the centre of each destination pixel, clamped to the
            // box. Example: srcHeight 70 and dstHeight 28 map dy=0 to 1.25, which is source row
            // bottom+1. Output rows keep the bottom-up order.
            int srcRow = bottom + Math.min(srcHeight - 1, (int) ((dy + 0.5) * srcHeight / dstHeight));
            for (int dx = 0; dx < dstWidth; dx++) {
                int srcIndex = srcRow * width + (left + Math.min(srcWidth - 1, (int) ((dx + 0.5) * srcWidth / dstWidth)));
                // Pixels outside the mask stay all zero, which is fully transparent.
                if (mask[srcIndex]) {
                    int src = srcIndex * 4;
                    int dst = ((offsetY + dy) * OUTPUT_SIZE + (offsetX + dx)) * 4;
                    output[dst] = after[src];
                    output[dst + 1] = after[src + 1];
                    output[dst + 2] = after[src + 2];
                    // Alpha is five times the RGB difference, clamped to 72..255. A difference of
                    // 20 gives 100. A difference of 4, or an alpha-only change with 0, is raised
                    // to 72. A difference of 60 is capped at 255.
                    output[dst + 3] = (byte) Math.min(255,
                            Math.max(72,
                            (Math.abs((after[src] & 0xff) - (before[src] & 0xff))
                            + Math.abs((after[src + 1] & 0xff) - (before[src + 1] & 0xff))
                            + Math.abs((after[src + 2] & 0xff) - (before[src + 2] & 0xff))) * 5));
                }
            }
        }
        return output;
    }

    private static byte[] encodePng(byte[] rgba, int width, int height) throws Exception {
        // Rows are stored bottom-up by OpenGL; PNG wants them top-down.
        ByteArrayOutputStream raw = new ByteArrayOutputStream((width * 4 + 1) * height);
        // Each row starts with filter byte 0 (no filtering).
        for (int row = height - 1; row >= 0; row--) {
            raw.write(0);
            raw.write(rgba, row * width * 4, width * 4);
        }
        // Deflater's default zlib wrapping is the format that the IDAT chunk expects.
        Deflater deflater = new Deflater(6);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Drains the compressed output 4096 bytes at a time until the deflater is finished. end()
        // then frees its native memory.
        while (!deflater.finished()) {
            compressed.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();

        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
        DataOutputStream png = new DataOutputStream(pngBytes);
        // PNG signature
        png.writeLong(0x89504E470D0A1A0AL);
        ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(headerBytes);
        // IHDR fields: width and height, bit depth 8, colour type 6 (RGBA), and then zero for
        // compression, filter and interlace.
        header.writeInt(width);
        header.writeInt(height);
        header.writeByte(8);
        header.writeByte(6);
        header.writeByte(0);
        header.writeByte(0);
        header.writeByte(0);
        header.flush();
        writeChunk(png, "IHDR", headerBytes.toByteArray());
        writeChunk(png, "IDAT", compressed.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        png.flush();
        return pngBytes.toByteArray();
    }

    /**
     * A chunk is written as its length, its type, its data, and then a CRC32 over the type and
     * data only. The int cast keeps the low 32 bits, and writeInt writes them big-endian.
     */
    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws Exception {
        byte[] typeBytes = type.getBytes("US-ASCII");
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    /**
     * Prints only the first failure, as its deepest cause; later failures are silent. The loop
     * stops at a cause that is its own cause.
     */
    private static void failOnce(Throwable throwable) {
        if (LOGGED_FAILURE) return;
        LOGGED_FAILURE = true;
        Throwable root;
        for (root = throwable; root != null && root.getCause() != null && root.getCause() != root; root = root.getCause()) {}
        System.out.println("[DroidBridgeDualScreen] Legacy natural item capture failed safely: "
                + (root == null ? throwable : root));
    }

    /**
     * One stack entry. active is set only once a pending key and a non-empty rectangle are known.
     * x, y, w and h are GL window coordinates, and before holds their RGBA snapshot.
     */
    private static final class Capture {
        boolean active;
        String key;
        int x;
        int y;
        int w;
        int h;
        byte[] before;
    }
}
