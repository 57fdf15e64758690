/*
 * Renders item stacks off-screen through reflection, turns the result into PNG icons and caches
 * them in static maps keyed by a per-stack hash. resolve chooses between a per-stack capture key,
 * for ids matched by requiresNativeCapture, and a per-id icon from
 * DroidBridgeDualScreenMod.resolveIconForItem; resolveRequest later serves the stored bytes.
 * Captures run one after another on the client executor: scheduleNextCapture takes a request from
 * CAPTURE_QUEUE under QUEUE_LOCK, and only finishCapture starts the next one, so a capture that
 * never reaches finishCapture stalls the chain. When GuiGraphicsExtractor exists, the item is
 * drawn into a private GuiItemAtlas and read back asynchronously through a screenshot callback;
 * otherwise captureLegacy draws into a 64x64 framebuffer and reads it back synchronously. Both
 * paths write stack_<hash>.png under the working directory and record its path and bytes.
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

public final class FabricStackIconCapture {
  /**
   * Prefix that resolve puts in front of a stack key to form the icon's content key;
   * resolveRequest strips it again before the PNG lookup.
   */
  private static final String PREFIX = "live_stack:";
  private static final String CAPTURE_FORMAT = "native-gui-atlas-v5-api263";
  /**
   * Finished PNG bytes by stack key, filled by the legacy branch of scheduleNextCapture, by
   * captureForBridge and by the screenshot callback, and read by resolveRequest.
   */
  private static final Map<String, byte[]> PNG = new ConcurrentHashMap<>();
  /**
   * Absolute path of the written PNG by stack key; resolve passes it into the icon info, and while
   * no capture has landed the lookup yields null, which newIconInfo turns into an empty path.
   */
  private static final Map<String, String> PATHS = new ConcurrentHashMap<>();
  /**
   * Stack keys with a capture in flight; finishCapture removes the key before starting the next
   * request.
   */
  private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();
  /**
   * Failure timestamps in milliseconds by stack key, plus "logged:" + key marker entries that
   * logOnce uses to print one message per key; recentlyFailed treats a timestamp younger than 1000
   * ms as still failing.
   */
  private static final Map<String, Long> FAILED_AT = new ConcurrentHashMap<>();
  /**
   * Guards CAPTURE_QUEUE and captureActive together; the queue is a plain ArrayDeque, so every
   * access to it needs this lock.
   */
  private static final Object QUEUE_LOCK = new Object();
  private static final ArrayDeque<CaptureRequest> CAPTURE_QUEUE = new ArrayDeque<>();
  /**
   * Cleared under QUEUE_LOCK when scheduleNextCapture finds the queue empty, marking that no
   * capture chain is running.
   */
  private static boolean captureActive;
  /**
   * Reflective handles cached after their first lookup; volatile so another thread sees a fully
   * set reference.
   */
  private static volatile Constructor<?> iconInfoConstructor;
  private static volatile Method stableIconResolver;
  /**
   * Per normalized id cache of non-stack icons; putIfAbsent in resolve makes concurrent callers
   * for the same id share one instance.
   */
  private static final Map<String, Object> STABLE_ICONS = new ConcurrentHashMap<>();
  /**
   * Set to TRUE on the client thread only while captureExtractedGui runs the item draw and atlas
   * work, so isCapturePass lets code reached from that work tell a capture render from a normal
   * one.
   */
  private static final ThreadLocal<Boolean> CAPTURE_PASS = new ThreadLocal<>();
  private static final AtomicBoolean FIRST_QUEUE_LOGGED = new AtomicBoolean(false);
  /**
   * One-shot flag for logFirstCapture, so only the first successful capture in the process is
   * printed.
   */
  private static final AtomicBoolean FIRST_CAPTURE_LOGGED = new AtomicBoolean(false);

  /**
   * Item draw coordinate in GUI units for the extracted path, reused as an offset argument when
   * the atlas slot is copied into the readback target.
   */
  private static final int ITEM_GUI_COORD = 4;
  /**
   * Per-item slot size handed to GuiItemAtlas.computeTextureSizeFor and to the atlas constructor.
   */
  private static final int OUTPUT_ICON_SIZE = 48;
  /**
   * Records which legacy GUI setup steps succeeded, so endLegacyGuiProjection pops the model-view
   * stack and restores the projection only when those steps actually happened.
   */
  private static final class LegacyGuiState { Object modelViewStack; boolean projectionBackedUp; boolean modelViewPushed; }
  /**
   * Unit of queued work: the client, which is also the Executor the capture runs on, the stack to
   * draw and its precomputed stack key.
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
   * Returns an IconInfo object for an item id. Ids that need a live render get a per-stack key;
   * the icon carries the stored PNG path, or an empty path before any capture, and "live_stack:" +
   * key as content key. Example: id "Red_Bed" normalizes to "minecraft:red_bed", which matches the
   * "_bed" rule, giving content key "live_stack:minecraft:red_bed#db-" plus 24 hex digits. Other
   * ids are resolved once per id and cached.
   */
  public static Object resolve(Object stack, String id) {
    String safeId = normalizeId(id);
    if (requiresNativeCapture(safeId)) {
      final String key = stackKey(stack, safeId);
      // Only keys with neither bytes nor a path reach queueCapture, so a completed capture is not
      // started again.
      if (!PNG.containsKey(key) && !PATHS.containsKey(key)) {
        queueCapture(stack, key);
      }
      return newIconInfo(PATHS.get(key), PREFIX + key);
    }
    Object stable = STABLE_ICONS.get(safeId);
    if (stable != null) return stable;
    Object resolved = resolveStableIcon(safeId);
    // Two threads may both resolve the same id; whichever value was stored first is returned to
    // both.
    Object raced = STABLE_ICONS.putIfAbsent(safeId, resolved);
    return raced != null ? raced : resolved;
  }

  /**
   * Looks up DroidBridgeDualScreenMod.resolveIconForItem(String) reflectively once, caches the
   * Method and calls it statically; a null result or any throwable yields an IconInfo with an
   * empty path and content key "asset".
   */
  private static Object resolveStableIcon(String id) {
    try {
      Method resolver = stableIconResolver;
      if (resolver == null) {
        // Double-checked locking: re-reading the volatile field inside the lock stops two threads
        // from both running the reflective lookup.
        synchronized (FabricStackIconCapture.class) {
          resolver = stableIconResolver;
          if (resolver == null) {
            resolver = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenMod")
                .getDeclaredMethod("resolveIconForItem", String.class);
            resolver.setAccessible(true);
            stableIconResolver = resolver;
          }
        }
      }
      Object resolved = resolver.invoke(null, id);
      if (resolved != null) return resolved;
    } catch (Throwable ignored) {
      // Fall back to a plain asset icon.
    }
    return newIconInfo("", "asset");
  }

  /**
   * Maps a request string back to cached PNG bytes, returning null when the request is null or
   * nothing is stored. Lowercasing fits how keys are built, since stackKey uses the normalized
   * lowercase id and lowercase hex. Example: " LIVE_STACK:minecraft:red_bed#db-abc " becomes
   * "minecraft:red_bed#db-abc" before the lookup.
   */
  public static byte[] resolveRequest(String request) {
    if (request == null) return null;
    String key = request.trim().toLowerCase(Locale.ROOT);
    if (key.startsWith(PREFIX)) key = key.substring(PREFIX.length());
    return PNG.get(key);
  }

  /**
   * True when the request contains the "#db-" separator that stackKey puts between the id and the
   * hash, compared case-insensitively.
   */
  public static boolean isStackRequest(String request) {
    return request != null && request.toLowerCase(Locale.ROOT).contains("#db-");
  }

  public static String pathForStack(Object stack) {
    return "";
  }

  /**
   * Reads the thread-local flag set by captureExtractedGui; any other thread, and the same thread
   * once the finally there has run, sees false.
   */
  public static boolean isCapturePass() { return Boolean.TRUE.equals(CAPTURE_PASS.get()); }

  public static boolean nativeCaptureEnabled() { return true; }

  /**
   * Decides by the id's path part, after normalizeId and dropping everything up to the first
   * colon, whether an item needs a per-stack render. Example: "minecraft:oak_shelf" gives
   * "oak_shelf", which ends in "_shelf" and returns true; "stone" matches no rule, so the answer
   * rests on DroidBridge26CompactItems.needsGuiAtlas alone.
   */
  public static boolean requiresNativeCapture(String id) {
    String path = normalizeId(id);
    int separator = path.indexOf(':');
    if (separator >= 0) path = path.substring(separator + 1);
    // The non-short-circuit | means needsGuiAtlas is evaluated for every id, even when a suffix
    // rule already matched, and it receives the id as passed in rather than the stripped path.
    return (path.endsWith("_banner") || path.equals("ominous_banner") ||
        path.endsWith("_bed") || path.endsWith("_head") || path.endsWith("_skull") ||
        path.endsWith("_chest") || path.equals("chest") ||
        path.endsWith("_shulker_box") || path.equals("flower_pot") ||
        path.equals("decorated_pot") || path.equals("stonecutter") ||
        path.equals("lectern") || path.equals("scaffolding") || path.equals("conduit") ||
        path.equals("enchanting_table") || path.equals("end_portal_frame") ||
        path.indexOf("golem") >= 0 || path.endsWith("_statue") || path.endsWith("_shelf")) |
        DroidBridge26CompactItems.needsGuiAtlas(id);
  }

  private static void queueCapture(Object stack, String key) {
  }

  /**
   * Takes the next queued request under QUEUE_LOCK and runs it on the client's Executor; polling
   * and clearing captureActive under the same lock keeps the empty check and the flag change
   * together.
   */
  private static void scheduleNextCapture() {
    final CaptureRequest request;
    synchronized (QUEUE_LOCK) {
      request = CAPTURE_QUEUE.pollFirst();
      if (request == null) { captureActive = false; return; }
    }
    // The client object is cast to Executor, so the render runs wherever that object dispatches;
    // if execute itself throws, the catch records the failure and calls finishCapture at once so
    // the chain still advances.
    try {
      ((Executor) request.client).execute(new Runnable() {
        @Override public void run() {
          // Becomes true only when captureExtractedGui returned normally, meaning its scheduled
          // readback now owns the finishCapture call; finishing here as well would start the next
          // capture while that readback is still pending.
          boolean handedOff = false;
          try {
            // The presence of GuiGraphicsExtractor selects the asynchronous atlas path; without it
            // the synchronous legacy framebuffer path runs.
            if (hasClass("net.minecraft.client.gui.GuiGraphicsExtractor")) {
              captureExtractedGui(request.client, request.stack, request.key);
              handedOff = true;
            } else {
            // The legacy result is stored only when it passes isPng; anything else stamps
            // FAILED_AT with the current time.
            byte[] png = captureLegacy(request.client, request.stack, request.key);
            if (isPng(png)) {
              PNG.put(request.key, png);
              FAILED_AT.remove(request.key);
            } else FAILED_AT.put(request.key, System.currentTimeMillis());
            }
          } catch (Throwable t) {
            // Any throwable from either path is recorded and logged at most once per key; the
            // finally still advances the chain because handedOff stays false.
            FAILED_AT.put(request.key, System.currentTimeMillis());
            logOnce(request.key, t);
          } finally {
            if (!handedOff) finishCapture(request.key);
          }
        }
      });
    } catch (Throwable t) {
      FAILED_AT.put(request.key, System.currentTimeMillis());
      logOnce(request.key, t);
      finishCapture(request.key);
    }
  }

  /**
   * Ends one capture: drops the key from PENDING and starts the next queued request by recursing
   * into scheduleNextCapture, which stops when the queue is empty.
   */
  private static void finishCapture(String key) {
    PENDING.remove(key);
    scheduleNextCapture();
  }

  /**
   * Synchronous capture on the calling thread through the legacy path, keyed with the fallback id
   * "minecraft:item". Returns cached bytes when they pass isPng; otherwise renders, caches and
   * returns the new bytes. Exceptions from captureLegacy reach the caller instead of going through
   * FAILED_AT.
   */
  public static byte[] captureForBridge(Object client, Object stack) throws Exception {
    String key = stackKey(stack, "minecraft:item");
    byte[] cached = PNG.get(key);
    if (isPng(cached)) return cached;
    byte[] png = captureLegacy(client, stack, key);
    if (isPng(png)) PNG.put(key, png);
    return png;
  }

  /**
   * Renders one stack into a 64x64 off-screen framebuffer and returns the PNG bytes read back from
   * disk. Order: find the main framebuffer, create and clear the target, bind it, install a GUI
   * projection, draw the item, flush, take a screenshot, validate, write and reread the file. The
   * finally undoes the projection, rebinds the main framebuffer only if the target was bound, and
   * deletes the target.
   */
  private static byte[] captureLegacy(Object client, Object stack, String key) throws Exception {
    // The main framebuffer is fetched first, by method names and then by field names, because the
    // finally needs it to rebind after drawing into the capture target.
    Object framebuffer = invokeNoArgs(client, "getFramebuffer", "getMainRenderTarget", "method_1522", "m_91385_");
    if (framebuffer == null) {
      framebuffer = field(client, new String[]{"framebuffer", "mainRenderTarget", "field_1689", "f_91042_"});
    }
    if (framebuffer == null) throw new IllegalStateException("main framebuffer unavailable");
    // Legacy capture size; beginLegacyGuiProjection uses these values directly as GUI units
    // because both are at most 128.
    final int[] dimensions = new int[]{64, 64};
    Object target = newFramebuffer(dimensions[0], dimensions[1]);
    boolean mainWriteBound = false;
    LegacyGuiState guiState = null;
    try {
      invokeOptional(target, new String[]{"setClearColor", "method_1236", "m_83931_"}, 0f, 0f, 0f, 0f);
      // Binding is required and throws when no method matches; the flag is set only after it
      // succeeded, so the finally does not rebind the main target when the capture target was
      // never bound.
      invokeRequired(target, new String[]{"beginWrite", "bindWrite", "method_1235", "m_83947_"}, true);
      mainWriteBound = true;
      invokeOptional(target, new String[]{"clear", "method_1230", "m_83954_"}, false);
      // Projection changes start only after binding; if this call throws, beginLegacyGuiProjection
      // has already undone its partial changes and guiState stays null.
      guiState = beginLegacyGuiProjection(client, dimensions[0], dimensions[1]);

      Object drawContext = newDrawContext(client);
      Method itemMethod = findItemMethod(drawContext.getClass(), stack.getClass());
      if (itemMethod == null) throw new NoSuchMethodException("DrawContext.renderItem");
      itemMethod.setAccessible(true);
      // itemArguments fills the call with the stack, two coordinates of 8 and neutral defaults,
      // placing the item at (8, 8) in the 64-unit projection.
      itemMethod.invoke(drawContext, itemArguments(itemMethod.getParameterTypes(), stack));
      // Both flushes push buffered geometry into the bound target before the screenshot reads it;
      // either may be absent, and flushClientGuiRenderer swallows its own errors.
      invokeOptional(drawContext, new String[]{"draw", "flush", "method_51452", "m_280262_"});
      flushClientGuiRenderer(client);

      Object image = screenshot(target);
      if (image == null) throw new IllegalStateException("framebuffer readback unavailable");
      Object renderedImage = null;
      // Files go to droidbridge_dual_screen_icons under the user.dir system property, or "." when
      // it is unset; the name uses 32 hex digits of the key's SHA-256.
      Path dir = Path.of(System.getProperty("user.dir", "."), "droidbridge_dual_screen_icons");
      Files.createDirectories(dir);
      Path png = dir.resolve("stack_" + safeHash(key) + ".png");
      // extractRenderedIcon returns the image it was given after validating it, so renderedImage
      // and image refer to the same object; both are handed to closeQuietly even when validation
      // or writing throws.
      try {
        renderedImage = extractRenderedIcon(image);
        writeNativeImage(renderedImage, png);
      } finally {
        closeQuietly(renderedImage);
        closeQuietly(image);
      }
      // Reading the written file back gives the bytes to cache; the path is recorded only after
      // they pass isPng.
      byte[] bytes = Files.readAllBytes(png);
      if (!isPng(bytes)) throw new IllegalStateException("invalid PNG readback");
      PATHS.put(key, png.toAbsolutePath().toString());
      logFirstCapture(key, png, bytes.length);
      return bytes;
    } finally {
      endLegacyGuiProjection(guiState);
      if (mainWriteBound) {
        try { invokeRequired(framebuffer, new String[]{"beginWrite", "bindWrite", "method_1235", "m_83947_"}, true); } catch (Throwable ignored) {}
      }
      try { invokeOptional(target, new String[]{"delete", "destroyBuffers", "method_1238", "m_83930_"}); } catch (Throwable ignored) {}
    }
  }

  /**
   * Asynchronous capture for clients with GuiGraphicsExtractor. It records the stack into a fresh
   * GuiRenderState through the extractor's item method, takes the first recorded item, prepares a
   * private GuiItemAtlas slot for it, renders the GUI state, then schedules the readback. On
   * normal return the readback owns the atlas and the finishCapture call; when this method throws,
   * scheduleNextCapture finishes the capture.
   */
  private static void captureExtractedGui(Object client, Object stack, String key) throws Exception {
    Object gameRenderer = invokeNoArgs(client, "getGameRenderer", "gameRenderer");
    if (gameRenderer == null) gameRenderer = field(client, new String[]{"gameRenderer", "field_1773", "f_91060_"});
    if (gameRenderer == null) throw new IllegalStateException("GameRenderer unavailable");
    // The FeatureRenderDispatcher has to be reachable before any state is built; a missing one
    // fails here rather than inside the atlas setup.
    Object featureDispatcher = invokeNoArgs(gameRenderer, "featureRenderDispatcher");
    if (featureDispatcher == null) featureDispatcher = field(gameRenderer, new String[]{"featureRenderDispatcher"});
    if (featureDispatcher == null) throw new IllegalStateException("FeatureRenderDispatcher unavailable");

    Class<?> guiRenderStateClass = firstClass("net.minecraft.client.renderer.state.gui.GuiRenderState");
    Object renderState = guiRenderStateClass.getDeclaredConstructor().newInstance();
    setTransparentClearColor(renderState);
    Class<?> extractorClass = firstClass("net.minecraft.client.gui.GuiGraphicsExtractor");
    Constructor<?> ctor = extractorClass.getDeclaredConstructor(client.getClass(), guiRenderStateClass, int.class, int.class);
    ctor.setAccessible(true);
    // The extractor is created with zero width and height; only the recorded render state is used
    // afterwards.
    Object extractor = ctor.newInstance(client, renderState, 0, 0);
    Method itemMethod = findItemMethod(extractorClass, stack.getClass());
    if (itemMethod == null) throw new NoSuchMethodException("GuiGraphicsExtractor.item");
    itemMethod.setAccessible(true);
    Object atlas = null; boolean ownsPendingResources = false;
    try {
      // CAPTURE_PASS is removed in the finally, so the flag does not outlive this capture on the
      // client thread.
      CAPTURE_PASS.set(Boolean.TRUE);
      // Draws at (4, 4), the same ITEM_GUI_COORD later passed to the atlas copy.
      itemMethod.invoke(extractor, itemArguments(itemMethod.getParameterTypes(), stack, ITEM_GUI_COORD));
      Object trackedItem = firstRenderItem(renderState);
      if (trackedItem == null) throw new IllegalStateException("GuiGraphicsExtractor produced no item state");
      atlas = newGuiItemAtlas(gameRenderer);
      prepareItemAtlasSlot(atlas, trackedItem);
      // Renders the captured GuiRenderState through LiveHotbarBridgePatch, after the atlas slot is
      // prepared and before the readback that copies from that slot is scheduled.
      LiveHotbarBridgePatch.renderGuiState(client, renderState);
      schedulePreparedAtlasReadback(client, atlas, trackedItem, key);
      // Set only after the readback is scheduled; from then on the scheduled task is responsible
      // for the atlas and for finishing the capture.
      ownsPendingResources = true;
    } finally {
      CAPTURE_PASS.remove();
      if (!ownsPendingResources) closeQuietly(atlas); // the caller finishes the capture
    }
  }

  /**
   * Builds a throwaway GuiRenderState holding only the tracked item to obtain its model identity
   * set, asks the atlas to prepare for that set, then updates the slot for the item's ItemStack
   * render state. A false from tryPrepareFor or a null slot throws, which scheduleNextCapture
   * records as a failed capture.
   */
  private static void prepareItemAtlasSlot(Object atlas, Object trackedItem) throws Exception {
    Object stack = invokeNoArgs(trackedItem, "itemStackRenderState");
    if (stack == null) stack = field(trackedItem, new String[]{"itemStackRenderState"});
    if (stack == null) throw new IllegalStateException("tracking ItemStack render state unavailable");
    Class<?> guiRenderStateClass = firstClass("net.minecraft.client.renderer.state.gui.GuiRenderState");
    Constructor<?> ctor = guiRenderStateClass.getDeclaredConstructor();
    ctor.setAccessible(true);
    Object temporaryRenderState = ctor.newInstance();
    invokeRequired(temporaryRenderState, new String[]{"addItem"}, trackedItem);
    Object identities = invokeRequired(temporaryRenderState, new String[]{"getItemModelIdentities"});
    if (identities == null) throw new IllegalStateException("GuiRenderState item model identities unavailable");
    Object prepared = invokeRequired(atlas, new String[]{"tryPrepareFor"}, identities);
    if (prepared instanceof Boolean && !((Boolean) prepared)) throw new IllegalStateException("isolated GuiItemAtlas.tryPrepareFor(identitySet) returned false");
    Object slot = invokeRequired(atlas, new String[]{"getOrUpdate"}, stack);
    if (slot == null) throw new IllegalStateException("isolated prepared GUI item slot unavailable");
    System.out.println("[DroidBridgeDualScreen] live hotbar 1.1.48 isolated atlas prepared with GuiRenderState model identities and updated real ItemStack slot");
  }

  /**
   * Waits 80 ms on CompletableFuture's delayed executor, then returns to the client Executor to
   * copy the prepared slot into a 56x56 target and start the callback screenshot. Until the
   * screenshot has started, any failure destroys the target, passes the atlas to closeQuietly and
   * calls finishCapture; once started, the screenshot callback takes over those duties.
   */
  private static void schedulePreparedAtlasReadback(
      final Object client,
      final Object atlas,
      final Object trackedItem,
      final String key
  ) {
    CompletableFuture.delayedExecutor(80L, TimeUnit.MILLISECONDS).execute(new Runnable() {
      @Override public void run() {
        // The outer catch covers the client Executor refusing the task; the inner task never ran,
        // so no target exists yet and only the atlas and the chain need handling.
        try {
          ((Executor) client).execute(new Runnable() {
            @Override public void run() {
              boolean started = false; Object resultTarget = null;
              try {
                // 56 pixels leave room for a 48-pixel slot placed at offset 4, ending at 52 with 4
                // pixels to spare.
                resultTarget = newMainTarget(56, 56);
                copyPreparedItemAtlasSlot(atlas, trackedItem, resultTarget);
                startExtractedScreenshot(resultTarget, atlas, true, key);
                started = true;
              } catch (Throwable t) {
                FAILED_AT.put(key, System.currentTimeMillis()); logOnce(key, t);
              } finally {
                if (!started) { closeQuietly(atlas); destroyTarget(resultTarget); finishCapture(key); }
              }
            }
          });
        } catch (Throwable t) {
          FAILED_AT.put(key, System.currentTimeMillis()); logOnce(key, t);
          closeQuietly(atlas); finishCapture(key);
        }
      }
    });
  }

  /**
   * Obtains the client singleton by trying three class names and three static no-arg accessor
   * names; a null result throws.
   */
  private static Object minecraftClient() throws Exception {
    Object client = invokeStaticNoArgs(firstClass(
      "net.minecraft.client.MinecraftClient",
      "net.minecraft.client.Minecraft",
      "net.minecraft.class_310"
    ),
      "getInstance", "method_1551", "m_91087_");
    if (client == null) throw new IllegalStateException("Minecraft client unavailable");
    return client;
  }

  /**
   * Creates an off-screen framebuffer by trying each declared constructor of the first available
   * framebuffer class. Only int, boolean and String parameters can be filled: the first int gets
   * width, later ints height, a boolean is true only as the second-to-last parameter, and a String
   * gets a fixed label. At least two ints are required. Example: (int, int, boolean, boolean)
   * receives (64, 64, true, false). Constructors that throw are skipped.
   */
  private static Object newFramebuffer(int width, int height) throws Exception {
    for (Constructor<?> ctor : firstClass(
        "net.minecraft.client.gl.SimpleFramebuffer",
        "com.mojang.blaze3d.pipeline.TextureTarget",
        "net.minecraft.class_6367"
    ).getDeclaredConstructors()) {
      Class<?>[] types = ctor.getParameterTypes();
      Object[] args = new Object[types.length];
      int ints = 0; boolean compatible = true;
      for (int i = 0; i < types.length; i++) {
        if (types[i] == int.class) args[i] = ints++ == 0 ? width : height;
        else if (types[i] == boolean.class) args[i] = i == types.length - 2;
        else if (types[i] == String.class) args[i] = "droidbridge_item_capture";
        else { compatible = false; break; }
      }
      if (compatible && ints >= 2) {
        ctor.setAccessible(true);
        try { return ctor.newInstance(args); } catch (Throwable ignored) {}
      }
    }
    throw new NoSuchMethodException("off-screen framebuffer constructor");
  }

  /**
   * Installs an orthographic GUI projection for the capture target and resets the model-view
   * stack. Targets up to 128 in both axes use their pixel size as GUI units; larger ones use the
   * window's GUI-scaled size and, if that is not positive, the target size divided by the GUI
   * scale, rounded up. Example: a 300x200 target with unreadable window sizes and scale 2.0 gives
   * 150x100 units.
   */
  private static LegacyGuiState beginLegacyGuiProjection(Object client, int targetWidth, int targetHeight) throws Exception {
    Class<?> renderSystem = firstClass("com.mojang.blaze3d.systems.RenderSystem");
    LegacyGuiState state = new LegacyGuiState();
    try {
      invokeStaticRequired(renderSystem, new String[]{"backupProjectionMatrix"});
      state.projectionBackedUp = true;
      Object window = invokeNoArgs(client, "getWindow", "method_22683", "m_91268_");
      int logicalWidth, logicalHeight;
      if (targetWidth <= 128 && targetHeight <= 128) {
        logicalWidth = targetWidth;
        logicalHeight = targetHeight;
      } else {
        logicalWidth = intValue(window, new String[]{"guiScaledWidth", "scaledWidth"},
          new String[]{"getGuiScaledWidth", "getScaledWidth", "method_4486", "m_85445_"});
        logicalHeight = intValue(window, new String[]{"guiScaledHeight", "scaledHeight"},
          new String[]{"getGuiScaledHeight", "getScaledHeight", "method_4502", "m_85446_"});
      }
      if (logicalWidth <= 0 || logicalHeight <= 0) {
        double guiScale = guiScale(window);
        logicalWidth = (int) Math.ceil(targetWidth / guiScale);
        logicalHeight = (int) Math.ceil(targetHeight / guiScale);
      }
      if (logicalWidth <= 0 || logicalHeight <= 0) throw new IllegalStateException("GUI dimensions unavailable");
      Object matrix = firstClass("org.joml.Matrix4f").getDeclaredConstructor().newInstance();
      // The ortho box spans 0..width and height..0, so y grows downward, with the near plane at
      // 1000 and the far plane at 21000.
      invokeRequired(matrix, new String[]{"setOrtho"}, 0f, (float) logicalWidth, (float) logicalHeight, 0f, 1000f, 21000f);
      Class<?> sortingClass = firstClass("com.mojang.blaze3d.vertex.VertexSorting");
      // Prefers the ORTHOGRAPHIC_Z constant and otherwise searches RenderSystem for any static
      // sorting value.
      Object sorting = staticField(sortingClass, "ORTHOGRAPHIC_Z");
      if (sorting == null) sorting = currentRenderSorting(renderSystem, sortingClass);
      if (sorting == null) throw new IllegalStateException("orthographic vertex sorting unavailable");
      invokeStaticRequired(renderSystem, new String[]{"setProjectionMatrix"}, matrix, sorting);

      state.modelViewStack = invokeStaticNoArgs(renderSystem, "getModelViewStack");
      if (state.modelViewStack == null) throw new IllegalStateException("model-view stack unavailable");
      invokeRequired(state.modelViewStack, new String[]{"pushPose", "push", "method_22903", "m_85836_"});
      state.modelViewPushed = true;
      invokeRequired(state.modelViewStack, new String[]{"setIdentity", "loadIdentity", "method_34426", "m_166856_"});
      // After the reset to identity, the -11000 translation puts geometry drawn near z 0 midway
      // between the 1000 and 21000 planes set above.
      invokeRequired(state.modelViewStack, new String[]{"translate", "method_22904", "m_85837_"}, 0.0, 0.0, -11000.0);
      invokeStaticRequired(renderSystem, new String[]{"applyModelViewMatrix"});
      return state;
    } catch (Throwable failure) {
      endLegacyGuiProjection(state);
      if (failure instanceof Exception) throw (Exception) failure;
      throw new IllegalStateException("Unable to install GUI projection", failure);
    }
  }

  /**
   * Undoes beginLegacyGuiProjection in reverse order, pop then restore, as far as the flags in
   * state say; a null state does nothing, and errors are swallowed so this cleanup cannot throw
   * from a finally block.
   */
  private static void endLegacyGuiProjection(LegacyGuiState state) {
    if (state == null) return;
    try {
      Class<?> renderSystem = firstClass("com.mojang.blaze3d.systems.RenderSystem");
      if (state.modelViewPushed && state.modelViewStack != null) {
        invokeRequired(state.modelViewStack, new String[]{"popPose", "pop", "method_22909", "m_85849_"});
        invokeStaticRequired(renderSystem, new String[]{"applyModelViewMatrix"});
      }
      if (state.projectionBackedUp) {
        invokeStaticRequired(renderSystem, new String[]{"restoreProjectionMatrix"});
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Finds a sorting value by walking RenderSystem and its superclasses: first any static no-arg
   * method whose return type fits VertexSorting and yields non-null, then any static field of that
   * type holding non-null. Returns null when neither exists.
   */
  private static Object currentRenderSorting(Class<?> renderSystem, Class<?> sortingClass) {
    if (renderSystem == null || sortingClass == null) return null;
    for (Class<?> c = renderSystem; c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) continue;
        if (!sortingClass.isAssignableFrom(method.getReturnType())) continue;
        try {
          method.setAccessible(true);
          Object value = method.invoke(null);
          if (value != null) return value;
        } catch (Throwable ignored) {}
      }
    }
    for (Class<?> c = renderSystem; c != null; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (!Modifier.isStatic(field.getModifiers()) || !sortingClass.isAssignableFrom(field.getType())) continue;
        try {
          field.setAccessible(true);
          Object value = field.get(null);
          if (value != null) return value;
        } catch (Throwable ignored) {}
      }
    }
    return null;
  }
  /**
   * Reads the GUI scale from an accessor, accepting only values from 0.5 to 16.0; otherwise takes
   * the first double field in the window's class hierarchy whose value lies in that range, and
   * defaults to 1.0. A null window also gives 1.0, so the result is never below 0.5 for the
   * division in beginLegacyGuiProjection.
   */
  private static double guiScale(Object window) {
    if (window == null) return 1.0;
    try {
      Object value = invokeNoArgs(window, "getGuiScale", "getScaleFactor", "method_4495", "m_85449_");
      if (value instanceof Number) {
        double scale = ((Number) value).doubleValue();
        if (scale >= 0.5 && scale <= 16.0) return scale;
      }
    } catch (Throwable ignored) {}
    for (Class<?> c = window.getClass(); c != null; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (field.getType() != double.class && field.getType() != Double.class) continue;
        try {
          field.setAccessible(true);
          double scale = ((Number) field.get(window)).doubleValue();
          if (scale >= 0.5 && scale <= 16.0) return scale;
        } catch (Throwable ignored) {}
      }
    }
    return 1.0;
  }

  /**
   * Best effort: finds the client's GUI renderer by method, then by field, and calls its first
   * matching render method with no arguments; any failure is ignored.
   */
  private static void flushClientGuiRenderer(Object client) {
    try {
      Object renderer = invokeNoArgs(client, "getGuiRenderer", "guiRenderer", "method_70802");
      if (renderer == null) renderer = field(client, new String[]{"guiRenderer", "field_60124"});
      if (renderer != null) invokeOptional(renderer, new String[]{"render", "draw", "method_70809", "endFrame"});
    } catch (Throwable ignored) {
    }
  }

  /**
   * Finds a static, non-void, one-argument method with one of the listed names that accepts the
   * target, and returns its result, the image read back from that target.
   */
  private static Object screenshot(Object target) throws Exception {
    for (Method method : firstClass(
        "net.minecraft.client.util.ScreenshotRecorder",
        "net.minecraft.client.Screenshot",
        "net.minecraft.class_318"
    ).getDeclaredMethods()) {
      if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
          && method.getReturnType() != void.class
          && method.getParameterTypes()[0].isAssignableFrom(target.getClass())) {
        String name = method.getName();
        if ("takeScreenshot".equals(name) || "method_1663".equals(name) || "m_92279_".equals(name)) {
          method.setAccessible(true);
          return method.invoke(null, target);
        }
      }
    }
    throw new NoSuchMethodException("ScreenshotRecorder.takeScreenshot");
  }

  /**
   * Validates a read-back image and returns that same image. The background colour comes from the
   * corners; fewer than 8 pixels differing from it throw, so a blank readback fails the capture.
   * Example: a 56x56 image on a transparent background with 5 visible pixels throws, with 200 it
   * passes.
   */
  private static Object extractRenderedIcon(Object image) throws Exception {
    if (image == null) throw new IllegalStateException("capture NativeImage is null");
    int width = intValue(image, new String[]{"width"}, new String[]{"getWidth", "method_4307", "m_84982_"});
    int height = intValue(image, new String[]{"height"}, new String[]{"getHeight", "method_4308", "m_85084_"});
    if (width <= 0 || height <= 0) throw new IllegalStateException("NativeImage dimensions unavailable");
    int[] pixels = nativePixels(image, width, height);
    int baseline = cornerBackground(pixels, width, height);
    int foreground = 0;
    for (int pixel : pixels) if (isForegroundPixel(pixel, baseline)) foreground++;
    // Icons can be sparse, so only a near-empty readback is rejected.
    if (foreground < 8) {
      throw new IllegalStateException("capture readback is still background-only: " +
          foreground + " foreground pixels in " + width + "x" + height);
    }
    System.out.println("[DroidBridgeDualScreen] live hotbar 1.1.46 validated nonblank GPU readback foregroundPixels=" +
        foreground + " size=" + width + "x" + height);
    return image;
  }

  /**
   * Returns pixels row by row at index y * width + x. A bulk int array from the image is cloned;
   * otherwise each pixel is read through a two-int getter, one reflective call per pixel, 3136
   * calls for 56x56.
   */
  private static int[] nativePixels(Object image, int width, int height) throws Exception {
    Object raw = invokeNoArgs(image, "getPixels", "getPixelsABGR", "makePixelArray", "method_48463", "m_285216_");
    if (raw instanceof int[]) return ((int[]) raw).clone();
    Method getter = compatibleMethod(image.getClass(), new String[]{"getPixel", "getPixelRGBA", "getPixelABGR", "method_4315", "m_84985_"}, new Object[]{0, 0});
    if (getter == null) throw new NoSuchMethodException("NativeImage pixel read");
    getter.setAccessible(true);
    int[] copy = new int[width * height];
    for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
      copy[y * width + x] = ((Number) getter.invoke(image, x, y)).intValue();
    }
    return copy;
  }

  /**
   * Makes a blank image of the source's class: an (int, int, boolean) constructor gets (width,
   * height, true); a four-parameter one gets the source's format first and is skipped when that
   * format is missing or of the wrong type.
   */
  private static Object newNativeImageLike(Object source, int width, int height) throws Exception {
    for (Constructor<?> ctor : source.getClass().getDeclaredConstructors()) {
      Class<?>[] p = ctor.getParameterTypes();
      Object[] args = null;
      if (p.length == 3 && p[0] == int.class && p[1] == int.class && p[2] == boolean.class) {
        args = new Object[]{width, height, Boolean.TRUE};
      } else if (p.length == 4 && p[1] == int.class && p[2] == int.class && p[3] == boolean.class) {
        Object format = invokeNoArgs(source, "format", "getFormat");
        if (format == null) format = field(source, new String[]{"format"});
        if (format == null || !p[0].isAssignableFrom(format.getClass())) continue;
        args = new Object[]{format, width, height, Boolean.TRUE};
      } else {
        continue;
      }
      ctor.setAccessible(true);
      try { return ctor.newInstance(args); } catch (Throwable ignored) {}
    }
    throw new NoSuchMethodException("NativeImage constructor");
  }

  /**
   * Writes one pixel through the first listed setter accepting three int arguments; the method is
   * looked up again on every call.
   */
  private static void setNativePixel(Object image, int x, int y, int argb) throws Exception {
    Method setter = compatibleMethod(image.getClass(), new String[]{"setPixel", "setPixelRGBA", "setPixelABGR", "method_4305", "m_84988_"}, new Object[]{x, y, argb});
    if (setter == null) throw new NoSuchMethodException("NativeImage pixel write");
    setter.setAccessible(true);
    setter.invoke(image, x, y, argb);
  }

  /**
   * Picks the background colour from the four corners: the top-left when it is similar to any
   * other corner, else the top-right when it matches a bottom corner, else the bottom-left.
   * Example: corners transparent, red, transparent, red give transparent through the top-left and
   * bottom-left match. Math.max keeps the corner indices from going negative.
   */
  private static int cornerBackground(int[] pixels, int width, int height) {
    int topLeft = pixels[0];
    int topRight = pixels[Math.max(0, width - 1)];
    int bottomLeft = pixels[Math.max(0, (height - 1) * width)];
    int bottomRight = pixels[Math.max(0, width * height - 1)];
    if (similarPixel(topLeft, topRight) || similarPixel(topLeft, bottomLeft) || similarPixel(topLeft, bottomRight)) return topLeft;
    if (similarPixel(topRight, bottomLeft) || similarPixel(topRight, bottomRight)) return topRight;
    return bottomLeft;
  }

  /**
   * With a nearly transparent background, alpha 8 or less, a pixel is foreground when it is itself
   * visible or its RGB differs; otherwise alpha and RGB are compared together through
   * similarPixel. Example: background 0x00000000 and pixel 0x05FFFFFF count as foreground because
   * the RGB differs, although the alpha is only 5.
   */
  private static boolean isForegroundPixel(int pixel, int background) {
    int alpha = pixel >>> 24 & 0xff;
    int backgroundAlpha = background >>> 24 & 0xff;
    if (backgroundAlpha <= 8) return alpha > 8 || !similarRgb(pixel, background);
    return !similarPixel(pixel, background);
  }

  /**
   * Summed absolute difference of red, green and blue must be 18 or less. Example: 0x102030
   * against 0x151F30 differ by 5 + 1 + 0 = 6, so they are similar.
   */
  private static boolean similarRgb(int left, int right) {
    int rd = Math.abs((left >>> 16 & 0xff) - (right >>> 16 & 0xff));
    int gd = Math.abs((left >>> 8 & 0xff) - (right >>> 8 & 0xff));
    int bd = Math.abs((left & 0xff) - (right & 0xff));
    return rd + gd + bd <= 18;
  }

  /**
   * Same RGB tolerance as similarRgb, plus the alpha values must be within 8 of each other.
   */
  private static boolean similarPixel(int left, int right) {
    int la = left >>> 24 & 0xff, lr = left >>> 16 & 0xff, lg = left >>> 8 & 0xff, lb = left & 0xff;
    int ra = right >>> 24 & 0xff, rr = right >>> 16 & 0xff, rg = right >>> 8 & 0xff, rb = right & 0xff;
    return Math.abs(la - ra) <= 8 && Math.abs(lr - rr) + Math.abs(lg - rg) + Math.abs(lb - rb) <= 18;
  }

  /**
   * Flood fill from every border pixel similar to the background, with four-neighbour
   * connectivity, setting each reached pixel to fully transparent. Background-coloured areas that
   * do not touch the border stay as they are.
   */
  private static void eraseConnectedBackground(int[] pixels, int width, int height, int background) {
    boolean[] seen = new boolean[pixels.length];
    ArrayDeque<Integer> queue = new ArrayDeque<>();
    // The top and bottom rows are seeded first, then the left and right columns without the corner
    // rows the first loop already covered.
    for (int x = 0; x < width; x++) { enqueueBackground(pixels, seen, queue, x, 0, width, height, background); enqueueBackground(pixels, seen, queue, x, height - 1, width, height, background); }
    for (int y = 1; y + 1 < height; y++) { enqueueBackground(pixels, seen, queue, 0, y, width, height, background); enqueueBackground(pixels, seen, queue, width - 1, y, width, height, background); }
    while (!queue.isEmpty()) {
      // Index back to coordinates: x is the remainder and y the quotient of division by width.
      int index = queue.removeFirst(), x = index % width, y = index / width;
      pixels[index] = 0x00000000;
      enqueueBackground(pixels, seen, queue, x - 1, y, width, height, background);
      enqueueBackground(pixels, seen, queue, x + 1, y, width, height, background);
      enqueueBackground(pixels, seen, queue, x, y - 1, width, height, background);
      enqueueBackground(pixels, seen, queue, x, y + 1, width, height, background);
    }
  }

  /**
   * Queues an in-bounds, unseen pixel similar to the background and marks it seen at queue time
   * rather than when it is processed, so no index enters the queue twice.
   */
  private static void enqueueBackground(int[] pixels, boolean[] seen, ArrayDeque<Integer> queue, int x, int y, int width, int height, int background) {
    if (x < 0 || y < 0 || x >= width || y >= height) return;
    int index = y * width + x;
    if (!seen[index] && similarPixel(pixels[index], background)) { seen[index] = true; queue.addLast(index); }
  }

  /**
   * Calls the first public void one-argument method with one of the listed names, passing a File
   * when the parameter type is File and the Path otherwise.
   */
  private static void writeNativeImage(Object image, Path png) throws Exception {
    for (Method method : image.getClass().getMethods()) {
      if (method.getParameterCount() == 1 && method.getReturnType() == void.class) {
        Class<?> type = method.getParameterTypes()[0];
        String name = method.getName();
        if ("writeTo".equals(name) || "writeToFile".equals(name) || "method_4314".equals(name)
            || "method_4325".equals(name) || "m_85066_".equals(name) || "m_85056_".equals(name)) {
          method.setAccessible(true);
          method.invoke(image, type == File.class ? png.toFile() : png);
          return;
        }
      }
    }
    throw new NoSuchMethodException("NativeImage.writeTo");
  }

  /**
   * Builds "<fallbackId>#db-<24 hex>", hashing a format label, the id, the stack's toString, its
   * component or tag data, damage value and glint flag, joined by '|'. Stacks whose strings match
   * in all these parts share a key and a cached icon. 24 hex digits keep 96 bits of the SHA-256.
   */
  public static String stackKey(Object stack, String fallbackId) {
    StringBuilder raw = new StringBuilder("native-gui-atlas-v6-api263-compact-fullframe").append('|').append(fallbackId).append('|');
    appendValue(raw, stack);
    appendCall(raw, stack, "getComponentsPatch", "getComponents", "getNbt", "getTag",
        "method_57353", "method_57824", "method_7969", "m_41783_");
    appendCall(raw, stack, "getDamage", "getDamageValue", "method_7919", "m_41773_");
    appendCall(raw, stack, "hasGlint", "hasFoil", "method_7958", "m_41790_");
    return fallbackId + "#db-" +
        digest(raw.toString()).substring(0, 24);
  }

  /**
   * The separator is appended before the call, so a missing or throwing getter still leaves an
   * empty slot and later values keep their position.
   */
  private static void appendCall(StringBuilder out, Object target, String... names) {
    try { out.append('|'); appendValue(out, invokeNoArgs(target, names)); }
    catch (Throwable ignored) {}
  }

  /**
   * Null values add nothing, so a getter returning null hashes the same as a missing getter.
   */
  private static void appendValue(StringBuilder out, Object value) { if (value != null) out.append(String.valueOf(value)); }

  /**
   * Lowercase hex SHA-256 of the UTF-8 bytes, 64 characters; if the digest cannot be produced, the
   * hex hash code followed by the hex length is returned.
   */
  private static String digest(String value) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
      StringBuilder out = new StringBuilder(hash.length * 2);
      for (byte item : hash) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      return out.toString();
    } catch (Throwable ignored) {
      return Integer.toHexString(value.hashCode()) + Integer.toHexString(value.length());
    }
  }

  /**
   * 32 hex digits of the digest, used for PNG file names.
   */
  private static String safeHash(String value) { return digest(value).substring(0, 32); }

  /**
   * Trims and lowercases; null or empty becomes "minecraft:air", and an id without a colon gets
   * the "minecraft:" namespace. Example: " Stone " gives "minecraft:stone".
   */
  private static String normalizeId(String id) {
    String out = id == null ? "minecraft:air" : id.trim().toLowerCase(Locale.ROOT);
    if (out.isEmpty()) out = "minecraft:air";
    return out.indexOf(':') >= 0 ? out : "minecraft:" + out;
  }

  /**
   * Creates a DroidBridgeDualScreenMod.IconInfo through its (String, String) constructor, cached
   * in a volatile field; concurrent first calls may each perform the same lookup. A null path
   * becomes empty, and failures are rethrown as IllegalStateException.
   */
  private static Object newIconInfo(String relativePath, String contentKey) {
    try {
      Constructor<?> ctor = iconInfoConstructor;
      if (ctor == null) {
        ctor = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenMod$IconInfo")
            .getDeclaredConstructor(String.class, String.class);
        ctor.setAccessible(true);
        iconInfoConstructor = ctor;
      }
      return ctor.newInstance(relativePath == null ? "" : relativePath, contentKey);
    } catch (Throwable e) {
      throw new IllegalStateException("Unable to create icon state", e);
    }
  }
  /**
   * Tries each name as a no-arg method declared on the given class itself, not its superclasses,
   * skipping non-static matches; returns the first result, or null when no name matches, which
   * callers cannot tell from a method returning null.
   */
  private static Object invokeStaticNoArgs(Class<?> type, String... names) throws Exception {
    for (String name : names) {
      try { Method method = type.getDeclaredMethod(name); if (!Modifier.isStatic(method.getModifiers())) continue; method.setAccessible(true); return method.invoke(null); }
      catch (NoSuchMethodException ignored) {}
    }
    return null;
  }

  /**
   * Throws NoSuchMethodException with the first name when no compatible method exists or the one
   * found is not static.
   */
  private static Object invokeStaticRequired(Class<?> type, String[] names, Object... args) throws Exception {
    Method method = compatibleMethod(type, names, args);
    if (method == null || !Modifier.isStatic(method.getModifiers())) throw new NoSuchMethodException(names[0]);
    method.setAccessible(true);
    return method.invoke(null, args);
  }

  /**
   * Names are tried in order and, for each, the hierarchy from the runtime class upward; the first
   * declared no-arg match is invoked. A null target or no match returns null, while exceptions
   * from the invoked method propagate.
   */
  private static Object invokeNoArgs(Object target, String... names) throws Exception {
    if (target == null) return null;
    for (String name : names) for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try { Method method = c.getDeclaredMethod(name); method.setAccessible(true); return method.invoke(target); }
      catch (NoSuchMethodException ignored) {}
    }
    return null;
  }

  /**
   * Invokes the first method compatible with args, throwing NoSuchMethodException with the first
   * name when none matches; invokeOptional returns null instead.
   */
  private static Object invokeRequired(Object target, String[] names, Object... args) throws Exception {
    Method method = compatibleMethod(target.getClass(), names, args);
    if (method == null) throw new NoSuchMethodException(names[0]);
    method.setAccessible(true);
    return method.invoke(target, args);
  }

  private static Object invokeOptional(Object target, String[] names, Object... args) throws Exception {
    Method method = compatibleMethod(target.getClass(), names, args);
    if (method == null) return null;
    method.setAccessible(true);
    return method.invoke(target, args);
  }

  /**
   * Walks the hierarchy upward and returns the first declared method whose name is listed, whose
   * arity equals args.length and whose parameters accept each argument by boxed type. A null
   * argument fits any reference parameter but no primitive. Example: args (0f, 64f, 64f, 0f,
   * 1000f, 21000f) are Floats and match six float parameters of setOrtho through wrap.
   */
  private static Method compatibleMethod(Class<?> type, String[] names, Object[] args) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) for (Method method : c.getDeclaredMethods()) {
      boolean nameMatch = false;
      for (String name : names) if (name.equals(method.getName())) { nameMatch = true; break; }
      if (!nameMatch || method.getParameterCount() != args.length) continue;
      Class<?>[] p = method.getParameterTypes(); boolean compatible = true;
      for (int i = 0; i < p.length; i++) {
        if (args[i] == null) { if (p[i].isPrimitive()) compatible = false; }
        else if (!wrap(p[i]).isAssignableFrom(args[i].getClass())) compatible = false;
      }
      if (compatible) return method;
    }
    return null;
  }

  /**
   * Boxes the primitive types these calls pass; byte, short, char and void come back as the
   * primitive class itself, so a boxed argument cannot match such a parameter.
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
   * Reads the first field found, trying names in order and each across the hierarchy; null when
   * none exists, which looks the same as a field holding null.
   */
  private static Object field(Object target, String[] names) throws Exception {
    for (String name : names) for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try { Field field = c.getDeclaredField(name); field.setAccessible(true); return field.get(target); }
      catch (NoSuchFieldException ignored) {}
    }
    return null;
  }

  /**
   * First field in hierarchy order, static or not, whose type is assignable to wanted.
   */
  private static Field fieldByType(Class<?> start, Class<?> wanted) {
    for (Class<?> c = start; c != null; c = c.getSuperclass()) for (Field field : c.getDeclaredFields()) {
      if (wanted.isAssignableFrom(field.getType())) return field;
    }
    return null;
  }

  /**
   * Reads a static field by name up the hierarchy; a same-named non-static field ends the search
   * with null, while a failed read moves on to the superclass.
   */
  private static Object staticField(Class<?> start, String name) {
    for (Class<?> c = start; c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        if (!Modifier.isStatic(field.getModifiers())) return null;
        field.setAccessible(true); return field.get(null);
      } catch (Throwable ignored) {}
    }
    return null;
  }

  /**
   * Returns the first loadable class among names, throwing ClassNotFoundException with the first
   * candidate when none loads.
   */
  private static Class<?> firstClass(String... names) throws ClassNotFoundException {
    for (String name : names) { try { return Class.forName(name); } catch (ClassNotFoundException ignored) {} }
    throw new ClassNotFoundException(names[0]);
  }

  private static boolean hasClass(String name) {
    try { Class.forName(name); return true; } catch (Throwable ignored) { return false; }
  }

  /**
   * Closes AutoCloseable values and ignores close failures; null and non-closeable values are left
   * alone.
   */
  private static void closeQuietly(Object value) {
    if (value != null && value.getClass().getName().equals("net.minecraft.client.gui.render.GuiItemAtlas")) {
      // GuiItemAtlas instances are never closed here.
      return;
    }
    if (value instanceof AutoCloseable) { try { ((AutoCloseable) value).close(); } catch (Throwable ignored) {} }
  }

  /**
   * Requires the first four bytes of the PNG signature and more than 128 bytes in total, so tiny
   * or truncated files count as failures.
   */
  private static boolean isPng(byte[] data) {
    return data != null && data.length > 128 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
  }

  private static void logFirstCapture(String key, Path png, int bytes) {
    if (!FIRST_CAPTURE_LOGGED.compareAndSet(false, true)) return;
    System.out.println("[DroidBridgeDualScreen] native ItemStack PNG capture ready key=" + key
        + " bytes=" + bytes + " path=" + png.toAbsolutePath());
  }

  /**
   * The putIfAbsent marker in FAILED_AT lets only the first failure per key print, naming the
   * deepest cause and its top stack frame.
   */
  private static void logOnce(String key, Throwable error) {
    if (FAILED_AT.putIfAbsent("logged:" + key, 1L) != null) return;
    Throwable root = rootFailure(error);
    System.out.println("[DroidBridgeDualScreen] exact ItemStack capture unavailable for " + key
        + ": " + root.getClass().getSimpleName() + ": " + root.getMessage() + firstFrame(root));
  }

  /**
   * Follows getCause up to 16 levels and stops at a self-referencing cause; the 16-step limit also
   * ends longer cycles.
   */
  private static Throwable rootFailure(Throwable failure) {
    Throwable root = failure;
    for (int index = 0; index < 16 && root.getCause() != null && root.getCause() != root; index++) root = root.getCause();
    return root;
  }

  private static String firstFrame(Throwable failure) {
    StackTraceElement[] frames = failure.getStackTrace();
    return frames == null || frames.length == 0 ? "" : " at " + frames[0];
  }

  /**
   * True when the key failed less than 1000 ms ago; an older timestamp is removed so the key
   * counts as clear. Example: a failure at t=5000 reports true at t=5900, and at t=6000 returns
   * false and removes the entry.
   */
  private static boolean recentlyFailed(String key) {
    Long failed = FAILED_AT.get(key);
    if (failed == null) return false;
    if (System.currentTimeMillis() - failed < 1000L) return true;
    FAILED_AT.remove(key);
    return false;
  }

  /**
   * Finds the static takeScreenshot(target, Consumer) on Screenshot and starts it with a callback
   * that validates, writes and caches the PNG. The callback's finally closes the image, passes the
   * atlas to closeQuietly when ownsRenderer is set, destroys the target and calls finishCapture,
   * so an extracted capture ends there. If this method throws first, the caller's cleanup applies.
   */
  private static void startExtractedScreenshot(
      final Object target,
      final Object gameRendererOrAtlas,
      final boolean ownsRenderer,
      final String key
  ) throws Exception {
    Class<?> screenshot = firstClass("net.minecraft.client.Screenshot");
    Method method = null;
    for (Method item : screenshot.getDeclaredMethods()) {
      Class<?>[] p = item.getParameterTypes();
      if (Modifier.isStatic(item.getModifiers()) && p.length == 2
          && p[0].isAssignableFrom(target.getClass())
          && Consumer.class.isAssignableFrom(p[1])
          && "takeScreenshot".equals(item.getName())) {
        method = item;
        break;
      }
    }
    if (method == null) throw new NoSuchMethodException("Screenshot.takeScreenshot callback");
    method.setAccessible(true);
    method.invoke(null, target, new Consumer<Object>() {
      @Override public void accept(Object nativeImage) {
        try {
          // Same folder and file naming as the legacy path, so both paths write one file per key.
          Path dir = Path.of(System.getProperty("user.dir", "."), "droidbridge_dual_screen_icons");
          Files.createDirectories(dir);
          Path png = dir.resolve("stack_" + safeHash(key) + ".png");
          writeNativeImage(extractRenderedIcon(nativeImage), png);
          byte[] bytes = Files.readAllBytes(png);
          if (!isPng(bytes)) throw new IllegalStateException("invalid PNG readback");
          PATHS.put(key, png.toAbsolutePath().toString());
          // Bytes are cached and the failure stamp cleared only after the reread file passes
          // isPng.
          PNG.put(key, bytes);
          FAILED_AT.remove(key);
          logFirstCapture(key, png, bytes.length);
        } catch (Throwable t) {
          FAILED_AT.put(key, System.currentTimeMillis());
          logOnce(key, t);
        } finally {
          closeQuietly(nativeImage);
          if (ownsRenderer) closeQuietly(gameRendererOrAtlas);
          destroyTarget(target);
          finishCapture(key);
        }
      }
    });
  }

  /**
   * Reads a target's size from fields, then accessors, falling back per axis to the window's
   * framebuffer size when the value is not positive; throws when either is still not positive.
   */
  private static int[] renderTargetSize(Object target, Object client) {
    int width = intValue(target, new String[]{"width", "viewWidth", "field_1475", "f_83915_"},
        new String[]{"width", "getWidth", "viewWidth"});
    int height = intValue(target, new String[]{"height", "viewHeight", "field_1474", "f_83916_"},
        new String[]{"height", "getHeight", "viewHeight"});
    try {
      Object window = invokeNoArgs(client, "getWindow", "method_22683", "m_91268_");
      if (width <= 0) {
        width = intValue(window, new String[]{"framebufferWidth", "width"},
            new String[]{"getWidth", "getFramebufferWidth", "method_4489"});
      }
      if (height <= 0) {
        height = intValue(window, new String[]{"framebufferHeight", "height"},
            new String[]{"getHeight", "getFramebufferHeight", "method_4506"});
      }
    } catch (Throwable ignored) {}
    if (width > 0 && height > 0) return new int[]{width, height};
    throw new IllegalStateException("main framebuffer dimensions unavailable");
  }

  /**
   * Returns a field value when it is a Number, else an accessor value when it is a Number, else
   * -1; a null target also gives -1, so callers treat values at or below zero as unavailable.
   */
  private static int intValue(Object target, String[] fieldNames, String[] methodNames) {
    if (target == null) return -1;
    try {
      Object value = field(target, fieldNames);
      if (value instanceof Number) return ((Number) value).intValue();
    } catch (Throwable ignored) {}
    try {
      Object value = invokeNoArgs(target, methodNames);
      return value instanceof Number ? ((Number) value).intValue() : -1;
    } catch (Throwable ignored) {
      return -1;
    }
  }

  /**
   * Prefers a public (int, int) MainTarget constructor and falls back to (int, int, boolean) with
   * false.
   */
  private static Object newMainTarget(int width, int height) throws Exception {
    Class<?> type = firstClass("com.mojang.blaze3d.pipeline.MainTarget");
    try {
      return type.getConstructor(int.class, int.class).newInstance(width, height);
    } catch (NoSuchMethodException ignored) {
      return type.getConstructor(int.class, int.class, boolean.class)
          .newInstance(width, height, Boolean.FALSE);
    }
  }

  /**
   * Releases a target through the first matching method; a null target or any failure is ignored,
   * so it can run in cleanup code.
   */
  private static void destroyTarget(Object target) {
    try { invokeOptional(target, new String[]{"destroyBuffers", "delete", "method_1238", "m_83930_"}); }
    catch (Throwable ignored) {}
  }

  /**
   * Builds a draw context for the legacy path. It first wants a (client, vertex consumers)
   * constructor using the client's entity vertex consumers; otherwise it takes any constructor
   * whose first parameter accepts the client, filling consumer-typed slots with the consumers,
   * pose-stack slots with new instances and other reference slots with null, and rejecting
   * primitive slots.
   */
  private static Object newDrawContext(Object client) throws Exception {
    Class<?> drawContext = firstClass(
      "net.minecraft.client.gui.DrawContext",
      "net.minecraft.client.gui.GuiGraphics",
      "net.minecraft.class_332"
    );
    Object buffers = invokeNoArgs(client, "getBufferBuilders", "renderBuffers", "method_22940", "m_91269_");
    if (buffers == null) buffers = field(client, new String[]{"bufferBuilders", "renderBuffers", "field_20938", "f_90993_"});
    Object consumers = buffers == null ? null
        : invokeNoArgs(buffers, "getEntityVertexConsumers", "bufferSource", "method_23000", "m_110104_");
    if (consumers == null && buffers != null) {
      consumers = field(buffers, new String[]{"entityVertexConsumers", "bufferSource", "field_20951", "f_110094_"});
    }
    for (Constructor<?> ctor : drawContext.getDeclaredConstructors()) {
      Class<?>[] p = ctor.getParameterTypes();
      if (p.length == 2 && p[0].isAssignableFrom(client.getClass())
          && consumers != null && p[1].isAssignableFrom(consumers.getClass())) {
        ctor.setAccessible(true);
        try { return ctor.newInstance(client, consumers); } catch (Throwable ignored) {}
      }
    }
    for (Constructor<?> ctor : drawContext.getDeclaredConstructors()) {
      Class<?>[] p = ctor.getParameterTypes();
      if (p.length < 1 || !p[0].isAssignableFrom(client.getClass())) continue;
      Object[] args = new Object[p.length];
      args[0] = client; boolean compatible = true;
      for (int i = 1; i < p.length; i++) {
        if (consumers != null && p[i].isAssignableFrom(consumers.getClass())) args[i] = consumers;
        else if (p[i].getName().endsWith(".PoseStack") || p[i].getName().equals("net.minecraft.class_4587")) {
          try { args[i] = p[i].getDeclaredConstructor().newInstance(); }
          catch (Throwable ignored) { compatible = false; break; }
        } else if (p[i].isPrimitive()) { compatible = false; break; }
        else args[i] = null;
      }
      if (!compatible) continue;
      ctor.setAccessible(true);
      try { return ctor.newInstance(args); } catch (Throwable ignored) {}
    }
    throw new NoSuchMethodException("DrawContext constructor");
  }

  /**
   * Finds the item draw method: first parameter accepting the stack class, then two ints. A public
   * method with a listed name wins at once; otherwise the first public void method of that shape
   * in hierarchy order is returned, or null.
   */
  private static Method findItemMethod(Class<?> type, Class<?> stackClass) {
    Method fallback = null;
    for (Class<?> c = type; c != null; c = c.getSuperclass()) for (Method method : c.getDeclaredMethods()) {
      Class<?>[] p = method.getParameterTypes();
      if (p.length < 3 || !p[0].isAssignableFrom(stackClass) || p[1] != int.class || p[2] != int.class) continue;
      String name = method.getName();
      if ("drawItem".equals(name) || "renderItem".equals(name) || "item".equals(name)
          || "fakeItem".equals(name) || "method_51427".equals(name) || "m_280480_".equals(name)) {
        if (Modifier.isPublic(method.getModifiers())) return method;
      }
      if (fallback == null && Modifier.isPublic(method.getModifiers())
          && method.getReturnType() == void.class) fallback = method;
    }
    return fallback;
  }

  /**
   * Default coordinate 8 for the legacy draw.
   */
  private static Object[] itemArguments(Class<?>[] types, Object stack) {
    return itemArguments(types, stack, 8);
  }

  /**
   * Fills draw arguments: the stack first, the first two ints get itemCoordinate and later ints 0,
   * floats 0, booleans false, other types null. Example: (ItemStack, int, int, int) with
   * coordinate 4 gives (stack, 4, 4, 0).
   */
  private static Object[] itemArguments(Class<?>[] types, Object stack, int itemCoordinate) {
    Object[] args = new Object[types.length];
    args[0] = stack;
    int coordinate = 0;
    for (int i = 1; i < types.length; i++) {
      if (types[i] == int.class) args[i] = coordinate++ < 2 ? itemCoordinate : 0;
      else if (types[i] == float.class) args[i] = 0.0f;
      else if (types[i] == boolean.class) args[i] = Boolean.FALSE;
      else args[i] = null;
    }
    return args;
  }

  /**
   * Passes a consumer to forEachItem and keeps only the first item it sees; returns null when no
   * such method exists or anything throws.
   */
  private static Object firstRenderItem(Object renderState) {
    try {
      final Object[] first = new Object[1];
      Consumer<Object> consumer = new Consumer<Object>() {
        @Override public void accept(Object item) {
          if (first[0] == null) first[0] = item;
        }
      };
      Method iterator = compatibleMethod(renderState.getClass(),
          new String[]{"forEachItem", "method_70872"}, new Object[]{consumer});
      if (iterator == null) return null;
      iterator.setAccessible(true);
      iterator.invoke(renderState, consumer);
      return first[0];
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Looks up the prepared slot again for the tracked item, converts its UV rectangle to atlas
   * pixels, then through a GPU command encoder clears the target's colour texture to transparent
   * and copies that rectangle into it, passing ITEM_GUI_COORD twice after the argument 0. submit
   * is called only when present.
   */
  private static void copyPreparedItemAtlasSlot(Object atlas, Object renderState, Object target) throws Exception {
    Object stackRenderState = invokeNoArgs(renderState, "itemStackRenderState");
    if (stackRenderState == null) stackRenderState = field(renderState, new String[]{"itemStackRenderState"});
    if (stackRenderState == null) throw new IllegalStateException("tracking ItemStack render state unavailable");
    Object slot = invokeRequired(atlas, new String[]{"getOrUpdate"}, stackRenderState);
    if (slot == null) throw new IllegalStateException("prepared GUI item slot unavailable");
    Object textureView = invokeNoArgs(slot, "textureView");
    Object source = invokeNoArgs(textureView, "texture");
    Object destination = invokeNoArgs(target, "getColorTexture");
    if (textureView == null || source == null || destination == null) {
      throw new IllegalStateException("GUI item atlas texture unavailable");
    }
    // textureSize is the atlas edge in pixels, used to scale the slot's 0..1 UV coordinates.
    int size = ((Number) invokeRequired(atlas, new String[]{"textureSize"})).intValue();
    int[] region = atlasRegion(size,
        ((Number) invokeRequired(slot, new String[]{"u0"})).floatValue(),
        ((Number) invokeRequired(slot, new String[]{"v0"})).floatValue(),
        ((Number) invokeRequired(slot, new String[]{"u1"})).floatValue(),
        ((Number) invokeRequired(slot, new String[]{"v1"})).floatValue());
    Object device = invokeStaticNoArgs(
        firstClass("com.mojang.blaze3d.systems.RenderSystem"), "getDevice");
    Object encoder = invokeNoArgs(device, "createCommandEncoder");
    if (encoder == null) throw new IllegalStateException("GPU command encoder unavailable");
    Object clear = firstClass("org.joml.Vector4f")
        .getConstructor(float.class, float.class, float.class, float.class)
        .newInstance(0f, 0f, 0f, 0f);
    invokeRequired(encoder, new String[]{"clearColorTexture"}, destination, clear);
    invokeRequired(encoder, new String[]{"copyTextureToTexture"},
        source, destination, 0, ITEM_GUI_COORD, ITEM_GUI_COORD,
        region[0], region[1], region[2], region[3]);
    invokeOptional(encoder, new String[]{"submit"});
  }

  /**
   * Converts a UV rectangle to pixel x, y, width, height: the smaller u and v form the corner so
   * flipped coordinates still work, the corner is clamped inside the texture, and the size is at
   * least 1 and no larger than the remaining space. Example: size 256, u0 0.25, v0 0.5, u1 0.4375,
   * v1 0.6875 give {64, 128, 48, 48}.
   */
  private static int[] atlasRegion(int size, float u0, float v0, float u1, float v1) {
    float left = Math.min(u0, u1), top = Math.min(v0, v1);
    int x = Math.max(0, Math.min(size - 1, Math.round(left * size)));
    int y = Math.max(0, Math.min(size - 1, Math.round(top * size)));
    int width = Math.max(1, Math.round(Math.abs(u1 - u0) * size));
    int height = Math.max(1, Math.round(Math.abs(v1 - v0) * size));
    return new int[]{x, y, Math.min(width, size - x), Math.min(height, size - y)};
  }

  /**
   * Creates a private GuiItemAtlas sized by computeTextureSizeFor(48, 1), owned by the
   * FeatureRenderDispatcher when the game renderer exposes one and by the game renderer otherwise.
   * The first (owner, int, int) constructor is used; a failure while making its texture
   * copy-readable propagates instead of trying another constructor.
   */
  private static Object newGuiItemAtlas(Object gameRenderer) throws Exception {
    Object owner = gameRenderer;
    Object featureRenderDispatcher = invokeNoArgs(owner, "featureRenderDispatcher");
    if (featureRenderDispatcher == null) featureRenderDispatcher = field(owner, new String[]{"featureRenderDispatcher"});
    if (featureRenderDispatcher != null) owner = featureRenderDispatcher;
    Class<?> atlasClass = firstClass("net.minecraft.client.gui.render.GuiItemAtlas");
    int atlasSize = ((Number) invokeStaticRequired(
        atlasClass,
        new String[]{"computeTextureSizeFor"},
        OUTPUT_ICON_SIZE,
        1
    )).intValue();
    for (Constructor<?> ctor : atlasClass.getDeclaredConstructors()) {
      Class<?>[] p = ctor.getParameterTypes();
      if (p.length != 3 || !p[0].isAssignableFrom(owner.getClass())
          || p[1] != int.class || p[2] != int.class) continue;
      ctor.setAccessible(true);
      Object atlas = ctor.newInstance(owner, atlasSize, OUTPUT_ICON_SIZE);
      makeAtlasCopyReadable(atlas);
      System.out.println("[DroidBridgeDualScreen] live hotbar 1.1.47 created ISOLATED GuiItemAtlas; shared Minecraft GuiRenderer is untouched");
      return atlas;
    }
    throw new NoSuchMethodException("isolated GuiItemAtlas constructor for " + owner.getClass().getName());
  }

  /**
   * ORs GpuTexture.USAGE_COPY_SRC into the atlas texture's usage int field, then re-reads usage()
   * and throws when the bit is still clear. copyPreparedItemAtlasSlot later uses this texture as
   * the source of copyTextureToTexture.
   */
  private static void makeAtlasCopyReadable(Object atlas) throws Exception {
    Class<?> gpuTextureClass = firstClass("com.mojang.blaze3d.textures.GpuTexture");
    // Prefers a field named texture of GpuTexture type, otherwise the first GpuTexture-typed field
    // in the hierarchy.
    Field textureField = namedOrTypedField(atlas.getClass(), "texture", gpuTextureClass);
    if (textureField == null) throw new NoSuchFieldException("GuiItemAtlas texture");
    textureField.setAccessible(true);
    Object texture = textureField.get(atlas);
    if (texture == null) throw new IllegalStateException("GuiItemAtlas texture unavailable");
    int current = ((Number) invokeNoArgs(texture, "usage")).intValue();
    Object flag = staticField(gpuTextureClass, "USAGE_COPY_SRC");
    if (!(flag instanceof Number)) throw new IllegalStateException("GpuTexture.USAGE_COPY_SRC unavailable");
    int copySource = ((Number) flag).intValue();
    int patched = copyReadableUsage(current, copySource);
    Field usageField = namedIntField(gpuTextureClass, "usage");
    if (usageField == null) throw new NoSuchFieldException("GpuTexture.usage");
    usageField.setAccessible(true);
    usageField.setInt(texture, patched);
    if ((((Number) invokeNoArgs(texture, "usage")).intValue() & copySource) == 0) {
      throw new IllegalStateException("GpuTexture copy-source usage did not stick");
    }
  }

  /**
   * Example: usage 0b0100 with flag 0b0001 gives 0b0101; a flag already set leaves the value
   * unchanged.
   */
  private static int copyReadableUsage(int current, int copySource) {
    return current | copySource;
  }

  private static Field namedOrTypedField(Class<?> start, String primaryName, Class<?> wanted) {
    for (Class<?> c = start; c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(primaryName);
        if (wanted.isAssignableFrom(field.getType())) return field;
      } catch (NoSuchFieldException ignored) {}
    }
    return fieldByType(start, wanted);
  }

  /**
   * Finds a field with this name whose type is int, searching upward; same-named fields of other
   * types are passed over.
   */
  private static Field namedIntField(Class<?> start, String name) {
    for (Class<?> c = start; c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        if (field.getType() == int.class) return field;
      } catch (NoSuchFieldException ignored) {}
    }
    return null;
  }

  /**
   * Tries each declared constructor, filling parameters by type: the dispatcher, the render state,
   * an empty list for List types, otherwise the first matching value on the GUI renderer, then on
   * the game renderer. Constructors needing a value that cannot be found, lacking a dispatcher
   * parameter, or throwing on creation are skipped.
   */
  private static Object newExtractedGuiRenderer(
      Class<?> rendererClass,
      Object featureRenderDispatcher,
      Object renderState,
      Object guiRenderer,
      Object gameRenderer
  ) throws Exception {
    for (Constructor<?> ctor : rendererClass.getDeclaredConstructors()) {
      Class<?>[] p = ctor.getParameterTypes();
      Object[] args = new Object[p.length];
      boolean hasDispatcher = false; boolean compatible = true;
      for (int i = 0; i < p.length; i++) {
        if (p[i].isAssignableFrom(featureRenderDispatcher.getClass())) args[i] = featureRenderDispatcher;
        else if (p[i].isAssignableFrom(renderState.getClass())) args[i] = renderState;
        else if (List.class.isAssignableFrom(p[i])) args[i] = Collections.emptyList();
        else {
          Object value = guiRenderer == null ? null : findValueByType(guiRenderer, p[i]);
          if (value == null) value = findValueByType(gameRenderer, p[i]);
          if (value == null) { compatible = false; break; }
          args[i] = value;
        }
        if (p[i].isAssignableFrom(featureRenderDispatcher.getClass())) hasDispatcher = true;
      }
      if (!compatible || !hasDispatcher) continue;
      ctor.setAccessible(true);
      try { return ctor.newInstance(args); } catch (Throwable ignored) {}
    }
    throw new NoSuchMethodException("GuiRenderer constructor");
  }

  /**
   * Searches the hierarchy level by level, fields before no-arg methods at each level, and returns
   * the first readable match; a matching field that holds null ends the search with null.
   */
  private static Object findValueByType(Object source, Class<?> wanted) {
    for (Class<?> c = source.getClass(); c != null; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) if (wanted.isAssignableFrom(field.getType())) {
        try { field.setAccessible(true); return field.get(source); } catch (Throwable ignored) {}
      }
      for (Method method : c.getDeclaredMethods()) if (method.getParameterCount() == 0
          && wanted.isAssignableFrom(method.getReturnType())) {
        try { method.setAccessible(true); return method.invoke(source); } catch (Throwable ignored) {}
      }
    }
    return null;
  }

  /**
   * Sets the public clearColorOverride field to transparent black (0, 0, 0, 0); failures are
   * ignored and the default clear colour remains.
   */
  private static void setTransparentClearColor(Object renderState) {
    try {
      Object zero = firstClass("org.joml.Vector4f")
          .getConstructor(float.class, float.class, float.class, float.class)
          .newInstance(0f, 0f, 0f, 0f);
      renderState.getClass().getField("clearColorOverride").set(renderState, zero);
    } catch (Throwable ignored) {}
  }

  /**
   * Calls a public render method on the renderer, trying one-parameter versions before
   * no-parameter ones, each parameter filled with a same-typed value found on the dispatcher. The
   * first method whose arguments can all be found is invoked; when none qualifies,
   * NoSuchMethodException is thrown.
   */
  private static void invokeGuiRenderer(Object renderer, Object featureRenderDispatcher) throws Exception {
    for (int arity = 1; arity >= 0; arity--) {
      for (Class<?> c = renderer.getClass(); c != null; c = c.getSuperclass()) {
        for (Method method : c.getDeclaredMethods()) {
          if (!Modifier.isPublic(method.getModifiers())) continue;
          if (!"render".equals(method.getName()) && !"method_70890".equals(method.getName())) continue;
          Class<?>[] p = method.getParameterTypes();
          if (p.length != arity) continue;
          Object[] args = new Object[p.length];
          boolean compatible = true;
          for (int i = 0; i < p.length; i++) {
            args[i] = findValueByType(featureRenderDispatcher, p[i]);
            if (args[i] == null) { compatible = false; break; }
          }
          if (!compatible) continue;
          method.setAccessible(true); method.invoke(renderer, args); return;
        }
      }
    }
    throw new NoSuchMethodException("GuiRenderer.render");
  }

}
