/*
 * Runs one asynchronous GPU copy at a time. capture checks for a finished copy and for the retry
 * window, then queueCopy measures the slot region and records the staging buffer under LOCK with a
 * new generation number. The encoder's completion callback marks that copy ready. finishIfReady
 * runs from that callback or from the next capture call: it maps the buffer, builds a centered
 * 64x64 RGBA image, encodes and publishes it, then clears the active state and closes the buffer.
 * Engine access goes through reflection helpers that match methods and fields by name, arity and
 * argument types.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Exact PNG icon capture for 26.1/26.1.2.
 *
 * Copies the cropped atlas slot into a GPU staging buffer through the command
 * encoder, maps the staging buffer once the copy completes, encodes a 64x64 PNG
 * and publishes it. If the staging path fails, the older exact readback is used.
 */
public final class DroidBridge261Blaze3DCapture {
    /**
     * Width and height of the published icon, so the RGBA buffer handed to the encoder is 64*64*4
     * = 16384 bytes.
     */
    private static final int OUTPUT_SIZE = 64;
    /**
     * Usage flags passed as the second argument of createBuffer when the staging buffer is made.
     */
    private static final int BUFFER_USAGE_MAP_READ_COPY_DST = 9;
    /**
     * Bit tested against the atlas texture's usage() value; the test is skipped when usage() is
     * missing or does not return a Number.
     */
    private static final int USAGE_COPY_SRC = 2;
    /**
     * Backoff after a failed capture or finish: for 80 ms, capture returns before queueing another
     * copy.
     */
    private static final long RETRY_NS = 80_000_000L;

    /**
     * Guards every active* field, nextGeneration and retryAfterNanos; resetActiveLocked must only
     * run while it is held.
     */
    private static final Object LOCK = new Object();
    /**
     * Non-null while a copy is queued or waiting to be finished, and this blocks any new copy from
     * being queued.
     */
    private static Object activeBuffer;
    private static String activeKey;
    private static int activeWidth;
    private static int activeHeight;
    /**
     * Identifies the current copy so that late callbacks and error paths for an older copy leave a
     * newer one alone. Reset to 0; generations start at 1, so a live copy is distinguishable from
     * the reset value.
     */
    private static long activeGeneration;
    /**
     * Set by onCopyComplete; finishIfReady does nothing until it is true.
     */
    private static volatile boolean activeReady;
    private static long nextGeneration = 1L;
    private static long retryAfterNanos;
    /**
     * Each logged* flag makes its message print once per class load.
     */
    private static volatile boolean loggedEnabled;
    private static volatile boolean loggedQueued;
    private static volatile boolean loggedSuccess;
    private static volatile boolean loggedFallback;
    private static volatile boolean loggedFailure;

    /**
     * Lazily cached reflective handles. A race between threads only repeats the lookup, because
     * every lookup yields an equivalent Method.
     */
    private static volatile Method encodePngMethod;
    private static volatile Method publishPngMethod;
    private static volatile Method mailboxOnCapturedMethod;
    private static volatile Method findAtlasMethod;
    private static volatile Method readExactSlotPngMethod;

    private DroidBridge261Blaze3DCapture() {}

    /**
     * Exceptions from the staging path lead to legacyCapture. Exceptions from finishIfReady or
     * legacyCapture reach the outer catch, which logs once and starts the retry window.
     */
    public static void capture(Object atlasSource, Object vanillaRenderState, Object slotView, String key) {
        try {
            if (slotView == null || key == null || key.length() == 0) return;

            // Finish any completed copy first; keys that already resolve to an icon are skipped.
            finishIfReady();
            if (FabricStackIconCapture.resolveRequest(key) != null) return;
            synchronized (LOCK) {
                // Returns while another copy is in flight or the retry window is still open.
                if (activeBuffer != null || System.nanoTime() < retryAfterNanos) return;
            }

            try {
                // A normal return can also mean another thread queued first, in which case this
                // call's buffer was closed and nothing new is pending.
                queueCopy(slotView, key);
                return;
            } catch (Throwable gpuError) {
                if (!loggedFallback) {
                    loggedFallback = true;
                    System.out.println("[DroidBridgeDualScreen] 26.1/26.1.2 GPU staging unavailable; falling back to proven exact readback: " + root(gpuError));
                }
            }
            // The fallback is tried again on every call whose staging attempt throws; the failure
            // is not remembered.
            legacyCapture(atlasSource, slotView, key);
        } catch (Throwable error) {
            synchronized (LOCK) {
                // The backoff is only set when no copy is active, so a queued copy's own
                // bookkeeping is not disturbed.
                if (activeBuffer == null) retryAfterNanos = System.nanoTime() + RETRY_NS;
            }
            if (!loggedFailure) {
                loggedFailure = true;
                System.out.println("[DroidBridgeDualScreen] 26.1/26.1.2 exact icon capture retry: " + root(error));
            }
        }
    }

    private static void queueCopy(Object slotView, String key) throws Exception {
        Object view = memberRequired(slotView, "textureView");
        Object atlas = memberRequired(view, "texture");
        // The literal 0 is passed as one Integer argument, so only a one-parameter getWidth or
        // getHeight accepting an int can match.
        int atlasWidth = ((Number) invokeRequired(atlas, "getWidth", 0)).intValue();
        int atlasHeight = ((Number) invokeRequired(atlas, "getHeight", 0)).intValue();
        if (atlasWidth <= 0 || atlasHeight <= 0) throw new IllegalStateException("bad atlas size " + atlasWidth + "x" + atlasHeight);
        Object atlasUsage = invokeOptional(atlas, "usage");
        if ((atlasUsage instanceof Number) && (((Number) atlasUsage).intValue() & USAGE_COPY_SRC) == 0) {
            throw new IllegalStateException("GuiItemAtlas texture is missing USAGE_COPY_SRC; use the 26.1 GPU-enabled DroidBridge launcher");
        }

        float u0 = ((Number) memberRequired(slotView, "u0")).floatValue();
        float v0 = ((Number) memberRequired(slotView, "v0")).floatValue();
        float u1 = ((Number) memberRequired(slotView, "u1")).floatValue();
        float v1 = ((Number) memberRequired(slotView, "v1")).floatValue();
        // Worked example: on a 1024x1024 atlas with u0=0.25 and u1=0.28125, x=256 and
        // sourceWidth=round(0.03125*1024)=32. Clamping keeps x inside the atlas, and the min below
        // keeps x+sourceWidth at or below the atlas width.
        int x = clamp(Math.round(Math.min(u0, u1) * atlasWidth), 0, Math.max(0, atlasWidth - 1));
        int y = clamp(Math.round(Math.min(v0, v1) * atlasHeight), 0, Math.max(0, atlasHeight - 1));
        int sourceWidth = Math.max(1, Math.round(Math.abs(u1 - u0) * atlasWidth));
        int sourceHeight = Math.max(1, Math.round(Math.abs(v1 - v0) * atlasHeight));
        sourceWidth = Math.min(sourceWidth, atlasWidth - x);
        sourceHeight = Math.min(sourceHeight, atlasHeight - y);
        if (sourceWidth <= 0 || sourceHeight <= 0) throw new IllegalStateException("bad SlotView region");

        Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem", true, slotView.getClass().getClassLoader());
        Object device = findStaticMethod(renderSystem, "getDevice", 0).invoke(null);
        Method createBuffer = findCreateBuffer(device.getClass());
        // Tightly packed at 4 bytes per pixel, for example 32*32*4 = 4096. The product is computed
        // in long and narrowed to int only when createBuffer takes an int size.
        long stagingBytes = (long) sourceWidth * (long) sourceHeight * 4L;
        // The first createBuffer argument is passed as null.
        Object stagingBuffer = createBuffer.invoke(device, null, BUFFER_USAGE_MAP_READ_COPY_DST,
                createBuffer.getParameterTypes()[2] == int.class ? (Object) (int) stagingBytes : (Object) stagingBytes);
        Object encoder = findMethod(device.getClass(), "createCommandEncoder", 0).invoke(device);
        // Closes whatever staging buffer exists so it is not leaked when the encoder is missing.
        if (stagingBuffer == null || encoder == null) {
            closeQuietly(stagingBuffer);
            throw new IllegalStateException("GPU staging objects unavailable");
        }

        long generation;
        // Re-checks under the lock because another thread may have queued a copy since capture's
        // unlocked check. The loser closes its own buffer and returns without error.
        synchronized (LOCK) {
            if (activeBuffer != null) {
                closeQuietly(stagingBuffer);
                return;
            }
            generation = nextGeneration++;
            activeGeneration = generation;
            activeBuffer = stagingBuffer;
            activeKey = key;
            activeWidth = sourceWidth;
            activeHeight = sourceHeight;
            activeReady = false;
        }

        // The callback captures this copy's generation, so a completion that arrives after a reset
        // or a newer copy is ignored.
        Runnable onReady = () -> onCopyComplete(generation);
        try {
            Method copyTextureToBuffer = findCopyTextureToBuffer(encoder.getClass());
            // Argument order for the nine-parameter method: source texture, destination buffer,
            // offset 0L, completion callback, an int 0, then x, y, width and height of the region.
            copyTextureToBuffer.invoke(encoder, atlas, stagingBuffer, 0L, onReady, 0, x, y, sourceWidth, sourceHeight);
        } catch (Throwable copyError) {
            synchronized (LOCK) {
                // Clears the state only if it still belongs to this copy, then closes the buffer
                // and rethrows the root cause so capture falls back to legacyCapture.
                if (activeGeneration == generation) resetActiveLocked();
            }
            closeQuietly(stagingBuffer);
            throw unwrap(copyError);
        }

        if (!loggedEnabled) {
            loggedEnabled = true;
            System.out.println("[DroidBridgeDualScreen] 26.1/26.1.2 exact capture v0.10.4 GPU staging active; synchronous raw readback bypassed");
        }
        if (!loggedQueued) {
            loggedQueued = true;
            System.out.println("[DroidBridgeDualScreen] 26.1/26.1.2 real GuiItemAtlas slot queued through copyTextureToBuffer; " + sourceWidth + "x" + sourceHeight + " at " + x + "," + y);
        }
    }

    /**
     * Runs from the encoder's completion callback. It marks the copy ready only if it is still
     * current, then tries to finish immediately. Errors are logged once and not rethrown, because
     * finishIfReady already reset the state and started the backoff.
     */
    private static void onCopyComplete(long generation) {
        synchronized (LOCK) {
            if (activeGeneration != generation || activeBuffer == null) return;
            activeReady = true;
        }
        try {
            finishIfReady();
        } catch (Throwable error) {
            if (!loggedFailure) {
                loggedFailure = true;
                System.out.println("[DroidBridgeDualScreen] 26.1/26.1.2 GPU staging completion retry: " + root(error));
            }
        }
    }

    /**
     * Snapshots the active copy under LOCK and does the mapping and encoding outside it. Once it
     * has taken the snapshot, the finally block closes that staging buffer whether publishing
     * succeeds or fails.
     */
    private static void finishIfReady() throws Exception {
        Object buffer;
        String key;
        int width;
        int height;
        long generation;
        synchronized (LOCK) {
            if (activeBuffer == null || !activeReady) return;
            buffer = activeBuffer;
            key = activeKey;
            width = activeWidth;
            height = activeHeight;
            generation = activeGeneration;
        }

        Object mappedView = null;
        try {
            // Maps through a fresh device and command encoder, passing the buffer and the flags
            // TRUE and FALSE.
            mappedView = mapStagingBuffer(buffer);
            Object mappedData = invokeNoArgsRequired(mappedView, "data");
            if (!(mappedData instanceof ByteBuffer)) throw new IllegalStateException("GpuBuffer mapped data is not ByteBuffer");
            // Reads use absolute indexes from the current position. The duplicate leaves the
            // mapped buffer's own position and limit untouched.
            ByteBuffer pixels = ((ByteBuffer) mappedData).duplicate();
            int required = width * height * 4;
            // Example: a 32x32 slot needs at least 32*32*4 = 4096 mapped bytes.
            if (pixels.remaining() < required) throw new IllegalStateException("mapped bytes " + pixels.remaining() + " < " + required);

            // Infer the row stride from the mapped size, then center the copied
            // slot (rows read bottom-up) into a 64x64 image.
            int packedStride = width * 4;
            int inferredStride = packedStride;
            int capacityBytes = pixels.remaining();
            // Example: width 20 and height 10 give a packed stride of 80 and required 800. A
            // mapped size of 1000 divides evenly by 10, so the stride becomes 100. A size that
            // does not divide evenly keeps the packed stride.
            if (capacityBytes > required && height > 0 && capacityBytes % height == 0) {
                int candidate = capacityBytes / height;
                if (candidate >= packedStride) inferredStride = candidate;
            }

            byte[] rgba = new byte[OUTPUT_SIZE * OUTPUT_SIZE * 4];
            int outWidth = Math.min(OUTPUT_SIZE, width);
            int outHeight = Math.min(OUTPUT_SIZE, height);
            // Example: a 32x32 slot gives dx = dy = (64-32)/2 = 16. A 128-wide slot is limited to
            // outWidth 64, so dx = 0.
            int dx = (OUTPUT_SIZE - outWidth) / 2;
            int dy = (OUTPUT_SIZE - outHeight) / 2;
            int base = pixels.position();
            int nonTransparent = 0;
            // A slot larger than the output is scaled down to fit it.
            for (int row = 0; row < outHeight; row++) {
                // Nearest-neighbour row pick, flipped vertically. With height 32, output row r
                // reads source row 31-r; with height 128 and outHeight 64, row r reads source row
                // 127-2r.
                int sourceRow = base + (height - 1 - row * height / outHeight) * inferredStride;
                int targetRow = ((row + dy) * OUTPUT_SIZE + dx) * 4;
                for (int col = 0; col < outWidth; col++) {
                    // Evaluates as ((col*width)/outWidth)*4. For width 128 and outWidth 64, output
                    // column c samples source column 2c.
                    int sourcePixel = sourceRow + col * width / outWidth * 4;
                    int targetPixel = targetRow + col * 4;
                    byte r = pixels.get(sourcePixel);
                    byte g = pixels.get(sourcePixel + 1);
                    byte b = pixels.get(sourcePixel + 2);
                    byte a = pixels.get(sourcePixel + 3);
                    rgba[targetPixel] = r;
                    rgba[targetPixel + 1] = g;
                    rgba[targetPixel + 2] = b;
                    rgba[targetPixel + 3] = a;
                    if ((a & 0xFF) != 0) nonTransparent++;
                }
            }
            // Fewer than 4 pixels with non-zero alpha is treated as an empty copy. It goes through
            // the error path, which resets the state and starts the backoff.
            if (nonTransparent < 4) throw new IllegalStateException("atlas copy is blank; nonTransparent=" + nonTransparent);

            byte[] png = encodePng(rgba);
            // isPng checks only the leading signature bytes; output of 137 bytes or fewer is also
            // rejected.
            if (!isPng(png) || png.length <= 137) throw new IllegalStateException("unfinished atlas PNG bytes=" + (png == null ? 0 : png.length));
            publishPng(key, png);
            mailboxOnCaptured(key, png);
            synchronized (LOCK) {
                // The generation check keeps a newer copy's state intact if this one was already
                // superseded.
                if (activeGeneration == generation) resetActiveLocked();
            }
            if (!loggedSuccess) {
                loggedSuccess = true;
                System.out.println("[DroidBridgeDualScreen] 26.1/26.1.2 exact icon captured through GPU staging; bytes=" + png.length);
            }
        } catch (Throwable error) {
            synchronized (LOCK) {
                // Resets and backs off only for this copy's own failure; the cleanup in finally
                // still runs for it.
                if (activeGeneration == generation) {
                    resetActiveLocked();
                    retryAfterNanos = System.nanoTime() + RETRY_NS;
                }
            }
            throw unwrap(error);
        } finally {
            closeQuietly(mappedView);
            closeQuietly(buffer);
        }
    }

    /**
     * Reuses private helpers of VanillaBlitCapture through reflection. The atlas is looked up from
     * atlasSource, and the PNG goes to the same two sinks as the staging path.
     */
    private static void legacyCapture(Object atlasSource, Object slotView, String key) throws Exception {
        Object source = findAtlas(atlasSource);
        // A null atlas throws, and capture's outer catch then starts the retry window.
        if (source == null) throw new IllegalStateException("real GuiItemAtlas field is null");
        Method read = readExactSlotPngMethod;
        if (read == null) {
            read = VanillaBlitCapture.class.getDeclaredMethod("readExactSlotPng", Object.class, Object.class);
            read.setAccessible(true);
            readExactSlotPngMethod = read;
        }
        byte[] png = (byte[]) read.invoke(null, source, slotView);
        publishPng(key, png);
        mailboxOnCaptured(key, png);
    }

    private static Object findAtlas(Object renderState) throws Exception {
        Method find = findAtlasMethod;
        if (find == null) {
            find = VanillaBlitCapture.class.getDeclaredMethod("findAtlas", Object.class);
            find.setAccessible(true);
            findAtlasMethod = find;
        }
        return find.invoke(null, renderState);
    }

    private static byte[] encodePng(byte[] rgba) throws Exception {
        Method encode = encodePngMethod;
        if (encode == null) {
            encode = VanillaBlitCapture.class.getDeclaredMethod("encodeRgbaPng", int.class, int.class, byte[].class);
            encode.setAccessible(true);
            encodePngMethod = encode;
        }
        return (byte[]) encode.invoke(null, OUTPUT_SIZE, OUTPUT_SIZE, rgba);
    }

    private static void publishPng(String key, byte[] png) throws Exception {
        Method publish = publishPngMethod;
        if (publish == null) {
            publish = VanillaBlitCapture.class.getDeclaredMethod("publishPng", String.class, byte[].class);
            publish.setAccessible(true);
            publishPngMethod = publish;
        }
        publish.invoke(null, key, png);
    }

    /**
     * The mailbox class is resolved by name through NaturalHotbarCapture's class loader, then
     * cached like the other handles.
     */
    private static void mailboxOnCaptured(String key, byte[] png) throws Exception {
        Method onCaptured = mailboxOnCapturedMethod;
        if (onCaptured == null) {
            Class<?> mailbox = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeLiveIconMailbox", true,
                    NaturalHotbarCapture.class.getClassLoader());
            onCaptured = mailbox.getMethod("onCaptured", String.class, byte[].class);
            onCaptured.setAccessible(true);
            mailboxOnCapturedMethod = onCaptured;
        }
        onCaptured.invoke(null, key, png);
    }

    /**
     * A member whose value is null is treated the same as a missing one.
     */
    private static Object memberRequired(Object target, String name) throws Exception {
        Object value = member(target, name);
        if (value == null) throw new IllegalStateException(target.getClass().getName() + "." + name + " unavailable");
        return value;
    }

    /**
     * At each class, walking up through the superclasses, it tries a zero-argument declared method
     * and then a field with the same name. Interfaces are not searched, and null is returned when
     * nothing matches.
     */
    private static Object member(Object target, String name) throws Exception {
        if (target == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(name);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {}
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {}
            type = type.getSuperclass();
        }
        return null;
    }

    private static Object invokeNoArgsRequired(Object target, String name) throws Exception {
        return invokeRequired(target, name);
    }

    /**
     * Any failure, including an exception thrown inside the target method, becomes null.
     */
    private static Object invokeOptional(Object target, String name, Object... args) {
        try { return invokeRequired(target, name, args); }
        catch (Throwable ignored) { return null; }
    }

    /**
     * Invokes the first method, in allMethods order, whose name, arity and argument types fit. An
     * IllegalArgumentException moves on to the next candidate; other reflection or target
     * exceptions propagate.
     */
    private static Object invokeRequired(Object target, String name, Object... args) throws Exception {
        for (Method method : allMethods(target.getClass())) {
            if (name.equals(method.getName()) && method.getParameterTypes().length == args.length && argumentsCompatible(method.getParameterTypes(), args)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (IllegalArgumentException ignored) {}
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name + "/" + args.length);
    }

    /**
     * Accepts either an int or a long size parameter; queueCopy boxes the size to whichever type
     * this finds.
     */
    private static Method findCreateBuffer(Class<?> type) throws NoSuchMethodException {
        for (Method method : allMethods(type)) {
            if ("createBuffer".equals(method.getName()) && method.getParameterTypes().length == 3) {
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters[1] == int.class && (parameters[2] == long.class || parameters[2] == int.class)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + ".createBuffer/3");
    }

    /**
     * Matches on name and a parameter count of 9 only; the first such method in allMethods order
     * is used.
     */
    private static Method findCopyTextureToBuffer(Class<?> type) throws NoSuchMethodException {
        for (Method method : allMethods(type)) {
            if ("copyTextureToBuffer".equals(method.getName()) && method.getParameterTypes().length == 9) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + ".copyTextureToBuffer/9");
    }

    /**
     * Takes the first method with a matching name and arity, and fails instead of searching
     * further if that method is not static.
     */
    private static Method findStaticMethod(Class<?> type, String name, int parameterCount) throws NoSuchMethodException {
        Method method = findMethod(type, name, parameterCount);
        if (!Modifier.isStatic(method.getModifiers())) throw new NoSuchMethodException(type.getName() + "." + name + " is not static");
        return method;
    }

    private static Method findMethod(Class<?> type, String name, int parameterCount) throws NoSuchMethodException {
        for (Method method : allMethods(type)) {
            if (name.equals(method.getName()) && method.getParameterTypes().length == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + parameterCount);
    }

    /**
     * Keyed by name plus parameter types, and putIfAbsent keeps the first one seen. A subclass's
     * declaration therefore shadows its superclass's, and each class's declared methods come
     * before its interfaces' public methods.
     */
    private static Method[] allMethods(Class<?> type) {
        Map<String, Method> methods = new LinkedHashMap<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) methods.putIfAbsent(method.getName() + Arrays.toString(method.getParameterTypes()), method);
            for (Class<?> interfaceType : current.getInterfaces()) {
                for (Method method : interfaceType.getMethods()) methods.putIfAbsent(method.getName() + Arrays.toString(method.getParameterTypes()), method);
            }
        }
        return methods.values().toArray(new Method[methods.size()]);
    }

    /**
     * Null fits only reference parameters. Primitives are checked against their wrapper, so
     * Integer 0 matches int but not long, which is why queueCopy passes 0L for the offset.
     */
    private static boolean argumentsCompatible(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                if (types[i].isPrimitive()) return false;
                continue;
            }
            Class<?> expected = types[i].isPrimitive() ? wrap(types[i]) : types[i];
            if (!expected.isInstance(arg)) return false;
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    /**
     * Requires at least 8 bytes but compares only the first four against the PNG signature.
     */
    private static boolean isPng(byte[] value) {
        return value != null && value.length >= 8 && (value[0] & 0xFF) == 0x89 && value[1] == 'P' && value[2] == 'N' && value[3] == 'G';
    }

    private static Object mapStagingBuffer(Object buffer) throws Exception {
        Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem", true, buffer.getClass().getClassLoader());
        Object device = findStaticMethod(renderSystem, "getDevice", 0).invoke(null);
        Object encoder = invokeNoArgsRequired(device, "createCommandEncoder");
        return invokeRequired(encoder, "mapBuffer", buffer, Boolean.TRUE, Boolean.FALSE);
    }

    /**
     * Calls any zero-argument close found through allMethods and ignores every failure; null is a
     * no-op.
     */
    private static void closeQuietly(Object resource) {
        if (resource == null) return;
        try { findMethod(resource.getClass(), "close", 0).invoke(resource); } catch (Throwable ignored) {}
    }

    /**
     * Only clears the bookkeeping; callers close the buffer themselves.
     */
    private static void resetActiveLocked() {
        activeBuffer = null;
        activeKey = null;
        activeWidth = 0;
        activeHeight = 0;
        activeGeneration = 0L;
        activeReady = false;
    }

    /**
     * Follows getCause to the deepest throwable and stops on a self-referencing cause. For
     * example, an InvocationTargetException wrapping an IllegalStateException yields the
     * IllegalStateException.
     */
    private static Throwable root(Throwable value) {
        Throwable current = value;
        while (current != null && current.getCause() != null && current.getCause() != current) current = current.getCause();
        return current == null ? value : current;
    }

    /**
     * Errors and other non-Exception throwables are wrapped so the methods can declare throws
     * Exception.
     */
    private static Exception unwrap(Throwable value) {
        Throwable root = root(value);
        return root instanceof Exception ? (Exception) root : new Exception(root);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
