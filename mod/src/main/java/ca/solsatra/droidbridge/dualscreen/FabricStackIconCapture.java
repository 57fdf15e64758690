/*
 * Resolves dual-screen icon info for item ids and renders per-ItemStack PNG icons through
 * Minecraft's own GUI item pipeline, reached entirely by reflection. Ids matched by
 * requiresNativeCapture get a key hashed from the stack's string form, components, damage and
 * glint. Other ids resolve once through the mod's resolveIconForItem and are memoised. A capture
 * runs on the client executor: GuiGraphicsExtractor records the item into a GuiRenderState, and an
 * isolated GuiItemAtlas prepares its slot. After an 80 ms delay the slot is copied into a 56x56
 * target, read back by Screenshot.takeScreenshot, checked and written as a PNG; results go into
 * the shared PNG and PATHS maps, failures into FAILED_AT, and finishCapture moves the queue on.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Native ItemStack icon capture for the DroidBridge dual screen mod.
 *
 * Items are drawn through Minecraft's GUI item atlas into an off-screen target, written as PNG
 * and cached by stack fingerprint. Versions without the extracted GUI path use the raw-FBO capture.
 */
public final class FabricStackIconCapture {
    /**
     * Prefix of the source string that resolve hands to IconInfo for natively captured stacks,
     * giving "live_stack:" followed by the stack key.
     */
    private static final String PREFIX = "live_stack:";
    private static final String CAPTURE_FORMAT = "native-gui-atlas-v3-delayed";
    /**
     * PNG bytes keyed by stackKey output; filled by the screenshot callback, captureForBridge and
     * putCaptured, and only ever with bytes that pass isPng.
     */
    private static final Map<String, byte[]> PNG = new ConcurrentHashMap<>();
    /**
     * Absolute paths of written icon files keyed by stack key; resolve passes the value as the
     * icon path, and before a capture lands the lookup yields null, which newIconInfo turns into
     * "".
     */
    private static final Map<String, String> PATHS = new ConcurrentHashMap<>();
    /**
     * Keys whose capture is in flight; finishCapture removes a key when its capture ends, whether
     * it succeeded or not.
     */
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();
    /**
     * Last failure time in milliseconds per key; logOnce also stores "logged:" plus the key here
     * with value 1, which is what limits failure logging to one line per key.
     */
    private static final Map<String, Long> FAILED_AT = new ConcurrentHashMap<>();
    /**
     * Guards CAPTURE_QUEUE and captureActive; scheduleNextCapture polls the queue and clears
     * captureActive while holding it.
     */
    private static final Object QUEUE_LOCK = new Object();
    private static final ArrayDeque<CaptureRequest> CAPTURE_QUEUE = new ArrayDeque<>();
    private static boolean captureActive;
    /**
     * Cached IconInfo(String, String) constructor, filled lazily by newIconInfo; volatile so a
     * constructor published by one thread is seen by the others.
     */
    private static volatile Constructor<?> iconInfoConstructor;
    /**
     * Cached static resolveIconForItem(String) method, published through double-checked locking in
     * resolveStableIcon.
     */
    private static volatile Method stableIconResolver;
    /**
     * Memo of resolved icon info per normalized id for ids that do not need native capture; the
     * first stored value wins through putIfAbsent.
     */
    private static final Map<String, Object> STABLE_ICONS = new ConcurrentHashMap<>();
    /**
     * Per-thread flag that is TRUE only while captureExtractedGui records the item, so
     * isCapturePass can tell a capture draw from a normal one on the same thread.
     */
    private static final ThreadLocal<Boolean> CAPTURE_PASS = new ThreadLocal<>();
    private static final AtomicBoolean FIRST_QUEUE_LOGGED = new AtomicBoolean(false);
    private static final AtomicBoolean FIRST_CAPTURE_LOGGED = new AtomicBoolean(false);
    /**
     * The item is drawn at GUI position (4,4), and its atlas slot is copied to pixel (4,4) of the
     * target; with a 48-pixel slot in the 56x56 target this leaves a 4-pixel border on every side,
     * since 4 + 48 + 4 = 56.
     */
    private static final int ITEM_GUI_COORD = 4;
    /**
     * Slot edge in pixels passed both to GuiItemAtlas.computeTextureSizeFor and to the atlas
     * constructor.
     */
    private static final int OUTPUT_ICON_SIZE = 48;

    /**
     * Records which of the projection and model-view changes beginLegacyGuiProjection completed,
     * so endLegacyGuiProjection undoes exactly those and no more.
     */
    private static final class LegacyGuiState {
        Object modelViewStack;
        boolean projectionBackedUp;
        boolean modelViewPushed;
    }

    /**
     * One queued capture; the client must be usable as an Executor, because scheduleNextCapture
     * casts it to run the work on that executor.
     */
    private static final class CaptureRequest {
        final Object client;
        final Object stack;
        final String key;
        CaptureRequest(Object client, Object stack, String key) {
            this.client = client;
            this.stack = stack;
            this.key = key;
        }
    }

    private FabricStackIconCapture() {}

    /**
     * Normalizes the id first, so "Chest " and "minecraft:chest" take the same branch. Native ids
     * get an answer at once, built from whatever path is cached now, and a request is queued only
     * when neither bytes nor a path exist for the key; other ids are memoised per id.
     */
    public static Object resolve(Object stack, String id) {
        id = normalizeId(id);
        if (requiresNativeCapture(id)) {
            String key = stackKey(stack, id);
            // Both maps are checked because captureForBridge and putCaptured fill PNG without a
            // file path, and such a key should not be queued again.
            if (!PNG.containsKey(key) && !PATHS.containsKey(key))
                queueCapture(stack, key);
            return newIconInfo(PATHS.get(key), PREFIX + key);
        }
        // Fast path for ids already resolved; resolveStableIcon is reached only on the first
        // lookup of an id or when threads race on it.
        Object value = STABLE_ICONS.get(id);
        if (value != null) return value;
        Object loaded = resolveStableIcon(id);
        // When two threads resolve the same id at once, putIfAbsent keeps the first stored result
        // and both callers return that same object.
        Object previous = STABLE_ICONS.putIfAbsent(id, loaded);
        return previous == null ? loaded : previous;
    }

    /**
     * Finds the mod's static resolveIconForItem once under the class lock and reuses it
     * afterwards. Any reflective failure, or a null result, falls through to an empty-path "asset"
     * icon, and resolve memoises that fallback like any other result.
     */
    private static Object resolveStableIcon(String id) {
        try {
            Method method = stableIconResolver;
            if (method == null) {
                synchronized (FabricStackIconCapture.class) {
                    method = stableIconResolver;
                    if (method == null) {
                        method = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenMod")
                                .getDeclaredMethod("resolveIconForItem", String.class);
                        method.setAccessible(true);
                        stableIconResolver = method;
                    }
                }
            }
            Object value = method.invoke(null, id);
            if (value != null) return value;
        } catch (Throwable ignored) { }
        return newIconInfo("", "asset");
    }

    /**
     * Requests are answered by the legacy banner fallback resolver and not from this class's
     * caches.
     */
    public static byte[] resolveRequest(String request) {
        return LegacyWhiteBannerRequestFallback.resolve(request);
    }

    /**
     * Stack keys made by stackKey contain "#db-", so this recognises requests that carry one,
     * case-insensitively; a null request is never a stack request.
     */
    public static boolean isStackRequest(String request) {
        return request != null && request.toLowerCase(Locale.ROOT).contains("#db-");
    }

    public static String pathForStack(Object stack) {
        return "";
    }

    /**
     * Equals(TRUE) makes an unset ThreadLocal read as false instead of failing on null.
     */
    public static boolean isCapturePass() {
        return Boolean.TRUE.equals(CAPTURE_PASS.get());
    }

    public static boolean nativeCaptureEnabled() {
        return true;
    }

    /**
     * Matches on the part after the first colon, so "minecraft:white_banner" checks "white_banner"
     * and matches the _banner suffix, while "minecraft:stone" matches none of the names and is
     * decided by the two version hooks. "golem" matches anywhere in the path, not only as a
     * suffix.
     */
    public static boolean requiresNativeCapture(String id) {
        String normalized = normalizeId(id);
        int separator = normalized.indexOf(':');
        String path = separator >= 0 ? normalized.substring(separator + 1) : normalized;
        boolean result =
                path.endsWith("_banner") || path.equals("ominous_banner") ||
                path.endsWith("_bed") ||
                path.endsWith("_head") || path.endsWith("_skull") ||
                path.endsWith("_chest") || path.equals("chest") ||
                path.endsWith("_shulker_box") || path.equals("flower_pot") ||
                path.equals("decorated_pot") || path.equals("stonecutter") ||
                path.equals("lectern") || path.equals("scaffolding") ||
                path.equals("conduit") || path.equals("enchanting_table") ||
                path.equals("end_portal_frame") || path.indexOf("golem") >= 0 ||
                path.endsWith("_statue") || path.endsWith("_shelf");
        // Version-specific components may require native capture for further items.
        if (!result && Legacy1216Compatibility.requiresNativeExtra(id)) result = true;
        // Applied after the extra-items hook and OR-ed in, so this hook can add items but cannot
        // clear a match made earlier.
        result |= DroidBridge26CompactItems.needsGuiAtlas(id);
        return result;
    }

    private static void queueCapture(Object stack, String key) {
        // Capture queueing is disabled.
    }

    /**
     * Takes one request off the queue under the lock and clears captureActive when none is left.
     * The work runs on the client's executor, and every path that ends a capture calls
     * finishCapture, which calls this method again, so queued requests are handled one after
     * another.
     */
    private static void scheduleNextCapture() {
        CaptureRequest request;
        synchronized (QUEUE_LOCK) {
            request = CAPTURE_QUEUE.pollFirst();
            // An empty queue ends the chain; captureActive must be cleared under the same lock
            // that guards the queue.
            if (request == null) {
                captureActive = false;
                return;
            }
        }
        try {
            ((Executor) request.client).execute(new Runnable() {
                @Override public void run() {
                    boolean asynchronousTarget = false;
                    try {
                        // The presence of GuiGraphicsExtractor selects the atlas pipeline; without
                        // it the raw framebuffer path produces bytes synchronously.
                        if (hasClass("net.minecraft.client.gui.GuiGraphicsExtractor")) {
                            captureExtractedGui(request.client, request.stack, request.key);
                            // The atlas path finishes later, in the delayed readback or in the
                            // screenshot callback, which call finishCapture themselves, so this
                            // flag stops the finally block from moving the queue on too early.
                            asynchronousTarget = true;
                        } else {
                            byte[] bytes = captureLegacy(request.client, request.stack, request.key);
                            // Only a real PNG is cached; anything else, including null, is
                            // recorded as a timestamped failure so the key can be retried later.
                            if (isPng(bytes)) {
                                PNG.put(request.key, bytes);
                                FAILED_AT.remove(request.key);
                            } else {
                                FAILED_AT.put(request.key, System.currentTimeMillis());
                            }
                        }
                    } catch (Throwable t) {
                        // Failures are timestamped for the key and logged at most once per key
                        // through logOnce.
                        FAILED_AT.put(request.key, System.currentTimeMillis());
                        logOnce(request.key, t);
                    } finally {
                        if (!asynchronousTarget) finishCapture(request.key);
                    }
                }
            });
        } catch (Throwable t) {
            // Reached when handing the work to the executor fails; the Runnable never ran, so the
            // failure is recorded and the queue is moved on here.
            FAILED_AT.put(request.key, System.currentTimeMillis());
            logOnce(request.key, t);
            finishCapture(request.key);
        }
    }

    /**
     * Common end of every capture: the key stops counting as pending and the next queued request,
     * if any, is started.
     */
    private static void finishCapture(String key) {
        PENDING.remove(key);
        scheduleNextCapture();
    }

    /**
     * Keys with the fixed id "minecraft:item", so its cache entries are separate from resolve's
     * keys for the same stack. Returns a cached PNG if there is one; otherwise it captures on the
     * calling thread and returns the bytes even when they fail isPng, caching only valid ones.
     */
    public static byte[] captureForBridge(Object standaloneClient, Object stack) throws Exception {
        String key = stackKey(stack, "minecraft:item");
        byte[] cached = PNG.get(key);
        if (isPng(cached)) return cached;
        byte[] bytes = captureLegacy(standaloneClient, stack, key);
        if (isPng(bytes)) PNG.put(key, bytes);
        return bytes;
    }

    private static byte[] captureLegacy(Object client, Object stack, String key) throws Exception {
        // The raw framebuffer path is used by scheduleNextCapture when GuiGraphicsExtractor is
        // absent and by captureForBridge.
        return LegacyRawFboCapture.capture(client, stack, key);
    }

    /**
     * Records the stack into a fresh GuiRenderState through GuiGraphicsExtractor and takes the
     * first item state it produced. It then prepares that item in an isolated atlas, hands the
     * state to LiveHotbarBridgePatch and schedules the readback. Once the readback is scheduled,
     * the atlas and the queue step belong to it.
     */
    private static void captureExtractedGui(Object client, Object stack, String key) throws Exception {
        // Getter names are tried before field names, so either a method or a field can supply the
        // game renderer.
        Object gameRenderer = invokeNoArgs(client, "getGameRenderer", "gameRenderer");
        if (gameRenderer == null)
            gameRenderer = field(client, new String[] { "gameRenderer", "field_1773", "f_91060_" });
        if (gameRenderer == null) throw new IllegalStateException("GameRenderer unavailable");
        Object featureDispatcher = invokeNoArgs(gameRenderer, "featureRenderDispatcher");
        if (featureDispatcher == null)
            featureDispatcher = field(gameRenderer, new String[] { "featureRenderDispatcher" });
        // Only a presence check here; newGuiItemAtlas looks up the dispatcher again when it builds
        // the atlas.
        if (featureDispatcher == null)
            throw new IllegalStateException("FeatureRenderDispatcher unavailable");

        Class<?> stateClass = firstClass("net.minecraft.client.renderer.state.gui.GuiRenderState");
        // A new state per capture keeps this item out of any state the game is drawing, and the
        // transparent clear colour keeps the pixels around the item empty.
        Object renderState = stateClass.getDeclaredConstructor().newInstance();
        setTransparentClearColor(renderState);

        Class<?> graphicsClass = firstClass("net.minecraft.client.gui.GuiGraphicsExtractor");
        Constructor<?> graphicsConstructor =
                graphicsClass.getDeclaredConstructor(client.getClass(), stateClass, int.class, int.class);
        graphicsConstructor.setAccessible(true);
        // The two int arguments of the constructor are both given 0.
        Object graphics = graphicsConstructor.newInstance(client, renderState, 0, 0);
        // The draw method is found by its shape (stack, int, int, ...), not by one fixed name.
        Method item = findItemMethod(graphicsClass, stack.getClass());
        if (item == null) throw new NoSuchMethodException("GuiGraphicsExtractor.item");
        item.setAccessible(true);
        Object atlas = null;
        boolean preparedTargetOwned = false;
        try {
            // Set just before the draw call and removed in finally, so a throwing invoke cannot
            // leave the flag set on the client thread.
            CAPTURE_PASS.set(Boolean.TRUE);
            // Draw the item at x=4,y=4.
            item.invoke(graphics, itemArguments(item.getParameterTypes(), stack, ITEM_GUI_COORD));
            // Only the first recorded item is used; null means the draw recorded nothing, and the
            // capture fails.
            Object itemState = firstRenderItem(renderState);
            if (itemState == null)
                throw new IllegalStateException("GuiGraphicsExtractor produced no item state");
            // The atlas is created only after an item state exists, so a draw that records nothing
            // does not allocate a texture.
            atlas = newGuiItemAtlas(gameRenderer);
            prepareItemAtlasSlot(atlas, itemState);
            LiveHotbarBridgePatch.renderGuiState(client, renderState);
            schedulePreparedAtlasReadback(client, atlas, itemState, key);
            // Set only after the readback is scheduled; from then on the delayed task releases the
            // atlas and calls finishCapture.
            preparedTargetOwned = true;
        } finally {
            CAPTURE_PASS.remove();
            // Any failure before scheduling ends the queue step here, because no later callback
            // will.
            if (!preparedTargetOwned) {
                finishCapture(key);
            }
        }
    }

    /**
     * Builds a second, throwaway GuiRenderState that holds only this item, so
     * getItemModelIdentities returns the identities for this item alone. tryPrepareFor is given
     * that set, and getOrUpdate is given the stack's render state to fill its slot. A Boolean
     * false from tryPrepareFor fails the capture; any other return value is accepted.
     */
    private static void prepareItemAtlasSlot(Object atlas,
            Object itemState) throws Exception {
        Object stackState = invokeNoArgs(itemState, "itemStackRenderState");
        if (stackState == null) stackState = field(itemState, new String[] { "itemStackRenderState" });
        if (stackState == null) throw new IllegalStateException("tracking ItemStack render state unavailable");
        Constructor<?> stateConstructor = firstClass("net.minecraft.client.renderer.state.gui.GuiRenderState")
                .getDeclaredConstructor();
        stateConstructor.setAccessible(true);
        Object renderState = stateConstructor.newInstance();
        // addItem must come before getItemModelIdentities, or the identity set would be empty.
        invokeRequired(renderState, new String[] { "addItem" }, itemState);
        Object identities = invokeRequired(renderState, new String[] { "getItemModelIdentities" });
        if (identities == null) throw new IllegalStateException("GuiRenderState item model identities unavailable");
        Object prepared = invokeRequired(atlas,
                new String[] { "tryPrepareFor" }, identities);
        // Only an explicit Boolean false is a failure; a void or other return value passes.
        if (prepared instanceof Boolean && !(Boolean) prepared)
            throw new IllegalStateException("isolated GuiItemAtlas.tryPrepareFor(identitySet) returned false");
        Object slot = invokeRequired(atlas,
                new String[] { "getOrUpdate" }, stackState);
        // A null slot means the atlas had no room or no entry for this stack, and copying would
        // have no source.
        if (slot == null) throw new IllegalStateException("isolated prepared GUI item slot unavailable");
        System.out.println("[DroidBridgeDualScreen] live hotbar 1.1.48 isolated atlas prepared with GuiRenderState model identities and updated real ItemStack slot");
    }

    /**
     * Waits 80 ms on the common delayed executor and then moves back onto the client executor for
     * the GPU work. The 56x56 target is the 48-pixel slot plus the 4-pixel offset on each side.
     * Until the screenshot is started this task owns the atlas, the target and the queue step;
     * afterwards the screenshot callback does the cleanup.
     */
    private static void schedulePreparedAtlasReadback(Object client,
            Object atlas, Object guiItemState, String key) {
        CompletableFuture.delayedExecutor(80L, TimeUnit.MILLISECONDS).execute(new Runnable() { @Override public void run() { try {
            ((Executor) client).execute(new Runnable() { @Override public void run() {
                Object target = null;
                boolean screenshotStarted = false;
                try {
                    // Target is created inside the try so the finally can destroy it;
                    // destroyTarget accepts null when creation failed.
                    target = newMainTarget(56, 56);
                    copyPreparedItemAtlasSlot(atlas, guiItemState, target);
                    // The atlas is passed as the renderer with ownership true; closeQuietly still
                    // leaves a GuiItemAtlas open when the callback releases it.
                    startExtractedScreenshot(target, atlas, true, key);
                    screenshotStarted = true;
                } catch (Throwable t) {
                    FAILED_AT.put(key, System.currentTimeMillis());
                    logOnce(key, t);
                } finally {
                    // Cleanup here runs only if the screenshot never started, because a started
                    // screenshot releases everything in its own callback.
                    if (!screenshotStarted) {
                        closeQuietly(atlas);
                        destroyTarget(target);
                        finishCapture(key);
                    }
                }
            } });
        } catch (Throwable t) {
            // Reached when the client executor rejects the task; no target exists yet, so only the
            // atlas is released and the queue moved on.
            FAILED_AT.put(key, System.currentTimeMillis());
            logOnce(key, t);
            closeQuietly(atlas);
            finishCapture(key);
        } } });
    }

    /**
     * Builds a GuiItemAtlas of its own and leaves the game's shared GUI renderer alone. It prefers
     * the featureRenderDispatcher as the first constructor argument and uses the game renderer
     * only when no dispatcher is found. The constructor is picked by shape: first parameter
     * compatible with the dispatcher, then int and int.
     */
    private static Object newGuiItemAtlas(Object gameRenderer) throws Exception {
        Object featureDispatcher = invokeNoArgs(gameRenderer, "featureRenderDispatcher");
        if (featureDispatcher == null)
            featureDispatcher = field(gameRenderer, new String[] { "featureRenderDispatcher" });
        Object dispatcher = featureDispatcher != null ? featureDispatcher : gameRenderer;
        Class<?> atlasClass = firstClass("net.minecraft.client.gui.render.GuiItemAtlas");
        // The texture size comes from the static computeTextureSizeFor, called with slot size 48
        // and a count of 1.
        int textureSize = ((Number)
                invokeStaticRequired(atlasClass,
                        new String[] { "computeTextureSizeFor" }, OUTPUT_ICON_SIZE, 1)).intValue();
        for (Constructor<?> constructor : atlasClass.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 3 &&
                    parameters[0].isAssignableFrom(dispatcher.getClass()) &&
                    parameters[1] == int.class && parameters[2] == int.class) {
                constructor.setAccessible(true);
                Object atlas = constructor.newInstance(dispatcher, textureSize, OUTPUT_ICON_SIZE);
                // Must run before copyPreparedItemAtlasSlot, which reads the atlas texture as a
                // copy source.
                makeAtlasCopyReadable(atlas);
                System.out.println("[DroidBridgeDualScreen] live hotbar 1.1.47 created ISOLATED GuiItemAtlas; shared Minecraft GuiRenderer is untouched");
                return atlas;
            }
        }
        throw new NoSuchMethodException("isolated GuiItemAtlas constructor for "
                + dispatcher.getClass().getName());
    }

    /**
     * Finds the atlas's GpuTexture field, by the name "texture" or else by type, and ORs
     * GpuTexture.USAGE_COPY_SRC into the texture's int usage field. It then reads usage() back to
     * confirm the bit is set. For example, a usage of 5 with a flag value of 2 becomes 7.
     */
    private static void makeAtlasCopyReadable(Object atlas) throws Exception {
        Class<?> textureClass = firstClass("com.mojang.blaze3d.textures.GpuTexture");
        Field field = namedOrTypedField(atlas.getClass(), "texture", textureClass);
        if (field == null) throw new NoSuchFieldException("GuiItemAtlas texture");
        field.setAccessible(true);
        Object texture = field.get(atlas);
        if (texture == null) throw new IllegalStateException("GuiItemAtlas texture unavailable");
        // Read through the usage() method, while the write below goes through the int field;
        // reading usage() again afterwards checks that the two agree.
        int usage = ((Number) invokeNoArgs(texture, "usage")).intValue();
        Object flag = staticField(textureClass, "USAGE_COPY_SRC");
        if (!(flag instanceof Number)) throw new IllegalStateException("GpuTexture.USAGE_COPY_SRC unavailable");
        int copySrc = ((Number) flag).intValue();
        int modified = copyReadableUsage(usage, copySrc);
        Field usageField = namedIntField(textureClass, "usage");
        if (usageField == null) throw new NoSuchFieldException("GpuTexture.usage");
        usageField.setAccessible(true);
        usageField.setInt(texture, modified);
        int after = ((Number) invokeNoArgs(texture, "usage")).intValue();
        // Fails loudly instead of letting the later texture copy fail on a texture that was not
        // made copyable.
        if ((after & copySrc) == 0)
            throw new IllegalStateException("GpuTexture copy-source usage did not stick");
    }

    private static int copyReadableUsage(int usage, int copySrc) {
        return usage | copySrc;
    }

    /**
     * Searches the class chain for a field with the given name whose type fits; if none fits, the
     * first field of a matching type is used instead.
     */
    private static Field namedOrTypedField(Class<?> type, String name, Class<?> wanted) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                if (wanted.isAssignableFrom(field.getType())) return field;
            } catch (NoSuchFieldException ignored) { }
        }
        return fieldByType(type, wanted);
    }

    /**
     * A field of that name but another type is skipped, and the search continues in the
     * superclass.
     */
    private static Field namedIntField(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                if (field.getType() == int.class) return field;
            } catch (NoSuchFieldException ignored) { }
        }
        return null;
    }

    /**
     * Tries each constructor in turn, filling parameters by type: the game renderer, the client,
     * an empty list for List parameters, and otherwise a value of that type taken from the
     * graphics object or from the state. Only constructors that take the game renderer qualify,
     * and a constructor that throws is skipped.
     */
    private static Object newExtractedGuiRenderer(Class<?> rendererClass, Object gameRenderer,
            Object client, Object graphics, Object state) throws Exception {

        for (Constructor<?> constructor: rendererClass.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            Object[] arguments = new Object[parameters.length];
            boolean possible = true;
            boolean hasGameRenderer = false;
            for (int i = 0; i < parameters.length; i++) {
                // The game renderer is tested first, so a parameter that both it and the client
                // could fill receives the game renderer.
                if (parameters[i].isAssignableFrom(gameRenderer.getClass())) {
                    arguments[i] = gameRenderer;
                    hasGameRenderer = true;
                } else if (parameters[i].isAssignableFrom(client.getClass())) {
                    arguments[i] = client;
                } else if (List.class.isAssignableFrom(parameters[i])) {
                    arguments[i] = Collections.emptyList();
                } else {
                    Object value = graphics == null ? null :
                            findValueByType(graphics, parameters[i]);
                    if (value == null) value = findValueByType(state, parameters[i]);
                    if (value == null) { possible = false; break; }
                    arguments[i] = value;
                }
            }
            if (possible && hasGameRenderer) {
                constructor.setAccessible(true);
                try {
                    return constructor.newInstance(arguments);
                } catch (Throwable ignored) { }
            }
        }
        throw new NoSuchMethodException("GuiRenderer constructor");
    }

    /**
     * Walks from the runtime class up. At each level it tries fields of a matching type first and
     * then no-arg methods returning a matching type, and returns the first value read without
     * error.
     */
    private static Object findValueByType(Object source, Class<?> wanted) {
        for (Class<?> type = source.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!wanted.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    return field.get(source);
                } catch (Throwable ignored) { }
            }
            for (Method method : type.getDeclaredMethods()) {
                if (method.getParameterCount() != 0 ||
                        !wanted.isAssignableFrom(method.getReturnType())) continue;
                try {
                    method.setAccessible(true);
                    return method.invoke(source);
                } catch (Throwable ignored) { }
            }
        }
        return null;
    }

    /**
     * Sets the public clearColorOverride field to the Vector4f (0,0,0,0); any failure is ignored,
     * and the state keeps its default clear colour.
     */
    private static void setTransparentClearColor(Object state) {
        try {
            Class<?> vector = firstClass("org.joml.Vector4f");
            Object color = vector
                    .getConstructor(float.class, float.class, float.class, float.class)
                    .newInstance(0.0f, 0.0f, 0.0f, 0.0f);
            state.getClass().getField("clearColorOverride").set(state, color);
        } catch (Throwable ignored) { }
    }

    /**
     * Reads the size from the target's fields or methods and fills a missing side (value 0 or
     * less) from the window's framebuffer size; the call fails unless both sides end up positive.
     */
    private static int[] renderTargetSize(Object target, Object client) {
        int width = intValue(target,
                new String[] { "width", "viewWidth", "field_1475", "f_83915_" },
                new String[] { "width", "getWidth", "viewWidth" });
        int height = intValue(target,
                new String[] { "height", "viewHeight", "field_1474", "f_83916_" },
                new String[] { "height", "getHeight", "viewHeight" });
        try {
            Object window =
                    invokeNoArgs(client, "getWindow", "method_22683", "m_91268_");
            if (width <= 0)
                width = intValue(window,
                        new String[] { "framebufferWidth", "width" },
                        new String[] { "getWidth", "getFramebufferWidth", "method_4489" });
            if (height <= 0)
                height = intValue(window,
                        new String[] { "framebufferHeight", "height" },
                        new String[] { "getHeight", "getFramebufferHeight", "method_4506" });
        } catch (Throwable ignored) { }
        if (width <= 0 || height <= 0)
            throw new IllegalStateException("main framebuffer dimensions unavailable");
        return new int[] { width, height };
    }

    /**
     * Returns -1 when the source is null or neither a named field nor a named method yields a
     * Number; fields are tried before methods.
     */
    private static int intValue(Object source, String[] fields, String[] methods) {
        if (source == null) return -1;
        try {
            Object value = field(source, fields);
            if (value instanceof Number) return ((Number) value).intValue();
        } catch (Throwable ignored) { }
        try {
            Object value = invokeNoArgs(source, methods);
            if (value instanceof Number) return ((Number) value).intValue();
        } catch (Throwable ignored) { }
        return -1;
    }

    /**
     * Tries the (int, int) constructor first and falls back to (int, int, boolean) with false.
     */
    private static Object newMainTarget(int width, int height) throws Exception {
        Class<?> mainTarget = firstClass("com.mojang.blaze3d.pipeline.MainTarget");
        try {
            return mainTarget.getConstructor(int.class, int.class)
                    .newInstance(width, height);
        } catch (NoSuchMethodException ignored) {
            return mainTarget.getConstructor(int.class, int.class, boolean.class)
                    .newInstance(width, height, Boolean.FALSE);
        }
    }

    /**
     * Looks for the static takeScreenshot that takes the target and a Consumer, and hands it a
     * callback. The callback checks the image, writes it as a PNG, reads the file back and
     * publishes the path and bytes. Its finally releases the image, the renderer when owned, the
     * target and the queue step, whatever the outcome.
     */
    private static void startExtractedScreenshot(Object target,
            Object renderer, boolean ownsRenderer, String key) throws Exception {
        Class<?> screenshotClass = firstClass("net.minecraft.client.Screenshot");
        Method screenshot = null;
        for (Method method: screenshotClass.getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) && parameters.length == 2 &&
                    parameters[0].isAssignableFrom(target.getClass()) &&
                    Consumer.class.isAssignableFrom(parameters[1]) &&
                    "takeScreenshot".equals(method.getName())) {
                screenshot = method;
                break;
            }
        }
        if (screenshot == null) throw new NoSuchMethodException("Screenshot.takeScreenshot callback");
        screenshot.setAccessible(true);
        screenshot.invoke(null, target, new Consumer<Object>() {
            @Override public void accept(Object image) {
                try {
                    // Files go under the user.dir system property, or "." when it is unset, in a
                    // fixed subfolder.
                    Path directory = Path.of(System.getProperty("user.dir", "."),
                            "droidbridge_dual_screen_icons");
                    Files.createDirectories(directory);
                    // The name uses the first 32 hex characters of the key's SHA-256, so
                    // recapturing the same key overwrites the same file.
                    Path file = directory.resolve("stack_" + safeHash(key) + ".png");
                    writeNativeImage(extractRenderedIcon(image), file);
                    // Reads the file back so the cache holds exactly the bytes on disk; the PNG
                    // signature check then rejects writes that produced nothing usable.
                    byte[] bytes = Files.readAllBytes(file);
                    if (!isPng(bytes)) throw new IllegalStateException("invalid PNG readback");
                    // The path is stored before the bytes; resolve treats either one as proof that
                    // the key needs no new capture.
                    PATHS.put(key, file.toAbsolutePath().toString());
                    PNG.put(key, bytes);
                    FAILED_AT.remove(key);
                    logFirstCapture(key, file, bytes.length);
                } catch (Throwable t) {
                    FAILED_AT.put(key, System.currentTimeMillis());
                    logOnce(key, t);
                } finally {
                    closeQuietly(image);
                    if (ownsRenderer) closeQuietly(renderer);
                    destroyTarget(target);
                    finishCapture(key);
                }
            }
        });
    }

    /**
     * Calls the first release method found by any of the listed names; a null target or a failing
     * call is ignored.
     */
    private static void destroyTarget(Object target) {
        try {
            invokeOptional(target, new String[] {
                    "destroyBuffers", "delete", "method_1238", "m_83930_"
            });
        } catch (Throwable ignored) { }
    }

    /**
     * Tries three class names and three getter names in turn; a null instance is an error.
     */
    private static Object minecraftClient() throws Exception {
        Class<?> clientClass = firstClass(
                "net.minecraft.client.MinecraftClient",
                "net.minecraft.client.Minecraft",
                "net.minecraft.class_310");
        Object client = invokeStaticNoArgs(clientClass,
                "getInstance", "method_1551", "m_91087_");
        if (client == null) throw new IllegalStateException("Minecraft client unavailable");
        return client;
    }

    /**
     * Fills each constructor by parameter type: the first int is the width and later ints the
     * height, a boolean is true only in the second-to-last position, and a String gets a fixed
     * label. For (int, int, boolean, boolean) this gives (w, h, true, false); for (int, int,
     * boolean) it gives (w, h, false), since the second-to-last position there is an int.
     * Constructors with other parameter types, or with fewer than two ints, are skipped.
     */
    private static Object newFramebuffer(int width, int height) throws Exception {
        Class<?> framebuffer = firstClass(
                "net.minecraft.client.gl.SimpleFramebuffer",
                "com.mojang.blaze3d.pipeline.TextureTarget",
                "net.minecraft.class_6367");
        for (Constructor<?> constructor: framebuffer.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean valid = true;
            int ints = 0;
            for (int i = 0; i < types.length; i++) {
                Class<?> type = types[i];
                if (type == int.class) {
                    args[i] = ints++ == 0 ? width : height;
                } else if (type == boolean.class) {
                    // Only the second-to-last boolean parameter is enabled.
                    args[i] = i == types.length - 2;
                } else if (type == String.class) {
                    args[i] = "droidbridge_item_capture";
                } else {
                    valid = false; break;
                }
            }
            if (!valid || ints < 2) continue;
            constructor.setAccessible(true);
            try {
                return constructor.newInstance(args);
            } catch (Throwable ignored) { }
        }
        throw new NoSuchMethodException("off-screen framebuffer constructor");
    }


    /**
     * Backs up the projection and installs an orthographic projection sized in GUI units. It then
     * pushes the model-view stack, resets it to identity and moves it to z -11000, which lies
     * inside the 1000 to 21000 depth range. Flags in the returned state record each completed step
     * for endLegacyGuiProjection.
     */
    private static LegacyGuiState beginLegacyGuiProjection(Object client, int width,
            int height) throws Exception {
        Class<?> renderSystem = firstClass(
                "com.mojang.blaze3d.systems.RenderSystem");
        LegacyGuiState state = new LegacyGuiState();
        try {
            // Back up the current projection; endLegacyGuiProjection restores it.
            invokeStaticRequired(renderSystem,
                    new String[] { "backupProjectionMatrix" });
            state.projectionBackedUp = true;

            Object window = invokeNoArgs(client, "getWindow", "method_22683", "m_91268_");
            int guiWidth, guiHeight;
            // Targets of 128 pixels or less on both sides map one pixel to one GUI unit; larger
            // ones use the window's scaled GUI size.
            if (width <= 128 && height <= 128) {
                // Small targets use their pixel size directly as GUI dimensions.
                guiWidth = width;
                guiHeight = height;
            } else {
                guiWidth = intValue(window,
                        new String[] { "guiScaledWidth", "scaledWidth" },
                        new String[] { "getGuiScaledWidth", "getScaledWidth", "method_4486", "m_85445_" });
                guiHeight = intValue(window,
                        new String[] { "guiScaledHeight", "scaledHeight" },
                        new String[] { "getGuiScaledHeight", "getScaledHeight", "method_4502", "m_85446_" });
            }
            // If the window gave no size, the pixel size is divided by the GUI scale and rounded
            // up; for example, 1000x600 at scale 3 gives 334x200.
            if (guiWidth <= 0 || guiHeight <= 0) {
                double scale = guiScale(window);
                guiWidth = (int) Math.ceil(width / scale);
                guiHeight = (int) Math.ceil(height / scale);
            }
            if (guiWidth <= 0 || guiHeight <= 0)
                throw new IllegalStateException("GUI dimensions unavailable");

            Object projection = firstClass("org.joml.Matrix4f")
                    .getDeclaredConstructor().newInstance();
            invokeRequired(projection, new String[] { "setOrtho" },
                    0.0f, (float) guiWidth, (float) guiHeight, 0.0f, 1000.0f, 21000.0f);
            Class<?> sortingClass = firstClass(
                    "com.mojang.blaze3d.vertex.VertexSorting");
            // The named ORTHOGRAPHIC_Z constant is preferred, with any static VertexSorting that
            // RenderSystem exposes as the fallback.
            Object sorting = staticField(sortingClass, "ORTHOGRAPHIC_Z");
            if (sorting == null) sorting = currentRenderSorting(renderSystem, sortingClass);
            if (sorting == null) throw new IllegalStateException("orthographic vertex sorting unavailable");
            invokeStaticRequired(renderSystem,
                    new String[] { "setProjectionMatrix" }, projection, sorting);

            state.modelViewStack = invokeStaticNoArgs(renderSystem, "getModelViewStack");
            if (state.modelViewStack == null) throw new IllegalStateException("model-view stack unavailable");
            invokeRequired(state.modelViewStack,
                    new String[] { "pushPose", "push", "method_22903", "m_85836_" });
            state.modelViewPushed = true;
            invokeRequired(state.modelViewStack,
                    new String[] { "setIdentity", "loadIdentity", "method_34426", "m_166856_" });
            invokeRequired(state.modelViewStack,
                    new String[] { "translate", "method_22904", "m_85837_" }, 0.0d, 0.0d, -11000.0d);
            invokeStaticRequired(renderSystem,
                    new String[] { "applyModelViewMatrix" });
            return state;
        } catch (Throwable e) {
            // Undoes whatever completed before the failure, so a partial setup never leaves the
            // projection or model-view changed. Checked exceptions are rethrown unchanged and
            // other throwables are wrapped.
            endLegacyGuiProjection(state);
            if (e instanceof Exception) throw (Exception) e;
            throw new IllegalStateException("Unable to install GUI projection", e);
        }
    }

    /**
     * Undoes in reverse order: it pops and reapplies the model view first, then restores the
     * projection. A null state does nothing, and errors are swallowed so the caller's own error
     * reaches the caller.
     */
    private static void endLegacyGuiProjection(LegacyGuiState state) {
        if (state == null) return;
        try {
            Class<?> renderSystem = firstClass(
                    "com.mojang.blaze3d.systems.RenderSystem");
            if (state.modelViewPushed && state.modelViewStack != null) {
                invokeRequired(state.modelViewStack,
                        new String[] { "popPose", "pop", "method_22909", "m_85849_" });
                invokeStaticRequired(renderSystem,
                        new String[] { "applyModelViewMatrix" });
            }
            if (state.projectionBackedUp) {
                invokeStaticRequired(renderSystem,
                        new String[] { "restoreProjectionMatrix" });
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Returns the first non-null value from a static no-arg method returning VertexSorting,
     * checking the class chain, and only then looks at static fields of that type.
     */
    private static Object currentRenderSorting(Class<?> renderSystemClass, Class<?> sortingClass) {
        if (renderSystemClass == null || sortingClass == null) return null;
        for (Class<?> type = renderSystemClass; type != null; type = type.getSuperclass()) {
            for (Method method: type.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) ||
                        method.getParameterCount() != 0 ||
                        !sortingClass.isAssignableFrom(method.getReturnType())) continue;
                try {
                    method.setAccessible(true);
                    Object value = method.invoke(null);
                    if (value != null) return value;
                } catch (Throwable ignored) { }
            }
        }
        for (Class<?> type = renderSystemClass; type != null; type = type.getSuperclass()) {
            for (Field field: type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) ||
                        !sortingClass.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value != null) return value;
                } catch (Throwable ignored) { }
            }
        }
        return null;
    }

    /**
     * Accepts a scale only between 0.5 and 16. A null window or no usable getter leads to the
     * first double field of the window whose value falls in that range, and failing that to 1.0.
     */
    private static double guiScale(Object window) {
        if (window == null) return 1.0d;
        try {
            Object value =
                    invokeNoArgs(window,
                            "getGuiScale", "getScaleFactor", "method_4495", "m_85449_");
            if (value instanceof Number) {
                double scale = ((Number) value).doubleValue();
                if (scale >= 0.5d && scale <= 16.0d) return scale;
            }
        } catch (Throwable ignored) { }
        for (Class<?> type = window.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field: type.getDeclaredFields()) {
                if (field.getType() != double.class &&
                        field.getType() != Double.class) continue;
                try {
                    field.setAccessible(true);
                    double scale = ((Number) field.get(window)).doubleValue();
                    if (scale >= 0.5d && scale <= 16.0d) return scale;
                } catch (Throwable ignored) { }
            }
        }
        return 1.0d;
    }

    /**
     * Prefers a public one-parameter render method over a no-parameter one. Arguments are taken
     * from the state by type, and a method whose argument cannot be found is skipped.
     */
    private static void invokeGuiRenderer(Object gameRenderer, Object state) throws Exception {
        for (int wanted = 1; wanted >= 0; wanted--) {
            for (Class<?> type = gameRenderer.getClass(); type != null;
                    type = type.getSuperclass()) {
                for (Method method: type.getDeclaredMethods()) {
                    if (!Modifier.isPublic(method.getModifiers())) continue;
                    if (!"render".equals(method.getName()) &&
                            !"method_70890".equals(method.getName())) continue;
                    Class<?>[] parameters = method.getParameterTypes();
                    if (parameters.length != wanted) continue;
                    Object[] args = new Object[parameters.length];
                    boolean possible = true;
                    for (int i = 0; i < parameters.length; i++) {
                        args[i] = findValueByType(state, parameters[i]);
                        if (args[i] == null) { possible = false; break; }
                    }
                    if (!possible) continue;
                    method.setAccessible(true);
                    method.invoke(gameRenderer, args);
                    return;
                }
            }
        }
        throw new NoSuchMethodException("GuiRenderer.render");
    }

    /**
     * Passes a consumer to forEachItem that keeps only the first item it sees; a missing method or
     * any failure yields null.
     */
    private static Object firstRenderItem(Object state) {
        try {
            final Object[] first = new Object[1];
            Consumer<Object> consumer = new Consumer<Object>() {
                @Override public void accept(Object item) {
                    if (first[0] == null) first[0] = item;
                }
            };
            Method method = compatibleMethod(state.getClass(),
                    new String[] { "forEachItem", "method_70872" },
                    new Object[] { consumer });
            if (method == null) return null;
            method.setAccessible(true);
            method.invoke(state, consumer);
            return first[0];
        } catch (Throwable ignored) { }
        return null;
    }

    // Copies the stack's prepared atlas slot to (4,4) of the target texture.
    private static void copyPreparedItemAtlasSlot(Object atlas, Object itemState,
            Object target) throws Exception {
        // The same tracking render state given to getOrUpdate in prepareItemAtlasSlot is used here
        // to look up the stack's slot on this atlas.
        Object stackState = invokeNoArgs(itemState, "itemStackRenderState");
        if (stackState == null) stackState = field(itemState, new String[] { "itemStackRenderState" });
        if (stackState == null) throw new IllegalStateException("tracking ItemStack render state unavailable");
        Object slot = invokeRequired(atlas,
                new String[] { "getOrUpdate" }, stackState);
        if (slot == null) throw new IllegalStateException("prepared GUI item slot unavailable");
        Object view = invokeNoArgs(slot, "textureView");
        Object source = invokeNoArgs(view, "texture");
        Object targetTexture = invokeNoArgs(target, "getColorTexture");
        if (view == null || source == null || targetTexture == null)
            throw new IllegalStateException("GUI item atlas texture unavailable");

        // The slot's UV corners are turned into a pixel rectangle on the atlas texture by
        // atlasRegion.
        int atlasSize =
                ((Number) invokeRequired(atlas, new String[] { "textureSize" })).intValue();
        float u0 = ((Number) invokeRequired(slot, new String[] { "u0" })).floatValue();
        float v0 = ((Number) invokeRequired(slot, new String[] { "v0" })).floatValue();
        float u1 = ((Number) invokeRequired(slot, new String[] { "u1" })).floatValue();
        float v1 = ((Number) invokeRequired(slot, new String[] { "v1" })).floatValue();
        int[] region = atlasRegion(atlasSize, u0, v0, u1, v1);
        Class<?> renderSystem = firstClass("com.mojang.blaze3d.systems.RenderSystem");
        Object device = invokeStaticNoArgs(renderSystem, "getDevice");
        Object encoder = invokeNoArgs(device, "createCommandEncoder");
        if (encoder == null) throw new IllegalStateException("GPU command encoder unavailable");
        Object clear = firstClass("org.joml.Vector4f")
                .getConstructor(float.class, float.class, float.class, float.class)
                .newInstance(0.0f, 0.0f, 0.0f, 0.0f);
        // Clear the whole target first so the pixels around the copied slot are transparent.
        invokeRequired(encoder,
                new String[] { "clearColorTexture" }, targetTexture, clear);
        // The rectangle from atlasRegion is the copy source, placed at the item coordinate on both
        // axes.
        invokeRequired(encoder, new String[] { "copyTextureToTexture" },
                source, targetTexture, 0, ITEM_GUI_COORD, ITEM_GUI_COORD, region[0], region[1], region[2], region[3]);
        // Optional, because encoder versions without a submit method need no explicit submission.
        invokeOptional(encoder, new String[] { "submit" });
    }

    /**
     * Converts UVs to a pixel rectangle clamped to the atlas. For a 256-pixel atlas with u0 = 0.25
     * and u1 = 0.4375, x = 64 and width = 48. The origin is kept within 0..size-1, each side is at
     * least 1, and each side is cut so it ends inside the atlas.
     */
    private static int[] atlasRegion(int atlasSize, float u0, float v0, float u1, float v1) {
        float minU = Math.min(u0, u1), minV = Math.min(v0, v1);
        int x = Math.max(0, Math.min(atlasSize - 1, Math.round(minU * atlasSize)));
        int y = Math.max(0, Math.min(atlasSize - 1, Math.round(minV * atlasSize)));
        int width = Math.max(1, Math.round(Math.abs(u1 - u0) * atlasSize));
        int height = Math.max(1, Math.round(Math.abs(v1 - v0) * atlasSize));
        return new int[] {
                x, y, Math.min(width, atlasSize - x), Math.min(height, atlasSize - y)
        };
    }

    // Delegate draw-context construction to the version-specific factory.
    private static Object newDrawContext(Object client) throws Exception {
        return LegacyDrawContextFactory.create(client);
    }

    /**
     * Scans the class chain for methods shaped (stack-compatible, int, int, ...). A public one
     * with a known item-drawing name is returned at once; otherwise the first public void method
     * of that shape is the fallback, or null if none exists.
     */
    private static Method findItemMethod(Class<?> graphicsClass,
            Class<?> stackClass) {
        Method best = null;
        for (Class<?> type = graphicsClass; type != null; type = type.getSuperclass()) {
            for (Method method: type.getDeclaredMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length < 3 || !params[0].isAssignableFrom(stackClass) ||
                        params[1] != int.class || params[2] != int.class) continue;
                String name = method.getName();
                if (("drawItem".equals(name) || "renderItem".equals(name) ||
                        "item".equals(name) || "fakeItem".equals(name) ||
                        "method_51427".equals(name) || "m_280480_".equals(name)) &&
                        Modifier.isPublic(method.getModifiers())) return method;
                if (best == null && Modifier.isPublic(method.getModifiers()) &&
                        method.getReturnType() == void.class) best = method;
            }
        }
        return best;
    }

    private static Object[] itemArguments(Class<?>[] parameters, Object stack) {
        // Without an explicit coordinate the item is placed at (8,8).
        return itemArguments(parameters, stack, 8);
    }

    /**
     * The first two int parameters get the coordinate and later ints get 0; floats get 0, booleans
     * false, and other types null. For (stack, int, int, int) and coordinate 4 this gives (stack,
     * 4, 4, 0).
     */
    private static Object[] itemArguments(Class<?>[] parameters, Object stack, int coordinate) {
        Object[] out = new Object[parameters.length];
        out[0] = stack;
        int ints = 0;
        for (int i = 1; i < parameters.length; i++) {
            if (parameters[i] == int.class) {
                out[i] = ints++ < 2 ? coordinate : 0;
            } else if (parameters[i] == float.class) {
                out[i] = 0.0f;
            } else if (parameters[i] == boolean.class) {
                out[i] = Boolean.FALSE;
            } else {
                out[i] = null;
            }
        }
        return out;
    }

    private static void flushClientGuiRenderer(Object client) {
        try {
            Legacy1216GuiBridge.flush(client);
        } catch (Throwable throwable) {
            // rethrow lets any throwable, checked ones included, pass through unchanged without
            // being declared.
            throw rethrow(throwable);
        }
    }

    /**
     * Finds a static one-argument takeScreenshot variant that accepts the target and returns a
     * value, and returns that value, the captured image.
     */
    private static Object screenshot(Object target) throws Exception {
        Class<?> screenshotClass = firstClass("net.minecraft.client.util.ScreenshotRecorder",
                "net.minecraft.client.Screenshot", "net.minecraft.class_318");
        Method found = null;
        for (Method method: screenshotClass.getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers()) ||
                    parameters.length != 1 || method.getReturnType() == void.class ||
                    !parameters[0].isAssignableFrom(target.getClass())) {
                continue;
            }
            String name = method.getName();
            if ("takeScreenshot".equals(name) || "method_1663".equals(name) ||
                    "m_92279_".equals(name)) {
                found = method;
                break;
            }
        }
        if (found == null) throw new NoSuchMethodException("ScreenshotRecorder.takeScreenshot");
        found.setAccessible(true);
        return found.invoke(null, target);
    }

    // Checks that the captured NativeImage holds enough non-background pixels and returns it unchanged.
    private static Object extractRenderedIcon(Object captured) throws Exception {
        // Takes the background colour from the image corners and counts the pixels that differ
        // from it; fewer than 8 foreground pixels means the readback caught no item and the
        // capture fails.
        if (captured == null) throw new IllegalStateException("capture NativeImage is null");
        int width = intValue(captured,
                new String[] { "width" }, new String[] { "getWidth", "method_4307", "m_84982_" });
        int height = intValue(captured,
                new String[] { "height" }, new String[] { "getHeight", "method_4308", "m_85084_" });
        if (width <= 0 || height <= 0)
            throw new IllegalStateException("NativeImage dimensions unavailable");

        int[] pixels = nativePixels(captured, width, height);
        int opaqueItemPixels = 0;
        int background = cornerBackground(pixels, width, height);
        for (int i = 0; i < pixels.length; i++) {
            if (isForegroundPixel(pixels[i], background)) opaqueItemPixels++;
        }
        if (opaqueItemPixels < 8)
            throw new IllegalStateException(
                    "capture readback is still background-only: " +
                            opaqueItemPixels + " foreground pixels in " + width + "x" + height);
        System.out.println(
                "[DroidBridgeDualScreen] live hotbar 1.1.46 validated nonblank GPU readback foregroundPixels=" +
                        opaqueItemPixels + " size=" + width + "x" + height);

        return captured;
    }

    /**
     * Uses a whole pixel array when the image offers one, cloned so later changes cannot reach the
     * image. Otherwise it reads each pixel through a two-int getter in row-major order, index y *
     * width + x.
     */
    private static int[] nativePixels(Object image, int width, int height) throws Exception {
        // Prefer a whole pixel array; otherwise read pixel by pixel.
        Object rawArray = invokeNoArgs(image,
                "getPixels", "getPixelsABGR", "makePixelArray", "method_48463", "m_285216_");
        if (rawArray instanceof int[]) return ((int[]) rawArray).clone();
        Method getter = compatibleMethod(image.getClass(),
                new String[] {
                        "getPixel", "getPixelRGBA", "getPixelABGR", "method_4315", "m_84985_"
                },
                new Object[] { 0, 0 });
        if (getter == null) throw new NoSuchMethodException("NativeImage pixel read");
        getter.setAccessible(true);
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                out[y * width + x] = ((Number) getter.invoke(image, x, y)).intValue();
        }
        return out;
    }


    /**
     * Builds an image the same size class as the template through either (int, int, boolean) or
     * (format, int, int, boolean), with the format read from the template and the boolean true. A
     * constructor that throws is skipped.
     */
    private static Object newNativeImageLike(Object template, int width,
            int height) throws Exception {
        for (Constructor<?> constructor: template.getClass().getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            Object[] args;
            if (parameters.length == 3 && parameters[0] == int.class &&
                    parameters[1] == int.class && parameters[2] == boolean.class) {
                args = new Object[] { width, height, Boolean.TRUE };
            } else if (parameters.length == 4 && parameters[1] == int.class &&
                    parameters[2] == int.class && parameters[3] == boolean.class) {
                Object format = invokeNoArgs(template, "format", "getFormat");
                if (format == null) format = field(template, new String[] { "format" });
                if (format == null || !parameters[0].isAssignableFrom(format.getClass())) continue;
                args = new Object[] { format, width, height, Boolean.TRUE };
            } else {
                continue;
            }
            constructor.setAccessible(true);
            try { return constructor.newInstance(args); } catch (Throwable ignored) { }
        }
        throw new NoSuchMethodException("NativeImage constructor");
    }

    /**
     * The setter is looked up again on every call, by the listed names and the (int, int, int)
     * argument shape.
     */
    private static void setNativePixel(Object image, int x, int y, int color) throws Exception {
        Method setter = compatibleMethod(image.getClass(),
                new String[] {
                        "setPixel", "setPixelRGBA", "setPixelABGR",
                        "method_4305", "m_84988_"
                },
                new Object[] { x, y, color });
        if (setter == null) throw new NoSuchMethodException("NativeImage pixel write");
        setter.setAccessible(true);
        setter.invoke(image, x, y, color);
    }

    /**
     * Compares the four corners. The first corner that matches another is the background, for
     * example top-left when it matches top-right; bottom-left is returned when none match. For a
     * 1x1 image all four indices are 0.
     */
    private static int cornerBackground(int[] pixels, int width, int height) {
        int tl = pixels[0], tr = pixels[Math.max(0, width - 1)],
                bl = pixels[Math.max(0, (height - 1) * width)],
                br = pixels[Math.max(0, width * height - 1)];

        // Take the first corner colour that matches another corner.
        if (similarPixel(tl, tr) || similarPixel(tl, bl) || similarPixel(tl, br)) return tl;
        if (similarPixel(tr, bl) || similarPixel(tr, br)) return tr;
        return bl;
    }

    /**
     * Alpha is taken from the top byte. When the background is nearly transparent (alpha 8 or
     * less), a pixel counts if its alpha exceeds 8 or its RGB differs; otherwise any difference in
     * alpha or colour counts.
     */
    private static boolean isForegroundPixel(int rgba, int background) {
        int alpha = (rgba >>> 24) & 0xff;
        int backgroundAlpha = (background >>> 24) & 0xff;

        // On a transparent background, visible alpha or a different colour counts as foreground.
        if (backgroundAlpha <= 8)
            return alpha > 8 || !similarRgb(rgba, background);

        return !similarPixel(rgba, background);
    }

    /**
     * Similar when the summed absolute channel differences are 18 or less; for example, (10,10,10)
     * against (16,16,16) sums to exactly 18 and still matches.
     */
    private static boolean similarRgb(int a, int b) {
        int red = Math.abs(((a >>> 16) & 255) - ((b >>> 16) & 255));
        int green = Math.abs(((a >>> 8) & 255) - ((b >>> 8) & 255));
        int blue = Math.abs((a & 255) - (b & 255));
        return red + green + blue <= 18;
    }

    /**
     * Like similarRgb, but the alpha channels must also lie within 8 of each other.
     */
    private static boolean similarPixel(int a, int b) {
        int aa = Math.abs(((a >>> 24) & 255) - ((b >>> 24) & 255));
        int ar = Math.abs(((a >>> 16) & 255) - ((b >>> 16) & 255));
        int ag = Math.abs(((a >>> 8) & 255) - ((b >>> 8) & 255));
        int ab = Math.abs((a & 255) - (b & 255));
        return aa <= 8 && ar + ag + ab <= 18;
    }

    /**
     * Flood-fills from every border pixel that matches the background, spreading in four
     * directions, and sets each reached pixel to 0, fully transparent. Background-coloured areas
     * not connected to the border keep their colour. The loop removes from the front, so the fill
     * runs breadth-first.
     */
    private static void eraseConnectedBackground(int[] pixels, int width, int height, int background) {
        boolean[] visited = new boolean[pixels.length];
        ArrayDeque<Integer> stack = new ArrayDeque<Integer>();
        for (int x = 0; x < width; x++) {
            enqueueBackground(pixels, visited, stack, x, 0, width, height, background);
            enqueueBackground(pixels, visited, stack, x, height - 1, width, height, background);
        }
        // Corner pixels were covered by the row passes, so the column passes skip the first and
        // last rows.
        for (int y = 1; y + 1 < height; y++) {
            enqueueBackground(pixels, visited, stack, 0, y, width, height, background);
            enqueueBackground(pixels, visited, stack, width - 1, y, width, height, background);
        }
        while (!stack.isEmpty()) {
            int index = stack.removeFirst();
            int x = index % width;
            int y = index / width;
            pixels[index] = 0;
            enqueueBackground(pixels, visited, stack, x - 1, y, width, height, background);
            enqueueBackground(pixels, visited, stack, x + 1, y, width, height, background);
            enqueueBackground(pixels, visited, stack, x, y - 1, width, height, background);
            enqueueBackground(pixels, visited, stack, x, y + 1, width, height, background);
        }
    }

    private static void enqueueBackground(int[] pixels, boolean[] visited,
            ArrayDeque<Integer> stack, int x, int y, int width, int height, int background) {
        if (x < 0 || y < 0 || x >= width || y >= height) return;
        int index = y * width + x;
        // Pixels are marked visited when queued, so each index is queued once even when several
        // neighbours reach it.
        if (visited[index] || !similarPixel(pixels[index], background)) return;
        visited[index] = true;
        stack.addLast(index);
    }

    private static void writeNativeImage(Object image, Path file) throws Exception {
        // getMethods lists public methods, inherited ones included. The first void one-argument
        // method with a known write name is used, and it is given a File or a Path depending on
        // its parameter type.
        for (Method method: image.getClass().getMethods()) {
            if (method.getParameterCount() != 1 || method.getReturnType() != void.class) continue;
            Class<?> parameter = method.getParameterTypes()[0];
            String name = method.getName();
            if ("writeTo".equals(name) || "writeToFile".equals(name) ||
                    "method_4314".equals(name) || "method_4325".equals(name) ||
                    "m_85066_".equals(name) || "m_85056_".equals(name)) {
                method.setAccessible(true);
                method.invoke(image, parameter == File.class ? file.toFile() : file);
                return;
            }
        }
        throw new NoSuchMethodException("NativeImage.writeTo");
    }

    /**
     * Stores a PNG produced elsewhere under the key for the stack's own item id and notifies the
     * mailbox; a null stack or bytes that fail isPng are ignored.
     */
    static void putCaptured(Object stack, byte[] png) {
        if (stack == null || !isPng(png)) return;
        String key = stackKey(stack, capturedItemId(stack));
        PNG.put(key, png);
        DroidBridgeLiveIconMailbox.onCaptured(key, png);
    }

    /**
     * Uses the same key derivation as putCaptured, so it finds exactly the entries stored there.
     */
    static boolean hasCaptured(Object stack) {
        return stack != null && PNG.containsKey(stackKey(stack, capturedItemId(stack)));
    }

    /**
     * Calls readItemStackId on a new DroidBridgeDualScreenMod instance. Any failure gives
     * "minecraft:air", and a null result becomes "minecraft:null" through String.valueOf.
     */
    private static String capturedItemId(Object stack) {
        try {
            Method method = DroidBridgeDualScreenMod.class.getDeclaredMethod("readItemStackId", Object.class);
            method.setAccessible(true);
            return normalizeId(String.valueOf(method.invoke(new DroidBridgeDualScreenMod(), stack)));
        } catch (Throwable ignored) {
            return normalizeId("");
        }
    }

    /**
     * Hashes the canonical id, the stack's string form and the results of its component, damage
     * and glint getters, then returns the canonical id plus "#db-" and the first 24 hex characters
     * of the digest, passed through augmentStackKey. Each getter adds a separator even when it
     * yields nothing, so the positions of the values stay fixed.
     */
    public static String stackKey(Object stack, String id) {
        String canonical = DroidBridgeRenderCompat.canonicalBaseId(id);
        StringBuilder builder = new StringBuilder("native-gui-atlas-v4-compact-fullframe").append('|')
                .append(canonical).append('|');
        appendValue(builder, stack);
        appendCall(builder, stack, "getComponentsPatch", "getComponents", "getNbt",
                "getTag", "method_57353", "method_57824", "method_7969", "m_41783_");
        appendCall(builder, stack, "getDamage", "getDamageValue", "method_7919", "m_41773_");
        appendCall(builder, stack, "hasGlint", "hasFoil", "method_7958", "m_41790_");
        return Legacy1216Compatibility.augmentStackKey(stack,
                canonical + "#db-" + digest(builder.toString()).substring(0, 24));
    }

    private static void appendCall(StringBuilder builder, Object target, String... names) {
        try {
            // The separator is appended before the call, so a missing or failing getter still adds
            // its field boundary.
            builder.append('|');
            appendValue(builder, invokeNoArgs(target, names));
        } catch (Throwable ignored) { }
    }

    private static void appendValue(StringBuilder builder, Object value) {
        if (value != null) builder.append(String.valueOf(value));
    }

    /**
     * Returns lowercase hex of the SHA-256 over the UTF-8 bytes, 64 characters; if that fails it
     * falls back to the hex of hashCode followed by the hex of the length.
     */
    private static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(
                    value.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b: bytes) builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return builder.toString();
        } catch (Throwable ignored) {
            return Integer.toHexString(value.hashCode()) + Integer.toHexString(value.length());
        }
    }

    private static String safeHash(String value) {
        return digest(value).substring(0, 32);
    }

    /**
     * Null or blank ids become "minecraft:air", and ids without a namespace get "minecraft:"; for
     * example, " Stone " becomes "minecraft:stone", while "mod:x" is kept as it is.
     */
    private static String normalizeId(String id) {
        String value = id == null ? "minecraft:air" : id.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) value = "minecraft:air";
        return value.indexOf(':') >= 0 ? value : "minecraft:" + value;
    }

    /**
     * Caches the IconInfo constructor on first use and turns a null path into ""; any failure
     * becomes an IllegalStateException, so callers never receive null.
     */
    private static Object newIconInfo(String path, String source) {
        try {
            Constructor<?> constructor = iconInfoConstructor;
            if (constructor == null) {
                constructor = Class.forName(
                        "ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenMod$IconInfo")
                        .getDeclaredConstructor(String.class, String.class);
                constructor.setAccessible(true);
                iconInfoConstructor = constructor;
            }
            return constructor.newInstance(path == null ? "" : path, source);
        } catch (Throwable e) {
            throw new IllegalStateException("Unable to create icon state", e);
        }
    }

    /**
     * Looks only at methods declared on the given class, not its superclasses; names found but
     * non-static are skipped, and null means nothing matched.
     */
    private static Object invokeStaticNoArgs(Class<?> type, String... names) throws Exception {
        for (String name: names) {
            try {
                Method method = type.getDeclaredMethod(name);
                if (!Modifier.isStatic(method.getModifiers())) continue;
                method.setAccessible(true);
                return method.invoke(null);
            } catch (NoSuchMethodException ignored) { }
        }
        return null;
    }

    /**
     * The method is chosen by the argument runtime types through compatibleMethod, and it must be
     * static.
     */
    private static Object invokeStaticRequired(Class<?> type, String[] names,
            Object... arguments) throws Exception {
        Method method = compatibleMethod(type, names, arguments);
        if (method == null || !Modifier.isStatic(method.getModifiers()))
            throw new NoSuchMethodException(names[0]);
        method.setAccessible(true);
        return method.invoke(null, arguments);
    }

    /**
     * Name order comes before class depth: each name is searched from the runtime class upward
     * before the next name is tried. A null target gives null, and exceptions thrown by the
     * invoked method propagate.
     */
    private static Object invokeNoArgs(Object target, String... names) throws Exception {
        if (target == null) return null;
        for (String name: names) {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method.invoke(target);
                } catch (NoSuchMethodException ignored) {
                    type = type.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * When nothing matches a single Boolean argument, the no-argument overload is tried instead,
     * so the flag can be dropped on versions that lack that overload.
     */
    private static Object invokeRequired(Object target, String[] names,
            Object... arguments) throws Exception {
        Object[] actual = arguments;
        Method method = compatibleMethod(target.getClass(), names, actual);
        if (method == null && actual != null && actual.length == 1 &&
                actual[0] instanceof Boolean) {
            // Retry without the single boolean argument.
            actual = new Object[0];
            method = compatibleMethod(target.getClass(), names, actual);
        }
        if (method == null)
            throw new NoSuchMethodException(names[0] + " on " + target.getClass().getName());
        method.setAccessible(true);
        return method.invoke(target, actual);
    }

    /**
     * Same lookup and Boolean retry as invokeRequired, but returns null when no method matches
     * instead of throwing.
     */
    private static Object invokeOptional(Object target, String[] names,
            Object... arguments) throws Exception {
        Object[] actual = arguments;
        Method method = compatibleMethod(target.getClass(), names, actual);
        if (method == null && actual != null && actual.length == 1 &&
                actual[0] instanceof Boolean) {
            actual = new Object[0];
            method = compatibleMethod(target.getClass(), names, actual);
        }
        if (method == null) return null;
        method.setAccessible(true);
        return method.invoke(target, actual);
    }

    /**
     * Walks from the given class upward and returns the first declared method whose name is in the
     * list, whose arity matches and whose parameters accept the arguments after boxing. A null
     * argument fits only a reference parameter.
     */
    private static Method compatibleMethod(Class<?> start, String[] names, Object[] arguments) {
        for (Class<?> type = start; type != null; type = type.getSuperclass()) {
            for (Method method: type.getDeclaredMethods()) {
                boolean nameMatches = false;
                for (String wanted: names) nameMatches |= wanted.equals(method.getName());
                if (!nameMatches || method.getParameterCount() != arguments.length) continue;
                Class<?>[] types = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < types.length; i++) {
                    if (arguments[i] == null) {
                        if (types[i].isPrimitive()) compatible = false;
                    } else if (!wrap(types[i]).isAssignableFrom(arguments[i].getClass())) {
                        compatible = false;
                    }
                }
                if (compatible) return method;
            }
        }
        return null;
    }

    /**
     * Maps the five primitive types used by callers to their wrappers; any other primitive is
     * returned unchanged.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == float.class) return Float.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        return type;
    }

    /**
     * Tries each name from the runtime class upward before the next name, and returns null when
     * none exists.
     */
    private static Object field(Object target, String[] names) throws Exception {
        for (String name: names) {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * Returns the first field, subclass first, whose type is assignable to the wanted type, or
     * null.
     */
    private static Field fieldByType(Class<?> start, Class<?> wanted) {
        for (Class<?> type = start; type != null; type = type.getSuperclass()) {
            for (Field field: type.getDeclaredFields()) {
                if (wanted.isAssignableFrom(field.getType())) return field;
            }
        }
        return null;
    }

    /**
     * Stops at the first field with that name; if it is not static the answer is null, without
     * looking at superclasses.
     */
    private static Object staticField(Class<?> start, String name) {
        for (Class<?> type = start; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                if (!Modifier.isStatic(field.getModifiers())) return null;
                field.setAccessible(true);
                return field.get(null);
            } catch (Throwable ignored) { }
        }
        return null;
    }

    /**
     * Returns the first class that loads; if none loads, the error names the first candidate.
     */
    private static Class<?> firstClass(String... names) throws ClassNotFoundException {
        for (String name: names) {
            try { return Class.forName(name); }
            catch (ClassNotFoundException ignored) { }
        }
        throw new ClassNotFoundException(names[0]);
    }

    /**
     * Catches Throwable, so a class that fails to link or initialize also counts as absent.
     */
    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matching on the exact class name leaves any GuiItemAtlas open; other AutoCloseable values
     * are closed with errors swallowed, and everything else is ignored.
     */
    private static void closeQuietly(Object value) {
        if (value != null &&
                value.getClass().getName().equals(
                        "net.minecraft.client.gui.render.GuiItemAtlas")) {
            // GuiItemAtlas instances are never closed here.
            return;
        }
        if (value instanceof AutoCloseable) {
            try { ((AutoCloseable) value).close(); }
            catch (Throwable ignored) { }
        }
    }

    /**
     * Needs more than 128 bytes and the first four bytes of the PNG signature (0x89 followed by
     * "PNG"); null or shorter arrays fail.
     */
    private static boolean isPng(byte[] bytes) {
        return bytes != null && bytes.length > 128 && bytes[0] == (byte) 0x89 &&
                bytes[1] == 0x50 && bytes[2] == 0x4e && bytes[3] == 0x47;
    }

    private static void logFirstCapture(String key, Path file, int byteCount) {
        // compareAndSet lets exactly one thread log, the first successful capture of the process.
        if (!FIRST_CAPTURE_LOGGED.compareAndSet(false, true)) return;
        System.out.println("[DroidBridgeDualScreen] native ItemStack PNG capture ready key=" + key +
                " bytes=" + byteCount + " path=" + file.toAbsolutePath());
    }

    private static void logOnce(String key, Throwable failure) {
        // The "logged:" marker is written with putIfAbsent into FAILED_AT, so only the first
        // failure for a key prints, and clearing the key's own failure entry does not reset the
        // marker.
        if (FAILED_AT.putIfAbsent("logged:" + key, 1L) != null) return;
        Throwable root = rootFailure(failure);
        System.out.println("[DroidBridgeDualScreen] exact ItemStack capture unavailable for " +
                key + ": " + root.getClass().getSimpleName() + ": " + root.getMessage() + firstFrame(root));
    }

    /**
     * Follows the cause chain at most 16 steps and stops at a throwable that names itself as its
     * cause.
     */
    private static Throwable rootFailure(Throwable failure) {
        Throwable current = failure;
        for (int i = 0; i < 16 && current.getCause() != null &&
                current.getCause() != current; i++) current = current.getCause();
        return current;
    }

    /**
     * Adds only the top stack frame, or nothing when the throwable has no stack trace.
     */
    private static String firstFrame(Throwable failure) {
        StackTraceElement[] elements = failure.getStackTrace();
        return elements == null || elements.length == 0 ? "" : " at " + elements[0];
    }

    /**
     * A failure younger than 1000 ms counts as recent; an older entry is removed on the spot, so
     * the key reads as not failed from then on.
     */
    private static boolean recentlyFailed(String key) {
        Long failedAt = FAILED_AT.get(key);
        if (failedAt == null) return false;
        if (System.currentTimeMillis() - failedAt < 1_000L) return true;
        FAILED_AT.remove(key);
        return false;
    }

    /**
     * Generic erasure turns the cast into a no-op, so the original throwable is thrown unchanged
     * without a checked declaration; the RuntimeException return type exists only so callers can
     * write "throw rethrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
