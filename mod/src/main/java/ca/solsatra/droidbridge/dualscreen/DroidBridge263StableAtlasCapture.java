/*
 * Turns icons drawn for numbered GUI slots from a GPU texture atlas into 64x64 PNG images for a
 * live icon mailbox, entering through onAtlasSlot on each slot draw. A call first uses a usable
 * PNG returned by FabricStackIconCapture; otherwise at most one GPU texture-to-buffer copy is
 * queued at a time across all nine slots. Copies are tracked in per-slot arrays guarded by LOCK
 * and stamped with a generation number. The copy's completion callback only marks the slot ready;
 * a later onAtlasSlot call maps the buffer, flips and centers the pixels, encodes and publishes
 * the PNG, then frees the slot, while failures free it behind a short retry gap. Renderer classes
 * are reached only by reflection, with looked-up methods cached in volatile fields.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Captures 26.3 GUI atlas slot icons from already-running GUI code through a
 * bounded Blaze3D GPU-to-buffer readback instead of raw OpenGL.
 */
final class DroidBridge263StableAtlasCapture {
    /**
     * Slots 0 to 8 are accepted; each per-slot array below has this length.
     */
    private static final int SLOT_COUNT = 9;
    /**
     * Width and height of every encoded image; smaller regions are centered in it and larger ones
     * scaled down.
     */
    private static final int OUTPUT_SIZE = 64;
    /**
     * Buffer usage bits passed to createBuffer, combining the two flags the constant is named for.
     */
    private static final int BUFFER_USAGE_MAP_READ_COPY_DST = 1 | 8;
    /**
     * A 150 ms wait after a failed copy before that slot may queue again.
     */
    private static final long RETRY_GAP_NS = 150_000_000L;

    /**
     * Guards every per-slot array, activeSlot and nextGeneration, which the completion callback
     * also reads and updates.
     */
    private static final Object LOCK = new Object();
    /**
     * Per-slot state of a queued copy: capture key, GPU buffer, region size, generation stamp,
     * whether the callback has fired, and the earliest time a new copy may be queued.
     */
    private static final String[] KEY = new String[SLOT_COUNT];
    private static final Object[] BUFFER = new Object[SLOT_COUNT];
    private static final int[] WIDTH = new int[SLOT_COUNT];
    private static final int[] HEIGHT = new int[SLOT_COUNT];
    private static final long[] GENERATION = new long[SLOT_COUNT];
    private static final boolean[] READY = new boolean[SLOT_COUNT];
    private static final long[] RETRY_AFTER_NS = new long[SLOT_COUNT];
    /**
     * Slot whose copy is in flight or awaiting readback, or -1; a new copy is queued only while
     * this is -1, so only one exists at a time.
     */
    private static int activeSlot = -1;
    /**
     * Source of generation stamps; it never resets, so a callback or cleanup from an earlier copy
     * can't match a later one in the same slot, even after clearAll.
     */
    private static long nextGeneration = 1L;

    /**
     * Reflective lookups cached after first use; a race may repeat a lookup but stores the same
     * result.
     */
    private static volatile Field keysField;
    private static volatile Method mailboxPendingMethod;
    private static volatile Method mailboxCapturedMethod;
    private static volatile Method encodePngMethod;
    private static volatile Method publishPngMethod;
    /**
     * One-shot flags so each log message prints once per run.
     */
    private static volatile boolean loggedPath;
    private static volatile boolean loggedQueued;
    private static volatile boolean loggedMapped;
    private static volatile boolean loggedRetry;
    private static volatile boolean loggedFailure;

    private DroidBridge263StableAtlasCapture() {
    }

    /**
     * Handles one slot draw, returning false when capture is off or not applicable and true when
     * it served a cached image, finished or queued a copy, or is waiting. Each call does one step:
     * publish a cached image, finish the ready copy, or queue a new one.
     */
    static boolean onAtlasSlot(Object atlas, Object atlasManager, Object slotView, int slot) {
        // Off unless this JVM system property is set to true.
        if (!Boolean.getBoolean("droidbridge.dualscreen.atlas_renderer_26_3"))
            return false;
        if (atlas == null || slotView == null || slot < 0 || slot >= SLOT_COUNT)
            return false;
        // With no pending mailbox requests, or when the mailbox can't be reached, every held
        // buffer is closed and all slot state dropped.
        if (!mailboxHasPendingRequests()) {
            clearAll();
            return false;
        }
        String key = keyForSlot(slot);
        if (key == null || key.length() == 0)
            return false;

        // A cached PNG wins over a GPU copy; clearing the slot afterwards closes any buffer it
        // still held and releases it if it was the active one.
        byte[] cached = FabricStackIconCapture.resolveRequest(key);
        if (isUsable(cached)) {
            publishMailbox(key, cached);
            clearSlot(slot);
            return true;
        }
        // A cached value that fails isUsable is dropped from FabricStackIconCapture's maps before
        // a fresh GPU copy is tried.
        if (cached != null)
            discardCachedCapture(key);

        Object pending = null;
        int pendingSlot = -1;
        String pendingKey = null;
        int pendingWidth = 0;
        int pendingHeight = 0;
        long pendingGeneration = 0L;
        // The ready copy is finished under the key it was queued for, even when that slot's item
        // has changed or the slot is no longer drawn; otherwise the active slot is never released.
        synchronized (LOCK) {
            if (activeSlot != -1 && BUFFER[activeSlot] != null && READY[activeSlot]) {
                pendingSlot = activeSlot;
                pendingKey = KEY[activeSlot];
                pending = BUFFER[activeSlot];
                pendingWidth = WIDTH[activeSlot];
                pendingHeight = HEIGHT[activeSlot];
                pendingGeneration = GENERATION[activeSlot];
            }
        }
        if (pending != null) {
            finishCopy(pendingSlot, pendingKey, pending, pendingWidth, pendingHeight, pendingGeneration);
            return true;
        }

        // A copy still in flight anywhere, or this slot's retry gap, blocks queueing; the method
        // still returns true.
        synchronized (LOCK) {
            if (activeSlot != -1)
                return true;
            // Example: a failure at time T sets RETRY_AFTER_NS to T plus 150 ms, and calls before
            // then skip this slot.
            if (System.nanoTime() < RETRY_AFTER_NS[slot])
                return true;
        }
        try {
            queueBlaze3DCopy(atlas, slotView, slot, key);
        } catch (Throwable thrown) {
            // Reflection wraps errors in InvocationTargetException, so the deepest cause is what
            // gets logged.
            Throwable cause = root(thrown);
            synchronized (LOCK) {
                // If the copy-method lookup fails after queueBlaze3DCopy has claimed the slot, the
                // slot stays active with its buffer, so this resets it and closes that buffer.
                if (activeSlot == slot)
                    activeSlot = -1;
                closeQuietly(BUFFER[slot]);
                BUFFER[slot] = null;
                READY[slot] = false;
                KEY[slot] = null;
                RETRY_AFTER_NS[slot] = System.nanoTime() + RETRY_GAP_NS;
            }
            if (!loggedFailure) {
                loggedFailure = true;
                System.out.println(
                        "[DroidBridgeDualScreen] 26.3 Blaze3D atlas copy failed safely; will retry without raw OpenGL: "
                                + cause);
            }
        }
        return true;
    }

    /**
     * Reads the slot's atlas region from slotView's UV bounds, creates a readable GPU buffer sized
     * to it, claims the single active slot and asks a command encoder to copy the region into the
     * buffer with markReady as completion callback. Returns without queueing if another slot
     * claimed activeSlot meanwhile.
     */
    private static void queueBlaze3DCopy(Object atlas, Object slotView, int slot, String key)
            throws Exception {
        // Each name is resolved through member, so either a field or a no-arg method of that name
        // works.
        Object texture = memberRequired(memberRequired(slotView, "textureView"), "texture");
        int atlasWidth = ((Number) invokeRequired(texture, "getWidth", 0)).intValue();
        int atlasHeight = ((Number) invokeRequired(texture, "getHeight", 0)).intValue();
        if (atlasWidth <= 0 || atlasHeight <= 0)
            throw new IllegalStateException("invalid Blaze3D atlas size " + atlasWidth + "x" + atlasHeight);

        // UV bounds may come in either order; min and abs give the same region either way.
        float u0 = ((Number) memberRequired(slotView, "u0")).floatValue();
        float v0 = ((Number) memberRequired(slotView, "v0")).floatValue();
        float u1 = ((Number) memberRequired(slotView, "u1")).floatValue();
        float v1 = ((Number) memberRequired(slotView, "v1")).floatValue();
        // Example: a 256-wide atlas with u0 0.25 and u1 0.3125 gives x 64 and width 16; the v
        // values map to y and height the same way.
        int x = clamp(Math.round(Math.min(u0, u1) * atlasWidth), 0, Math.max(0, atlasWidth - 1));
        int y = clamp(Math.round(Math.min(v0, v1) * atlasHeight), 0, Math.max(0, atlasHeight - 1));
        int width = Math.max(1, Math.round(Math.abs(u1 - u0) * atlasWidth));
        int height = Math.max(1, Math.round(Math.abs(v1 - v0) * atlasHeight));
        // Width and height are cut so the region stays inside the atlas; a start clamped to the
        // last column leaves width 1.
        width = Math.min(width, atlasWidth - x);
        height = Math.min(height, atlasHeight - y);
        if (width <= 0 || height <= 0)
            throw new IllegalStateException("invalid current SlotView region");

        // Blaze3D classes load through the texture's own class loader, falling back to
        // NaturalHotbarCapture's when that loader is the bootstrap one (null).
        ClassLoader loader = texture.getClass().getClassLoader();
        if (loader == null)
            loader = NaturalHotbarCapture.class.getClassLoader();
        Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem", true, loader);
        Object device = findStaticMethod(renderSystem, "getDevice", 0).invoke(null);
        if (device == null)
            throw new IllegalStateException("RenderSystem.getDevice returned null");

        // Four bytes per pixel, computed in long, so a 16x16 region needs 1024 bytes; the first
        // createBuffer argument is passed as null.
        long bytes = (long) width * (long) height * 4L;
        Object gpuBuffer = findCreateBuffer(device.getClass()).invoke(device, null, BUFFER_USAGE_MAP_READ_COPY_DST,
                bytes);
        if (gpuBuffer == null)
            throw new IllegalStateException("GpuDevice.createBuffer returned null");
        Object encoder = findMethod(device.getClass(), "createCommandEncoder", 0).invoke(device);
        if (encoder == null) {
            closeQuietly(gpuBuffer);
            throw new IllegalStateException("GpuDevice.createCommandEncoder returned null");
        }

        // The slot is claimed only after every allocation has succeeded; if another claim got
        // there first, this buffer is closed instead.
        final long generation;
        synchronized (LOCK) {
            if (activeSlot != -1) {
                closeQuietly(gpuBuffer);
                return;
            }
            activeSlot = slot;
            generation = nextGeneration++;
            KEY[slot] = key;
            BUFFER[slot] = gpuBuffer;
            WIDTH[slot] = width;
            HEIGHT[slot] = height;
            GENERATION[slot] = generation;
            READY[slot] = false;
        }
        // The callback carries this copy's generation so markReady ignores a late completion for a
        // copy that was replaced or cleared.
        Runnable ready = new Runnable() {
            public void run() {
                markReady(slot, generation);
            }
        };
        Method copy = findCopyTextureToBuffer(encoder.getClass());
        try {
            // Arguments are the source texture, the destination buffer, offset 0, the callback,
            // then 0 and the region's x, y, width and height.
            copy.invoke(encoder, texture, gpuBuffer, 0L, ready, 0, x, y, width, height);
        } catch (Throwable thrown) {
            // The generation check keeps a newer claim on the slot from being wiped.
            synchronized (LOCK) {
                if (GENERATION[slot] == generation) {
                    activeSlot = -1;
                    KEY[slot] = null;
                    BUFFER[slot] = null;
                    READY[slot] = false;
                }
            }
            closeQuietly(gpuBuffer);
            throw unwrapException(thrown);
        }
        if (!loggedPath) {
            loggedPath = true;
            System.out.println(
                    "[DroidBridgeDualScreen] 26.3 exact icons now use Blaze3D CommandEncoder.copyTextureToBuffer; raw glReadPixels disabled");
        }
        if (!loggedQueued) {
            loggedQueued = true;
            System.out.println("[DroidBridgeDualScreen] 26.3 Blaze3D current SlotView copy queued; "
                    + width + "x" + height + " at " + x + "," + y);
        }
    }

    /**
     * Completion callback: sets READY only while this copy is still the active one, its generation
     * matches and its buffer is still held; otherwise nothing changes.
     */
    private static void markReady(int slot, long generation) {
        synchronized (LOCK) {
            if (slot < 0 || slot >= SLOT_COUNT || activeSlot != slot || GENERATION[slot] != generation
                    || BUFFER[slot] == null)
                return;
            READY[slot] = true;
        }
    }

    /**
     * Maps the ready buffer, converts its pixels into a 64x64 RGBA image, encodes it as PNG,
     * stores it through VanillaBlitCapture.publishPng and posts it to the mailbox. Success frees
     * the slot with no retry delay; any failure frees it behind RETRY_GAP_NS. Closing the mapped
     * view and the buffer is attempted on every path.
     */
    private static void finishCopy(int slot, String key, Object gpuBuffer, int width, int height,
            long generation) {
        Object mapped = null;
        try {
            ClassLoader loader = gpuBuffer.getClass().getClassLoader();
            if (loader == null)
                loader = NaturalHotbarCapture.class.getClassLoader();
            Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem", true, loader);
            Object device = findStaticMethod(renderSystem, "getDevice", 0).invoke(null);
            // A fresh encoder is fetched from the current device instead of the one that queued
            // the copy.
            Object encoder = findMethod(device.getClass(), "createCommandEncoder", 0).invoke(device);
            Method map = findMapBuffer(encoder.getClass(), gpuBuffer.getClass());
            mapped = map.invoke(encoder, gpuBuffer, Boolean.TRUE, Boolean.FALSE);
            if (mapped == null)
                throw new IllegalStateException("Blaze3D mapBuffer returned null");
            Object data = invokeRequired(mapped, "data");
            if (!(data instanceof ByteBuffer))
                throw new IllegalStateException("MappedView.data is not a ByteBuffer");
            // duplicate gives an independent position and limit, so reads here don't move the
            // mapped view's own.
            ByteBuffer source = ((ByteBuffer) data).duplicate();
            int required = width * height * 4;
            int available = source.remaining();
            if (available < required)
                throw new IllegalStateException("Blaze3D readback too small " + available + " < " + required);
            // Rows are taken as tightly packed unless the mapping is larger. Example: a 16x16
            // region needs 1024 bytes; if 4096 are mapped, 4096/16 gives a 256-byte stride, used
            // because it is at least 64.
            int stride = width * 4;
            if (available > required && height > 0 && available % height == 0) {
                int inferred = available / height;
                if (inferred >= stride)
                    stride = inferred;
            }
            byte[] output = new byte[OUTPUT_SIZE * OUTPUT_SIZE * 4];
            int outWidth = Math.min(OUTPUT_SIZE, width);
            int outHeight = Math.min(OUTPUT_SIZE, height);
            // Example: a 16-wide region gives outWidth 16 and destX (64-16)/2 = 24; a 128-wide one
            // gives outWidth 64 and destX 0.
            int destX = Math.max(0, (OUTPUT_SIZE - outWidth) / 2);
            int destY = Math.max(0, (OUTPUT_SIZE - outHeight) / 2);
            int base = source.position();
            int alphaCount = 0;
            // Rows are flipped vertically while centering the region in the output image; a region
            // larger than the output is scaled down to fit it.
            for (int row = 0; row < outHeight; row++) {
                // Output row 0 reads the region's last row. When height exceeds 64, rows are
                // sampled by integer scaling, so height 128 reads rows 127, 125 and so on.
                int srcRow = base + (height - 1 - row * height / outHeight) * stride;
                int dstRow = ((destY + row) * OUTPUT_SIZE + destX) * 4;
                for (int col = 0; col < outWidth; col++) {
                    // Columns are sampled the same way: width 128 reads every second pixel, and in
                    // regions up to 64 wide each column maps to itself.
                    int srcPixel = srcRow + col * width / outWidth * 4;
                    int dstPixel = dstRow + col * 4;
                    byte alpha = source.get(srcPixel + 3);
                    output[dstPixel] = source.get(srcPixel);
                    output[dstPixel + 1] = source.get(srcPixel + 1);
                    output[dstPixel + 2] = source.get(srcPixel + 2);
                    output[dstPixel + 3] = alpha;
                    // Counts pixels with nonzero alpha; an all-transparent copy is rejected as a
                    // failure, so the slot waits out the retry gap.
                    if ((alpha & 0xff) != 0)
                        alphaCount++;
                }
            }
            if (alphaCount == 0)
                throw new IllegalStateException("Blaze3D copy contains 0 non-transparent pixels");
            byte[] png = encodePng(output);
            if (!isUsable(png))
                throw new IllegalStateException("Blaze3D PNG unusable bytes="
                        + (png == null ? -1 : png.length));
            // The image is stored first and then posted to the mailbox under the same key.
            cachePng(key, png);
            publishMailbox(key, png);
            if (!loggedMapped) {
                loggedMapped = true;
                System.out.println(
                        "[DroidBridgeDualScreen] 26.3 FIRST-WORLD exact icon captured through Blaze3D async readback bytes="
                                + png.length);
            }
            cleanupCompleted(slot, generation, false);
        } catch (Throwable thrown) {
            Throwable cause = root(thrown);
            cleanupCompleted(slot, generation, true);
            if (!loggedRetry) {
                loggedRetry = true;
                System.out.println(
                        "[DroidBridgeDualScreen] 26.3 Blaze3D copy was not ready/usable; retrying later without raw GL: "
                                + cause);
            }
        } finally {
            // These closes run after success too, releasing the mapping and the GPU buffer whether
            // or not the capture worked.
            closeQuietly(mapped);
            closeQuietly(gpuBuffer);
        }
    }

    /**
     * Frees a finished copy's slot only while its generation still matches, so a slot reused by a
     * newer copy is left alone. Failure sets the retry time 150 ms ahead and success clears it to
     * 0; the buffer itself is closed by finishCopy, not here.
     */
    private static void cleanupCompleted(int slot, long generation, boolean failed) {
        synchronized (LOCK) {
            if (slot < 0 || slot >= SLOT_COUNT || GENERATION[slot] != generation)
                return;
            BUFFER[slot] = null;
            READY[slot] = false;
            WIDTH[slot] = 0;
            HEIGHT[slot] = 0;
            KEY[slot] = null;
            if (activeSlot == slot)
                activeSlot = -1;
            RETRY_AFTER_NS[slot] = failed ? System.nanoTime() + RETRY_GAP_NS : 0L;
        }
    }

    /**
     * Encodes the 64x64 RGBA bytes through VanillaBlitCapture.encodeRgbaPng, looked up once and
     * cached in encodePngMethod.
     */
    private static byte[] encodePng(byte[] rgba) throws Exception {
        Method method = encodePngMethod;
        if (method == null) {
            method = VanillaBlitCapture.class.getDeclaredMethod("encodeRgbaPng", int.class, int.class,
                    byte[].class);
            method.setAccessible(true);
            encodePngMethod = method;
        }
        return (byte[]) method.invoke(null, OUTPUT_SIZE, OUTPUT_SIZE, rgba);
    }

    /**
     * Passes the PNG and its key to VanillaBlitCapture.publishPng, looked up once and cached the
     * same way.
     */
    private static void cachePng(String key, byte[] png) throws Exception {
        Method method = publishPngMethod;
        if (method == null) {
            method = VanillaBlitCapture.class.getDeclaredMethod("publishPng", String.class, byte[].class);
            method.setAccessible(true);
            publishPngMethod = method;
        }
        method.invoke(null, key, png);
    }

    /**
     * Picks the first three-parameter createBuffer whose second parameter is int and third is
     * long; the first parameter's type is not checked, and null is passed for it.
     */
    private static Method findCreateBuffer(Class<?> type) throws NoSuchMethodException {
        for (Method method : allMethods(type)) {
            if ("createBuffer".equals(method.getName()) && method.getParameterTypes().length == 3) {
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters[1] == int.class && parameters[2] == long.class) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + ".createBuffer(Supplier,int,long)");
    }

    /**
     * Matches on the name and a count of nine parameters only; the first such method in allMethods
     * order is used.
     */
    private static Method findCopyTextureToBuffer(Class<?> type) throws NoSuchMethodException {
        for (Method method : allMethods(type)) {
            if ("copyTextureToBuffer".equals(method.getName()) && method.getParameterTypes().length == 9) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + ".copyTextureToBuffer(...region...)");
    }

    /**
     * Accepts the first three-parameter mapBuffer whose first parameter takes the buffer's class
     * or has a type name ending in GpuBuffer.
     */
    private static Method findMapBuffer(Class<?> encoderType, Class<?> bufferType) throws NoSuchMethodException {
        for (Method method : allMethods(encoderType)) {
            if ("mapBuffer".equals(method.getName()) && method.getParameterTypes().length == 3) {
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters[0].isAssignableFrom(bufferType) || parameters[0].getName().endsWith("GpuBuffer")) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(encoderType.getName()
                + ".mapBuffer(GpuBuffer,boolean,boolean)");
    }

    /**
     * Checks static only on the first name-and-count match, so a non-static method found first
     * makes the lookup fail.
     */
    private static Method findStaticMethod(Class<?> type, String name, int parameters)
            throws NoSuchMethodException {
        Method method = findMethod(type, name, parameters);
        if (!Modifier.isStatic(method.getModifiers()))
            throw new NoSuchMethodException(type.getName() + "." + name + " is not static");
        return method;
    }

    /**
     * Returns the first method in allMethods order with this name and parameter count, made
     * accessible; parameter types are not compared.
     */
    private static Method findMethod(Class<?> type, String name, int parameters)
            throws NoSuchMethodException {
        for (Method method : allMethods(type)) {
            if (name.equals(method.getName()) && method.getParameterTypes().length == parameters) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + parameters);
    }

    /**
     * Walks from the class up through its superclasses, adding each level's declared methods and
     * then the public methods of the interfaces it implements directly. Keys of name plus
     * parameter types keep only the first, most derived entry for each signature, and
     * LinkedHashMap preserves that discovery order.
     */
    private static Method[] allMethods(Class<?> type) {
        LinkedHashMap<String, Method> methods = new LinkedHashMap<String, Method>();
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                String key = method.getName() + Arrays.toString(method.getParameterTypes());
                if (!methods.containsKey(key))
                    methods.put(key, method);
            }
            for (Class<?> iface : current.getInterfaces()) {
                for (Method method : iface.getMethods()) {
                    String key = method.getName() + Arrays.toString(method.getParameterTypes());
                    if (!methods.containsKey(key))
                        methods.put(key, method);
                }
            }
            current = current.getSuperclass();
        }
        return methods.values().toArray(new Method[methods.size()]);
    }

    /**
     * Same lookup as member, but a missing member or a null value becomes an IllegalStateException
     * naming the class and member.
     */
    private static Object memberRequired(Object target, String name) throws Exception {
        Object value = member(target, name);
        if (value == null)
            throw new IllegalStateException(target.getClass().getName() + "." + name + " unavailable");
        return value;
    }

    /**
     * At each class level from the runtime class upward, tries a no-arg declared method and then a
     * field with this name, so a method wins over a same-named field at the same level; finally
     * tries getMethod. Returns null when nothing matches or target is null, while exceptions from
     * the call itself propagate.
     */
    private static Object member(Object target, String name) throws Exception {
        if (target == null)
            return null;
        Class<?> current = target.getClass();
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
            }
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
            }
            current = current.getSuperclass();
        }
        try {
            Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Tries every method with this name and argument count; an IllegalArgumentException from one
     * whose parameter types don't fit moves on to the next, while other invocation errors
     * propagate.
     */
    private static Object invokeRequired(Object target, String name, Object... args) throws Exception {
        for (Method method : allMethods(target.getClass())) {
            if (name.equals(method.getName()) && method.getParameterTypes().length == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name + "/" + args.length);
    }

    /**
     * Accepts only arrays of at least 180 bytes that begin with the PNG signature bytes 0x89 'P'
     * 'N' 'G'.
     */
    private static boolean isUsable(byte[] png) {
        return png != null && png.length >= 180
                && (png[0] & 0xff) == 0x89 && png[1] == 0x50 && png[2] == 0x4e && png[3] == 0x47;
    }

    /**
     * Normalizes the key to trimmed lowercase without a leading live_stack: prefix, then removes
     * it from FabricStackIconCapture's static PNG, PATHS and FAILED_AT maps; a missing field or
     * non-map value is skipped. Example: " LIVE_STACK:Foo" becomes "foo".
     */
    @SuppressWarnings("unchecked")
    private static void discardCachedCapture(String rawKey) {
        if (rawKey == null)
            return;
        String key = rawKey.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("live_stack:"))
            key = key.substring("live_stack:".length());
        for (String name : new String[] { "PNG", "PATHS", "FAILED_AT" }) {
            try {
                Field field = FabricStackIconCapture.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Map)
                    ((Map<Object, Object>) value).remove(key);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Posts only PNGs that pass isUsable to DroidBridgeLiveIconMailbox.onCaptured; lookup and call
     * failures are swallowed.
     */
    private static void publishMailbox(String key, byte[] png) {
        if (!isUsable(png))
            return;
        try {
            Method method = mailboxCapturedMethod;
            if (method == null) {
                Class<?> type = Class.forName(
                        "ca.solsatra.droidbridge.dualscreen.DroidBridgeLiveIconMailbox", true,
                        NaturalHotbarCapture.class.getClassLoader());
                method = type.getMethod("onCaptured", String.class, byte[].class);
                method.setAccessible(true);
                mailboxCapturedMethod = method;
            }
            method.invoke(null, key, png);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any lookup or call failure reports false, which makes onAtlasSlot drop all capture state.
     */
    private static boolean mailboxHasPendingRequests() {
        try {
            Method method = mailboxPendingMethod;
            if (method == null) {
                Class<?> type = Class.forName(
                        "ca.solsatra.droidbridge.dualscreen.DroidBridgeLiveIconMailbox", true,
                        NaturalHotbarCapture.class.getClassLoader());
                method = type.getMethod("hasPendingRequests");
                method.setAccessible(true);
                mailboxPendingMethod = method;
            }
            return Boolean.TRUE.equals(method.invoke(null));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads NaturalHotbarCapture's static KEYS array; returns null for a non-array value, an index
     * past its end, or any reflection error.
     */
    private static String keyForSlot(int slot) {
        try {
            Field field = keysField;
            if (field == null) {
                field = NaturalHotbarCapture.class.getDeclaredField("KEYS");
                field.setAccessible(true);
                keysField = field;
            }
            Object value = field.get(null);
            if (!(value instanceof String[]))
                return null;
            String[] keys = (String[]) value;
            return slot >= 0 && slot < keys.length ? keys[slot] : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unlike cleanupCompleted, resets the slot whatever its generation, closes its buffer and
     * clears its retry time.
     */
    private static void clearSlot(int slot) {
        synchronized (LOCK) {
            if (slot < 0 || slot >= SLOT_COUNT)
                return;
            closeQuietly(BUFFER[slot]);
            KEY[slot] = null;
            BUFFER[slot] = null;
            WIDTH[slot] = 0;
            HEIGHT[slot] = 0;
            READY[slot] = false;
            RETRY_AFTER_NS[slot] = 0L;
            if (activeSlot == slot)
                activeSlot = -1;
        }
    }

    /**
     * Closes every held buffer and resets all slots; GENERATION entries are kept and
     * nextGeneration keeps climbing.
     */
    private static void clearAll() {
        synchronized (LOCK) {
            for (int i = 0; i < SLOT_COUNT; i++) {
                closeQuietly(BUFFER[i]);
                KEY[i] = null;
                BUFFER[i] = null;
                WIDTH[i] = 0;
                HEIGHT[i] = 0;
                READY[i] = false;
                RETRY_AFTER_NS[i] = 0L;
            }
            activeSlot = -1;
        }
    }

    /**
     * Calls a no-arg close by reflection on any object; null is ignored and every error is
     * swallowed.
     */
    private static void closeQuietly(Object value) {
        if (value == null)
            return;
        try {
            findMethod(value.getClass(), "close", 0).invoke(value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Follows getCause down to the deepest cause, stopping at a self-reference. Example: an
     * InvocationTargetException wrapping an IllegalStateException yields the
     * IllegalStateException.
     */
    private static Throwable root(Throwable thrown) {
        Throwable current = thrown;
        while (current != null && current.getCause() != null && current.getCause() != current)
            current = current.getCause();
        return current == null ? thrown : current;
    }

    /**
     * Returns the root cause as an Exception, wrapping an Error or other Throwable in a new
     * Exception so queueBlaze3DCopy can rethrow it.
     */
    private static Exception unwrapException(Throwable thrown) {
        Throwable cause = root(thrown);
        return cause instanceof Exception ? (Exception) cause : new Exception(cause);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
