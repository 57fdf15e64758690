/*
 * Captures hotbar item icons by asking the game's own GUI item atlas where an item sits and
 * reading those pixels back from the GPU, rather than drawing the item itself. Each tick first
 * drains a finished copy through finishIfReady. Then, if the mailbox has pending requests and no
 * copy is in flight or backed off, it walks the hotbar and starts one capture for the first stack
 * the mailbox is waiting on. captureOne resolves the atlas slot, and queueCopy records the
 * in-flight buffer under LOCK and queues an asynchronous texture-to-buffer copy whose callback
 * flags it ready; a later tick maps the buffer, builds a 64x64 PNG and publishes it. Every game
 * type is reached by reflection, matched by name and arity at run time, and failures arm a 120 ms
 * back-off.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Direct Minecraft 26.3 item-atlas capture.
 *
 * <p>Resolves the exact atlas slot through GuiItemAtlas.getOrUpdate(...), copies that region of the
 * atlas texture into a staging buffer with CommandEncoder.copyTextureToBuffer(...), and once the copy
 * has completed reads it back, centres it in a 64x64 frame and publishes it as a PNG.</p>
 */
public final class DroidBridge263DirectAtlasBlaze3DCapture {
    /**
     * Side of the square RGBA output frame; the slot is centred in it and scaled down if larger,
     * so every published PNG is 64x64.
     */
    private static final int OUTPUT_SIZE = 64;
    // GpuBuffer.USAGE_MAP_READ | USAGE_COPY_DST on Minecraft 26.3.
    private static final int BUFFER_USAGE_MAP_READ_COPY_DST = (1 << 3) | (1 << 0);
    /**
     * Back-off after a failure or an unready atlas slot: 120,000,000 ns is 120 ms, compared
     * against System.nanoTime().
     */
    private static final long RETRY_NS = 120_000_000L;
    /**
     * Guards every active* field, nextGeneration and retryAfterNanos, which are shared between the
     * tick and the copy-completion callback.
     */
    private static final Object LOCK = new Object();
    /**
     * Staging buffer of the single copy in flight; while it is non-null no new capture starts. It
     * stays here until finishIfReady or a failure path closes it.
     */
    private static Object activeBuffer;
    private static String activeKey;
    private static int activeWidth;
    private static int activeHeight;
    /**
     * Generation of the in-flight copy; it is 0 after a reset and 0 is never handed out because
     * nextGeneration starts at 1, so a stale callback or late failure cannot touch a newer copy.
     */
    private static long activeGeneration;
    /**
     * Set by the completion Runnable once the GPU copy is done; finishIfReady maps the buffer only
     * after this turns true.
     */
    private static volatile boolean activeReady;
    private static long nextGeneration = 1L;
    /**
     * nanoTime deadline before which tick starts no new capture; 0 means no back-off.
     */
    private static long retryAfterNanos;
    /**
     * One-shot flags so each log message prints once rather than on every tick.
     */
    private static volatile boolean loggedDirect, loggedAtlasWait, loggedQueued, loggedSuccess, loggedFailure;
    /**
     * Reflective handles for helpers in other classes, filled lazily on first use so each lookup
     * happens once.
     */
    private static volatile Method naturalFindGraphics, naturalMinecraftClient, naturalFindPlayer, naturalFindInventory;
    private static volatile Method naturalInventoryItem, naturalIsEmptyStack, naturalRegistryId;
    private static volatile Method encodePngMethod, cachePngMethod;
    private static volatile Method mailboxHasPendingRequestsMethod, mailboxHasPendingForMethod, mailboxOnCapturedMethod;

    private DroidBridge263DirectAtlasBlaze3DCapture() {}

    /**
     * Called each frame with the hook's arguments and does nothing unless the system property
     * droidbridge.dualscreen.atlas_renderer_26_3 is "true". At most one new capture is started per
     * call.
     */
    public static void tick(Object[] args) {
        if (!Boolean.getBoolean("droidbridge.dualscreen.atlas_renderer_26_3")) return;
        try {
            // Runs before the pending-request check, so a copy already in flight is still read
            // back and published even after the mailbox has emptied.
            finishIfReady();
            if (!mailboxHasPendingRequests()) {
                // With nothing requested, the back-off is dropped when no copy is in flight, so
                // the next request can start at once.
                clearIdle();
                return;
            }
            synchronized (LOCK) {
                // Only one readback in flight at a time; also honour the retry back-off.
                if (activeBuffer != null || System.nanoTime() < retryAfterNanos) return;
            }
            Object graphics = invokeNatural("findGraphics", new Class<?>[] {Object[].class}, new Object[] {args});
            // Game classes are loaded through the graphics object's class loader; when no graphics
            // object is found, the hotbar helper's loader is used.
            ClassLoader loader = graphics != null ? graphics.getClass().getClassLoader()
                    : NaturalHotbarCapture.class.getClassLoader();
            Object minecraft = invokeNatural("minecraftClient", new Class<?>[] {ClassLoader.class}, new Object[] {loader});
            Object player = invokeNatural("findPlayer", new Class<?>[] {Object.class}, new Object[] {minecraft});
            Object inventory = invokeNatural("findInventory", new Class<?>[] {Object.class}, new Object[] {player});
            // If any of these is missing, the tick ends quietly without a back-off.
            if (minecraft == null || player == null || inventory == null) return;
            // Hotbar slots 0 to 8 are checked in order. The first one that passes every filter is
            // captured and the tick ends, so later slots wait for later ticks.
            for (int slot = 0; slot < 9; slot++) {
                Object stack = invokeNatural("inventoryItem", new Class<?>[] {Object.class, int.class},
                        new Object[] {inventory, Integer.valueOf(slot)});
                if (stack == null
                        || Boolean.TRUE.equals(invokeNatural("isEmptyStack", new Class<?>[] {Object.class},
                                new Object[] {stack}))) continue;
                String identity = (String) invokeNatural("registryId", new Class<?>[] {Object.class}, new Object[] {stack});
                if (identity == null || identity.length() == 0
                        || !FabricStackIconCapture.requiresNativeCapture(identity)) continue;
                String key = FabricStackIconCapture.stackKey(stack, identity);
                // The stack key must be one the mailbox is waiting for, so a capture is never
                // spent on an icon nobody requested.
                if (key == null || key.length() == 0
                        || !mailboxHasPendingFor(identity, key)) continue;
                captureOne(minecraft, player, stack, key, loader);
                return;
            }
        } catch (Throwable error) {
            // Any throwable from the whole tick, including the unwrapped root of a reflective
            // failure, becomes a 120 ms back-off plus a one-time log line.
            failLater(error);
        }
    }

    /**
     * Fills a fresh render state for the stack in the GUI display context, takes its model
     * identity, makes sure the GUI renderer's item atlas covers that identity, asks the atlas for
     * the slot and queues the copy. Returns without queuing when there is still no atlas or the
     * slot is null.
     */
    private static void captureOne(Object minecraft, Object player, Object stack, String key,
            ClassLoader loader) throws Exception {
        if (!loggedDirect) {
            loggedDirect = true;
            System.out.println("[DroidBridgeDualScreen] 26.3 exact capture v0.10.4 "
                    + "DIRECT-ATLAS-API active; synthetic GUI blits and raw glReadPixels are bypassed");
        }
        Class<?> stateClass = Class.forName(
                "net.minecraft.client.renderer.item.TrackingItemStackRenderState", true, loader);
        Constructor<?> stateCtor = stateClass.getDeclaredConstructor();
        stateCtor.setAccessible(true);
        // A fresh render state is built for every capture, so nothing from an earlier item carries
        // over.
        Object state = stateCtor.newInstance();
        Object resolver = invokeNoArgsRequired(minecraft, "getItemModelResolver");
        Class<?> displayClass = Class.forName("net.minecraft.world.item.ItemDisplayContext", true, loader);
        @SuppressWarnings({"rawtypes", "unchecked"})
        Object guiDisplay = Enum.valueOf(displayClass.asSubclass(Enum.class), "GUI");
        Object level = member(minecraft, "level");
        // The overload is matched by name, six parameters and the first three types; the trailing
        // integer argument is passed as 0.
        findUpdateForTopItem(resolver.getClass(), stateClass, stack.getClass(), displayClass)
                .invoke(resolver, state, stack, guiDisplay, level, player, Integer.valueOf(0));
        Object identity = invokeNoArgsRequired(state, "getModelIdentity");
        Object gameRenderer = memberRequired(minecraft, "gameRenderer");
        // Looked up by name first, and otherwise through the first field of GuiRenderer type found
        // up the class chain.
        Object guiRenderer = memberByNameOrType(gameRenderer, "guiRenderer",
                "net.minecraft.client.gui.render.GuiRenderer");
        if (guiRenderer == null) throw new IllegalStateException("GameRenderer.guiRenderer unavailable");
        Object atlas = member(guiRenderer, "itemAtlas");
        // An existing atlas is asked to prepare for this one identity; a false answer builds a new
        // one through prepareAtlas, while an exception keeps the old one.
        if (atlas == null) atlas = prepareAtlas(guiRenderer, identity);
        else {
            try {
                Object ready = invokeRequired(atlas, "tryPrepareFor",
                        Collections.<Object>singleton(identity));
                if (ready instanceof Boolean && !((Boolean) ready).booleanValue()) {
                    atlas = prepareAtlas(guiRenderer, identity);
                }
            } catch (Throwable ignored) {
                // Keep the existing atlas if it cannot be prepared for this identity.
            }
        }
        // With no atlas, the method returns without a back-off, so the next tick tries again at
        // once; the wait message is logged once.
        if (atlas == null) {
            if (!loggedAtlasWait) {
                loggedAtlasWait = true;
                System.out.println("[DroidBridgeDualScreen] 26.3 direct atlas API "
                        + "waiting for GuiRenderer.itemAtlas to become available");
            }
            return;
        }
        // A null slot means the atlas has no region for this state yet, so a 120 ms back-off is
        // set before the next try.
        Object slot = invokeRequired(atlas, "getOrUpdate", state);
        if (slot == null) {
            synchronized (LOCK) { retryAfterNanos = System.nanoTime() + RETRY_NS; }
            return;
        }
        queueCopy(slot, key, loader);
    }

    /**
     * Asks the GUI renderer to build an atlas for the single identity, sized 16 times the current
     * GUI scale. A scale of 0 or below is treated as 1, so scale 3 gives 48 and scale 0 gives 16.
     * Failures return null and are logged once; the flag is shared with the wait message in
     * captureOne, so only the first of the two ever prints.
     */
    private static Object prepareAtlas(Object guiRenderer, Object identity) {
        try {
            int scale = ((Number) invokeNoArgsRequired(guiRenderer,
                    "getGuiScaleInvalidatingItemAtlasIfChanged")).intValue();
            if (scale <= 0) scale = 1;
            return invokeRequired(guiRenderer, "prepareItemAtlas",
                    Collections.<Object>singleton(identity), Integer.valueOf(16 * scale));
        } catch (Throwable error) {
            if (!loggedAtlasWait) {
                loggedAtlasWait = true;
                System.out.println("[DroidBridgeDualScreen] 26.3 direct atlas API "
                        + "could not prepare item atlas yet: " + root(error));
            }
            return null;
        }
    }

    /**
     * Turns the slot's UV rectangle into an atlas pixel rectangle, creates a staging buffer of
     * width*height*4 bytes, registers it as the active copy and queues the GPU copy. Example: on a
     * 512x512 atlas, u0=0.25 and u1=0.28125 give x=128 and width=16. Throws if the atlas size or
     * the region is not positive.
     */
    private static void queueCopy(Object slot, String key, ClassLoader loader) throws Exception {
        Object view = memberRequired(slot, "textureView");
        Object texture = memberRequired(view, "texture");
        // The one-argument getWidth and getHeight overloads are called with 0.
        int atlasW = ((Number) invokeRequired(texture, "getWidth", Integer.valueOf(0))).intValue();
        int atlasH = ((Number) invokeRequired(texture, "getHeight", Integer.valueOf(0))).intValue();
        if (atlasW <= 0 || atlasH <= 0) throw new IllegalStateException("bad atlas size " + atlasW + "x" + atlasH);
        float u0 = ((Number) memberRequired(slot, "u0")).floatValue();
        float v0 = ((Number) memberRequired(slot, "v0")).floatValue();
        float u1 = ((Number) memberRequired(slot, "u1")).floatValue();
        float v1 = ((Number) memberRequired(slot, "v1")).floatValue();
        // Taking min() of each pair keeps the origin right even when u1<u0 or v1<v0, and the clamp
        // keeps it inside the atlas.
        int x = clamp(Math.round(Math.min(u0, u1) * atlasW), 0, Math.max(0, atlasW - 1));
        int y = clamp(Math.round(Math.min(v0, v1) * atlasH), 0, Math.max(0, atlasH - 1));
        // Width and height are at least 1 and are then trimmed so that x+width and y+height never
        // pass the atlas edge; for example, x=500 with width 16 on a 512-wide atlas becomes 12.
        int width = Math.max(1, Math.round(Math.abs(u1 - u0) * atlasW));
        int height = Math.max(1, Math.round(Math.abs(v1 - v0) * atlasH));
        width = Math.min(width, atlasW - x);
        height = Math.min(height, atlasH - y);
        if (width <= 0 || height <= 0) throw new IllegalStateException("bad SlotView region");
        Object device = findStaticMethod(Class.forName("com.mojang.blaze3d.systems.RenderSystem",
                true, loader), "getDevice", 0).invoke(null);
        // Uses the three-argument createBuffer whose usage is an int and size a long, passing null
        // as the first argument. The size is computed as a long so a large region cannot overflow
        // int.
        Object buffer = findCreateBuffer(device.getClass()).invoke(device, null,
                Integer.valueOf(BUFFER_USAGE_MAP_READ_COPY_DST), Long.valueOf((long) width * height * 4L));
        Object encoder = findMethod(device.getClass(), "createCommandEncoder", 0).invoke(device);
        if (buffer == null || encoder == null) {
            closeQuietly(buffer);
            throw new IllegalStateException("Blaze3D staging objects unavailable");
        }
        long generation;
        synchronized (LOCK) {
            // If another copy claimed the slot in the meantime, the new buffer is closed and this
            // request is dropped.
            if (activeBuffer != null) { closeQuietly(buffer); return; }
            generation = nextGeneration++;
            activeBuffer = buffer;
            activeKey = key;
            activeWidth = width;
            activeHeight = height;
            activeGeneration = generation;
            activeReady = false;
        }
        // Completion callback for the copy. The generation check means a callback for a copy that
        // was already reset or replaced leaves the current one untouched.
        Runnable done = new Runnable() {
            @Override public void run() {
                synchronized (LOCK) {
                    if (activeGeneration == generation && activeBuffer != null) activeReady = true;
                }
            }
        };
        try {
            // After the buffer come the byte offset 0, the callback, an integer 0, and then the
            // pixel rectangle x, y, width, height.
            findCopyTextureToBuffer(encoder.getClass()).invoke(encoder, texture, buffer,
                    Long.valueOf(0L), done, Integer.valueOf(0), Integer.valueOf(x), Integer.valueOf(y),
                    Integer.valueOf(width), Integer.valueOf(height));
        } catch (Throwable error) {
            synchronized (LOCK) {
                // If queuing fails, the active state is cleared only if it still belongs to this
                // copy; then the buffer is released and the root cause is rethrown.
                if (activeGeneration == generation) resetActiveLocked();
            }
            closeQuietly(buffer);
            throw unwrap(error);
        }
        if (!loggedQueued) {
            loggedQueued = true;
            System.out.println("[DroidBridgeDualScreen] 26.3 direct GuiItemAtlas slot queued through "
                    + "Blaze3D copyTextureToBuffer; " + width + "x" + height
                    + " at " + x + "," + y);
        }
    }

    /**
     * The active fields are snapshotted under LOCK, and the buffer is mapped and read outside it.
     * On success the PNG goes to the cache and then to the mailbox, and the active state is
     * cleared. On any failure the state is cleared and a 120 ms back-off is set. Either way, the
     * mapped view and the staging buffer are closed in finally.
     */
    private static void finishIfReady() throws Exception {
        Object buffer;
        String key;
        int width, height;
        long generation;
        synchronized (LOCK) {
            if (activeBuffer == null || !activeReady) return;
            buffer = activeBuffer;
            key = activeKey;
            width = activeWidth;
            height = activeHeight;
            generation = activeGeneration;
        }
        Object mapped = null;
        try {
            mapped = invokeRequired(buffer, "map", Boolean.TRUE, Boolean.FALSE);
            Object raw = invokeNoArgsRequired(mapped, "data");
            if (!(raw instanceof ByteBuffer)) throw new IllegalStateException("GpuBuffer.MappedView.data is not ByteBuffer");
            // duplicate() gives an independent position and limit, so reading here leaves the
            // mapped view's own cursor alone.
            ByteBuffer data = ((ByteBuffer) raw).duplicate();
            // Example: a 16x16 slot needs 1024 bytes; a smaller mapping means the copy is
            // incomplete and is rejected.
            int required = width * height * 4;
            if (data.remaining() < required) {
                throw new IllegalStateException("Blaze3D mapped bytes " + data.remaining() + " < " + required);
            }
            int sourceStride = width * 4;
            // Row padding: if the mapping is larger than needed and divides evenly by the row
            // count, that quotient becomes the row stride. Example: 16 rows in 2048 bytes gives a
            // stride of 128 instead of 64.
            if (data.remaining() > required && height > 0 && data.remaining() % height == 0) {
                int candidate = data.remaining() / height;
                if (candidate >= sourceStride) sourceStride = candidate;
            }
            byte[] frame = new byte[OUTPUT_SIZE * OUTPUT_SIZE * 4];
            // Regions up to 64 pixels are copied 1:1, and larger ones are sampled down to exactly
            // 64.
            int outWidth = Math.min(OUTPUT_SIZE, width);
            int outHeight = Math.min(OUTPUT_SIZE, height);
            // Centring offset: a 16x16 slot gives (64-16)/2 = 24, so it fills pixels 24 to 39 on
            // each axis.
            int offsetX = (OUTPUT_SIZE - outWidth) / 2;
            int offsetY = (OUTPUT_SIZE - outHeight) / 2;
            int origin = data.position();
            int nonTransparent = 0;
            // The copied rows are bottom-up; flip them while centring the slot in the output frame,
            // scaling a slot larger than the frame down to fit it.
            for (int row = 0; row < outHeight; row++) {
                // Source rows are counted from the bottom: for a 16-row slot, output row 0 reads
                // source row 15, and for a 128-row slot, output row 1 reads row 127-2 = 125.
                int source = origin + (height - 1 - row * height / outHeight) * sourceStride;
                int target = ((offsetY + row) * OUTPUT_SIZE + offsetX) * 4;
                for (int column = 0; column < outWidth; column++) {
                    // Nearest-pixel horizontal sampling: for width 128 and outWidth 64, column 10
                    // reads source pixel 20. The multiplication comes before the division, so no
                    // step is lost to rounding.
                    int sourceIndex = source + column * width / outWidth * 4;
                    int targetIndex = target + column * 4;
                    byte r = data.get(sourceIndex);
                    byte g = data.get(sourceIndex + 1);
                    byte b = data.get(sourceIndex + 2);
                    byte a = data.get(sourceIndex + 3);
                    frame[targetIndex] = r;
                    frame[targetIndex + 1] = g;
                    frame[targetIndex + 2] = b;
                    frame[targetIndex + 3] = a;
                    // Counts pixels with any alpha, to tell an empty copy from a real icon.
                    if ((a & 0xFF) != 0) nonTransparent++;
                }
            }
            // Fewer than 4 non-transparent pixels counts as a blank read and takes the failure
            // path, so the icon is retried after the back-off.
            if (nonTransparent < 4) throw new IllegalStateException(
                    "Blaze3D direct atlas copy is blank; nonTransparent=" + nonTransparent);
            byte[] png = encodePng(frame);
            if (!isPng(png)) throw new IllegalStateException("encoded direct atlas result is not PNG");
            cachePng(key, png);
            mailboxOnCaptured(key, png);
            // Cleared only if no reset happened meanwhile, so a different copy's state is never
            // wiped.
            synchronized (LOCK) { if (activeGeneration == generation) resetActiveLocked(); }
            if (!loggedSuccess) {
                loggedSuccess = true;
                System.out.println("[DroidBridgeDualScreen] 26.3 FIRST-LAUNCH exact icon "
                        + "captured with DIRECT GuiItemAtlas + Blaze3D; bytes=" + png.length);
            }
        } catch (Throwable error) {
            synchronized (LOCK) {
                if (activeGeneration == generation) { resetActiveLocked(); retryAfterNanos = System.nanoTime() + RETRY_NS; }
            }
            throw unwrap(error);
        } finally {
            closeQuietly(mapped);
            closeQuietly(buffer);
        }
    }

    /**
     * Encodes the 64x64 RGBA frame through an encoder reached by reflection; the handle is cached
     * after the first lookup.
     */
    private static byte[] encodePng(byte[] rgba) throws Exception {
        Method method = encodePngMethod;
        if (method == null) {
            method = VanillaBlitCapture.class.getDeclaredMethod("encodeRgbaPng",
                    int.class, int.class, byte[].class);
            method.setAccessible(true);
            encodePngMethod = method;
        }
        return (byte[]) method.invoke(null, Integer.valueOf(OUTPUT_SIZE), Integer.valueOf(OUTPUT_SIZE), rgba);
    }

    /**
     * Stores the PNG under the stack key through a publisher reached by reflection; this runs
     * before the mailbox is told.
     */
    private static void cachePng(String key, byte[] png) throws Exception {
        Method method = cachePngMethod;
        if (method == null) {
            method = VanillaBlitCapture.class.getDeclaredMethod("publishPng", String.class, byte[].class);
            method.setAccessible(true);
            cachePngMethod = method;
        }
        method.invoke(null, key, png);
    }

    /**
     * Asks the mailbox class whether any icon request is waiting; any answer other than
     * Boolean.TRUE counts as no.
     */
    private static boolean mailboxHasPendingRequests() throws Exception {
        Method method = mailboxHasPendingRequestsMethod;
        if (method == null) {
            Class<?> mailbox = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeLiveIconMailbox",
                    true, NaturalHotbarCapture.class.getClassLoader());
            method = mailbox.getMethod("hasPendingRequests");
            method.setAccessible(true);
            mailboxHasPendingRequestsMethod = method;
        }
        return Boolean.TRUE.equals(method.invoke(null));
    }

    /**
     * Asks whether the mailbox is waiting for this item identity and stack key; any answer other
     * than true skips the slot.
     */
    private static boolean mailboxHasPendingFor(String identity, String stackKey) throws Exception {
        Method method = mailboxHasPendingForMethod;
        if (method == null) {
            Class<?> mailbox = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeLiveIconMailbox",
                    true, NaturalHotbarCapture.class.getClassLoader());
            method = mailbox.getMethod("hasPendingFor", String.class, String.class);
            method.setAccessible(true);
            mailboxHasPendingForMethod = method;
        }
        return Boolean.TRUE.equals(method.invoke(null, identity, stackKey));
    }

    /**
     * Hands the finished PNG to the mailbox under its key, after it has been cached.
     */
    private static void mailboxOnCaptured(String key, byte[] png) throws Exception {
        Method method = mailboxOnCapturedMethod;
        if (method == null) {
            Class<?> mailbox = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeLiveIconMailbox",
                    true, NaturalHotbarCapture.class.getClassLoader());
            method = mailbox.getMethod("onCaptured", String.class, byte[].class);
            method.setAccessible(true);
            mailboxOnCapturedMethod = method;
        }
        method.invoke(null, key, png);
    }

    /**
     * The back-off is dropped only when no copy is in flight, so an active copy's state is never
     * disturbed.
     */
    private static void clearIdle() {
        synchronized (LOCK) { if (activeBuffer == null) retryAfterNanos = 0L; }
    }

    /**
     * Every failure arms the 120 ms back-off, but only the first is logged, with its root cause.
     */
    private static void failLater(Throwable error) {
        synchronized (LOCK) { retryAfterNanos = System.nanoTime() + RETRY_NS; }
        if (!loggedFailure) {
            loggedFailure = true;
            System.out.println("[DroidBridgeDualScreen] 26.3 direct atlas/Blaze3D "
                    + "capture retry: " + root(error));
        }
    }

    /**
     * Must be called with LOCK held. It forgets the in-flight copy without closing its buffer,
     * which callers close separately.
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
     * Calls a static helper of the hotbar capture class by name, caching the handle for the seven
     * names listed; any other name is looked up on every call. Exceptions from the call are
     * rethrown as their root cause.
     */
    private static Object invokeNatural(String name, Class<?>[] types, Object[] args) throws Exception {
        Method method;
        if ("findGraphics".equals(name)) method = naturalFindGraphics;
        else if ("minecraftClient".equals(name)) method = naturalMinecraftClient;
        else if ("findPlayer".equals(name)) method = naturalFindPlayer;
        else if ("findInventory".equals(name)) method = naturalFindInventory;
        else if ("inventoryItem".equals(name)) method = naturalInventoryItem;
        else if ("isEmptyStack".equals(name)) method = naturalIsEmptyStack;
        else if ("registryId".equals(name)) method = naturalRegistryId;
        else method = null;
        if (method == null) {
            method = NaturalHotbarCapture.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            if ("findGraphics".equals(name)) naturalFindGraphics = method;
            else if ("minecraftClient".equals(name)) naturalMinecraftClient = method;
            else if ("findPlayer".equals(name)) naturalFindPlayer = method;
            else if ("findInventory".equals(name)) naturalFindInventory = method;
            else if ("inventoryItem".equals(name)) naturalInventoryItem = method;
            else if ("isEmptyStack".equals(name)) naturalIsEmptyStack = method;
            else if ("registryId".equals(name)) naturalRegistryId = method;
        }
        try { return method.invoke(null, args); } catch (Throwable error) { throw unwrap(error); }
    }

    /**
     * Finds the six-parameter updateForTopItem whose first three parameters accept the state, the
     * stack and the display context; the other three are not checked.
     */
    private static Method findUpdateForTopItem(Class<?> resolverClass, Class<?> stateClass,
            Class<?> stackClass, Class<?> contextClass) throws NoSuchMethodException {
        for (Method method : allMethods(resolverClass)) {
            if (!"updateForTopItem".equals(method.getName()) || method.getParameterTypes().length != 6) continue;
            Class<?>[] p = method.getParameterTypes();
            if (p[0].isAssignableFrom(stateClass) && p[1].isAssignableFrom(stackClass)
                    && p[2].isAssignableFrom(contextClass)) { method.setAccessible(true); return method; }
        }
        throw new NoSuchMethodException(resolverClass.getName() + ".updateForTopItem/6");
    }

    /**
     * Tries member by name first. Failing that, it takes the first declared field, searching from
     * the subclass upward, whose declared type name equals typeName; a null value in that field is
     * returned as is.
     */
    private static Object memberByNameOrType(Object owner, String preferred, String typeName) throws Exception {
        Object value = member(owner, preferred);
        if (value != null) return value;
        Class<?> type = owner.getClass();
        while (type != null) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType().getName().equals(typeName)) {
                    field.setAccessible(true); return field.get(owner);
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Like member, but a null result, whether from absence or a real null value, throws with the
     * owner class and name.
     */
    private static Object memberRequired(Object owner, String name) throws Exception {
        Object value = member(owner, name);
        if (value == null) throw new IllegalStateException(owner.getClass().getName() + "." + name + " unavailable");
        return value;
    }

    /**
     * Walks from the runtime class up the superclass chain. In each class, a zero-argument method
     * with the name wins over a field with that name. Returns null when owner is null or neither
     * is found anywhere.
     */
    private static Object member(Object owner, String name) throws Exception {
        if (owner == null) return null;
        Class<?> type = owner.getClass();
        while (type != null) {
            try { Method m = type.getDeclaredMethod(name); m.setAccessible(true); return m.invoke(owner); }
            catch (NoSuchMethodException ignored) {}
            try { Field f = type.getDeclaredField(name); f.setAccessible(true); return f.get(owner); }
            catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        return null;
    }

    private static Object invokeNoArgsRequired(Object target, String name) throws Exception {
        return invokeRequired(target, name);
    }

    /**
     * Calls the first method, in allMethods order, whose name and arity match and whose parameters
     * accept the arguments. An IllegalArgumentException from one candidate moves on to the next,
     * and NoSuchMethodException is thrown when none fits.
     */
    private static Object invokeRequired(Object target, String name, Object... args) throws Exception {
        for (Method method : allMethods(target.getClass())) {
            if (!name.equals(method.getName()) || method.getParameterTypes().length != args.length) continue;
            if (!argumentsCompatible(method.getParameterTypes(), args)) continue;
            try { method.setAccessible(true); return method.invoke(target, args); }
            catch (IllegalArgumentException ignored) {}
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name + "/" + args.length);
    }

    /**
     * A null argument fits any reference parameter but no primitive one. Primitives are compared
     * through their wrapper, so an Integer fits int.
     */
    private static boolean argumentsCompatible(Class<?>[] parameters, Object[] args) {
        for (int i = 0; i < parameters.length; i++) {
            Object arg = args[i];
            if (arg == null) { if (parameters[i].isPrimitive()) return false; continue; }
            Class<?> needed = parameters[i].isPrimitive() ? wrap(parameters[i]) : parameters[i];
            if (!needed.isInstance(arg)) return false;
        }
        return true;
    }

    /**
     * Any non-primitive class, and void, is returned unchanged.
     */
    private static Class<?> wrap(Class<?> primitive) {
        if (primitive == Integer.TYPE) return Integer.class;
        if (primitive == Long.TYPE) return Long.class;
        if (primitive == Boolean.TYPE) return Boolean.class;
        if (primitive == Float.TYPE) return Float.class;
        if (primitive == Double.TYPE) return Double.class;
        if (primitive == Short.TYPE) return Short.class;
        if (primitive == Byte.TYPE) return Byte.class;
        if (primitive == Character.TYPE) return Character.class;
        return primitive;
    }

    /**
     * Picks the first three-parameter createBuffer whose second and third parameters are int and
     * long; the first parameter's type is not checked.
     */
    private static Method findCreateBuffer(Class<?> deviceClass) throws NoSuchMethodException {
        for (Method method : allMethods(deviceClass)) {
            if (!"createBuffer".equals(method.getName()) || method.getParameterTypes().length != 3) continue;
            Class<?>[] p = method.getParameterTypes();
            if (p[1] == Integer.TYPE && p[2] == Long.TYPE) { method.setAccessible(true); return method; }
        }
        throw new NoSuchMethodException(deviceClass.getName() + ".createBuffer/3");
    }

    /**
     * Matches only by name and nine parameters; the first such overload found is used.
     */
    private static Method findCopyTextureToBuffer(Class<?> encoderClass) throws NoSuchMethodException {
        for (Method method : allMethods(encoderClass)) {
            if ("copyTextureToBuffer".equals(method.getName()) && method.getParameterTypes().length == 9) {
                method.setAccessible(true); return method;
            }
        }
        throw new NoSuchMethodException(encoderClass.getName() + ".copyTextureToBuffer/9");
    }

    /**
     * Same lookup as findMethod, but a non-static match is rejected rather than skipped.
     */
    private static Method findStaticMethod(Class<?> owner, String name, int params) throws NoSuchMethodException {
        Method method = findMethod(owner, name, params);
        if (!Modifier.isStatic(method.getModifiers())) throw new NoSuchMethodException(owner.getName() + "." + name + " is not static");
        return method;
    }

    /**
     * Returns the first match by name and parameter count in allMethods order, so a subclass
     * declaration wins over an inherited one.
     */
    private static Method findMethod(Class<?> owner, String name, int params) throws NoSuchMethodException {
        for (Method method : allMethods(owner)) {
            if (name.equals(method.getName()) && method.getParameterTypes().length == params) {
                method.setAccessible(true); return method;
            }
        }
        throw new NoSuchMethodException(owner.getName() + "." + name + "/" + params);
    }

    /**
     * Collects the declared methods of the class and every superclass, plus the public methods of
     * their interfaces, keyed by name and parameter types. The first entry for a key wins, so a
     * subclass override hides the superclass version, and the map keeps discovery order.
     */
    private static Method[] allMethods(Class<?> type) {
        Map<String, Method> methods = new LinkedHashMap<String, Method>();
        Class<?> cursor = type;
        while (cursor != null) {
            for (Method method : cursor.getDeclaredMethods()) {
                String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                if (!methods.containsKey(signature)) methods.put(signature, method);
            }
            for (Class<?> iface : cursor.getInterfaces()) {
                for (Method method : iface.getMethods()) {
                    String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                    if (!methods.containsKey(signature)) methods.put(signature, method);
                }
            }
            cursor = cursor.getSuperclass();
        }
        return methods.values().toArray(new Method[methods.size()]);
    }

    /**
     * Checks only that there are at least 8 bytes and that the first four match the PNG signature.
     */
    private static boolean isPng(byte[] png) {
        return png != null && png.length >= 8 && (png[0] & 0xFF) == 0x89
                && png[1] == 'P' && png[2] == 'N' && png[3] == 'G';
    }

    /**
     * Closes any object that has a zero-argument close method and swallows every error, including
     * a missing close.
     */
    private static void closeQuietly(Object closable) {
        if (closable == null) return;
        try { Method close = findMethod(closable.getClass(), "close", 0); close.invoke(closable); }
        catch (Throwable ignored) {}
    }

    /**
     * Follows getCause to the deepest cause, stopping at a cause that points to itself, so
     * reflective wrappers are stripped off.
     */
    private static Throwable root(Throwable error) {
        Throwable current = error;
        while (current != null && current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current == null ? error : current;
    }

    /**
     * Root causes that are not Exceptions, such as Errors, are wrapped so callers can throw them
     * from methods that declare Exception.
     */
    private static Exception unwrap(Throwable error) {
        Throwable cause = root(error);
        return cause instanceof Exception ? (Exception) cause : new Exception(cause);
    }

    /**
     * Limits value to min..max, which needs min <= max; that holds here because callers pass
     * max(0, size-1) as the upper bound.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
