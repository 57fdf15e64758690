/*
 * Turns a pending GUI render state into per-slot hotbar icon PNGs by replaying it through the
 * renderer's own consumer method and diffing the framebuffer. feed runs at most every half second,
 * builds a fresh graphics object, passes it to Legacy1216HotbarTap, and arms pendingState only
 * when some hotbar key lacks a cached PNG. beforeGuiRender, or beforeGuiRenderExact with a known
 * method name, later sees a renderer call. It backs up and reads the hotbar strip, invokes the
 * matched consumer with the pending state, reads the strip again, publishes the cropped
 * differences into FabricStackIconCapture's maps, and blits the original strip back. The armed
 * state, retry counter, reentry flag and reused backup framebuffer are shared across these calls,
 * so feed must run before any capture can happen.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Captures hotbar item icons on Fabric 1.21.6 by replaying a pending
 * GuiRenderState through the live GUI renderer consumer and diffing the
 * hotbar strip of the framebuffer before and after the replay.
 */
public final class Legacy1216PrivateStateCapture {
    /**
     * Hotbar strip rectangle in GUI-scaled pixels, measured from the top-left; beforeGuiRender
     * scales it to framebuffer pixels with the window's framebuffer-to-GUI ratio before reading it
     * back.
     */
    private static final int STRIP_GUI_X = 6;
    private static final int STRIP_GUI_Y = 2;
    private static final int STRIP_GUI_W = 190;
    private static final int STRIP_GUI_H = 30;
    /**
     * Slot geometry in GUI pixels: slot i's item starts at ITEM_X_BASE + i * ITEM_X_STEP, and
     * extractSlot widens it by one pixel to the left and top and uses an ITEM_BOX square, so slot
     * 8 spans x 167 to 185, inside the strip's right edge at 196.
     */
    private static final int ITEM_X_BASE = 16;
    private static final int ITEM_X_STEP = 19;
    private static final int ITEM_Y = 8;
    private static final int ITEM_BOX = 18;
    /**
     * Side length of every published PNG; extractSlot fits each icon into OUTPUT - 8 pixels and
     * centres it, leaving a margin of at least four pixels.
     */
    private static final int OUTPUT = 64;
    /**
     * OpenGL enum values handed to the reflective GL wrappers below.
     */
    private static final int GL_FRAMEBUFFER = 0x8D40;
    private static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    private static final int GL_DRAW_FRAMEBUFFER = 0x8CA9;
    private static final int GL_FRAMEBUFFER_BINDING = 0x8CA6;
    private static final int GL_COLOR_ATTACHMENT0 = 0x8CE0;
    private static final int GL_FRAMEBUFFER_COMPLETE = 0x8CD5;
    private static final int GL_TEXTURE_2D = 0x0DE1;
    private static final int GL_TEXTURE_BINDING_2D = 0x8069;
    private static final int GL_TEXTURE_MIN_FILTER = 0x2801;
    private static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    private static final int GL_NEAREST = 0x2600;
    private static final int GL_RGBA8 = 0x8058;
    private static final int GL_RGBA = 0x1908;
    private static final int GL_UNSIGNED_BYTE = 0x1401;
    private static final int GL_RENDERBUFFER = 0x8D41;
    private static final int GL_DEPTH24_STENCIL8 = 0x88F0;
    private static final int GL_DEPTH_STENCIL_ATTACHMENT = 0x821A;
    private static final int GL_COLOR_BUFFER_BIT = 0x00004000;
    private static final int GL_DEPTH_BUFFER_BIT = 0x00000100;
    private static final int GL_STENCIL_BUFFER_BIT = 0x00000400;

    /**
     * Method name set by beforeGuiRenderExact for the length of one beforeGuiRender call; when
     * non-null, findExecutingConsumer tries that exact name before scoring every candidate.
     */
    private static volatile String droidBridge$exactConsumerName = null;

    /**
     * State armed by feed and replayed by beforeGuiRender; null means no capture is pending. It is
     * cleared after a publish, after too many consumer attempts, or when no hotbar keys are
     * present.
     */
    private static volatile Object pendingState;
    private static volatile Object pendingGraphics;
    /**
     * One-shot log guards: each message prints at most once per run, and loggedFailure is shared
     * between the no-pixels message and logFailure.
     */
    private static volatile boolean loggedArmed;
    private static volatile boolean loggedSuccess;
    private static volatile boolean loggedFailure;
    private static volatile boolean loggedDirectRenderer;
    private static volatile boolean loggedRendererMissing;
    private static volatile boolean loggedConsumer;
    /**
     * Count of consumer matches since feed last armed a state; beforeGuiRender drops the pending
     * state once it passes 12.
     */
    private static volatile int pendingConsumerAttempts;
    private static volatile Object cachedRenderer;
    /**
     * System.nanoTime deadline before which feed returns at once; feed pushes it 500 ms ahead on
     * every call that gets past the check.
     */
    private static volatile long nextDirectAttemptNanos;

    /**
     * Set only while invokeSameGuiRender runs, so a hook that fires again on the replayed call
     * returns at once instead of capturing recursively.
     */
    private static final ThreadLocal<Boolean> REENTER = new ThreadLocal<Boolean>();

    private static int captureFbo;
    private static int captureTex;
    private static int captureDepth;
    private static int captureW;
    private static int captureH;
    /**
     * Framebuffer and texture holding the strip pixels from before the replay; created lazily,
     * recreated only when the crop size changes, and blitted back by restoreBackup.
     */
    private static int backupFbo;
    private static int backupTex;
    private static int backupW;
    private static int backupH;

    private Legacy1216PrivateStateCapture() {}

    /**
     * Arms a capture from the arguments of a GUI call. It finds the graphics object among args,
     * resolves the client, swaps in a fresh graphics object, runs the hotbar tap with it, and
     * stores that object's GUI state as pendingState when some hotbar key still has no PNG. Every
     * Throwable is caught and logged once.
     */
    public static void feed(Object[] args) {
        try {
            long now = System.nanoTime();
            // Throttle: the deadline moves before any lookup, so calls that bail out later still
            // count and at most one attempt runs per 500 ms; calls at 0 ms and 300 ms give one
            // attempt, the next comes at 500 ms or later.
            if (now < nextDirectAttemptNanos) return;
            nextDirectAttemptNanos = now + 500_000_000L;

            Object originalGraphics = findGraphics(args);
            if (originalGraphics == null) return;

            Object client = minecraftClient(originalGraphics.getClass().getClassLoader());
            if (client == null) return;

            // Use a fresh Graphics instance instead of the screen-owned one.
            Object graphics = LegacyDrawContextFactory.create(client);
            // A null or identical result would mean replaying the screen's own state, so the
            // attempt is abandoned.
            if (graphics == null || graphics == originalGraphics) return;

            // The state is taken from the fresh graphics before the tap runs, so it is the object
            // held by the graphics that the tap receives.
            Object state = findGuiState(graphics);
            if (state == null) return;
            // Copies the arguments so the caller's array is left unchanged, then replaces the
            // first graphics-like entry with the fresh graphics.
            Object[] targetArgs = args == null ? new Object[]{graphics} : args.clone();
            boolean graphicsFound = false;
            for (int i = 0; i < targetArgs.length; i++) {
                if (targetArgs[i] == originalGraphics || isGraphics(targetArgs[i])) {
                    targetArgs[i] = graphics;
                    graphicsFound = true;
                    break;
                }
            }
            if (!graphicsFound) {
                Object[] expanded = new Object[targetArgs.length + 1];
                expanded[0] = graphics;
                System.arraycopy(targetArgs, 0, expanded, 1, targetArgs.length);
                targetArgs = expanded;
            }

            // The tap receives the substituted arguments; KEYS is read only after this call
            // returns.
            Legacy1216HotbarTap.feed(targetArgs);

            // Nine hotbar keys, null or empty for slots without one; nothing is armed when every
            // entry is empty.
            String[] keys = keysSnapshot();
            boolean keysPresent = false;
            for (String key : keys) {
                if (key != null && !key.isEmpty()) { keysPresent = true; break; }
            }
            if (!keysPresent) return;

            // Arms only if at least one non-empty key has no PNG in the published map.
            if (!needsCapture(keys)) return;

            // Arming resets the attempt counter so the new state gets a full 12 consumer tries.
            pendingGraphics = graphics;
            pendingState = state;
            pendingConsumerAttempts = 0;
        } catch (Throwable t) {
            logFailure("private-state feed", t);
        }
    }

    /**
     * Called before a GUI renderer method runs. With a state pending, it finds the renderer's
     * consumer method and replays that consumer with the pending state, saving and reading the
     * hotbar strip before and after. It turns the per-slot pixel differences into PNGs and
     * publishes them. Once the capture has started, the finally block tries to restore the strip
     * and viewport.
     */
    public static void beforeGuiRender(Object renderer, Object[] args) {
        if (renderer == null) return;
        // Returns during the replay itself: REENTER marks the nested call, and args that already
        // contain the pending state mark a call carrying it.
        if (Boolean.TRUE.equals(REENTER.get())) return;
        Object state = pendingState;
        if (state == null) return;
        if (containsIdentity(args, state)) return;

        String[] keys = keysSnapshot();
        boolean keysPresent = false;
        for (String key : keys) {
            if (key != null && !key.isEmpty()) { keysPresent = true; break; }
        }
        // Without keys nothing could be published, so the pending state is dropped rather than
        // retried.
        if (!keysPresent) {
            pendingState = null;
            pendingGraphics = null;
            return;
        }

        // Find the consumer method on the executing renderer's class hierarchy.
        Method consumer = findExecutingConsumer(renderer, args, state);
        // A call with no matching consumer does not use up an attempt; the state stays armed for a
        // later renderer call.
        if (consumer == null) {
            return;
        }

        // Each matched call uses one attempt; on the 13th the state is dropped, so a state that
        // never yields pixels stops costing a replay every frame.
        int attempts = ++pendingConsumerAttempts;
        if (attempts > 12) {
            pendingState = null;
            pendingGraphics = null;
            return;
        }

        if (!loggedConsumer) {
            loggedConsumer = true;
            System.out.println("[DroidBridgeDualScreen] 1.21.6 matched REAL GuiRenderState consumer: "
                    + renderer.getClass().getName() + "." + consumer.getName() + signature(consumer));
        }

        // Declared outside the try so the finally block can restore the framebuffer binding, strip
        // and viewport, whatever point the capture reached.
        int previousFbo = 0;
        int fbW = 0;
        int fbH = 0;
        int guiW = 0;
        int guiH = 0;
        int cropX = 0;
        int cropY = 0;
        int cropW = 0;
        int cropH = 0;
        boolean blitted = false;
        boolean published = false;
        Object client = null;
        ByteBuffer beforeBytes = null;
        ByteBuffer afterBytes = null;
        try {
            client = minecraftClient(renderer.getClass().getClassLoader());
            int[] size = framebufferAndGuiSize(client);
            fbW = size[0];
            fbH = size[1];
            guiW = size[2];
            guiH = size[3];
            // Any zero size returns before GL is touched.
            if (fbW <= 0 || fbH <= 0 || guiW <= 0 || guiH <= 0) return;

            // Framebuffer pixels per GUI pixel; with a 1920x1080 framebuffer and a 480x270 GUI
            // both are 4.0.
            double sx = fbW / (double) guiW;
            double sy = fbH / (double) guiH;
            // Hotbar strip bounds in GUI coordinates.
            int guiLeft = STRIP_GUI_X;
            int guiRight = STRIP_GUI_X + STRIP_GUI_W;
            int guiTop = STRIP_GUI_Y;
            int guiBottom = STRIP_GUI_Y + STRIP_GUI_H;
            // Crop in OpenGL's bottom-up framebuffer coordinates. With scale 4 on a
            // 1080-pixel-high framebuffer, cropX = 24 and cropW = 784 - 24 = 760. GUI rows 2..32
            // become 8..128 from the top, so cropY = 1080 - 128 = 952 and cropH = 120. The clamps
            // keep at least one pixel inside the framebuffer.
            cropX = clamp((int)Math.floor(guiLeft * sx), 0, fbW - 1);
            cropW = clamp((int)Math.ceil(guiRight * sx), cropX + 1, fbW) - cropX;
            int topFromOpenGl = clamp((int)Math.floor(guiTop * sy), 0, fbH - 1);
            int bottomFromOpenGl = clamp((int)Math.ceil(guiBottom * sy), topFromOpenGl + 1, fbH);
            cropY = fbH - bottomFromOpenGl;
            cropH = bottomFromOpenGl - topFromOpenGl;
            if (cropW <= 0 || cropH <= 0) return;

            // Loads the LWJGL classes; every GL call below needs this first.
            GL.ensure();
            previousFbo = GL.getInteger(GL_FRAMEBUFFER_BINDING);

            // Back up the strip so it can be restored after the replay, and
            // read it as the baseline for the diff.
            int previousTexture = GL.getInteger(GL_TEXTURE_BINDING_2D);
            // ensureBackup may bind its own framebuffer and texture, so the previous framebuffer
            // is rebound before copying and the texture binding captured above is restored
            // afterwards.
            ensureBackup(cropW, cropH);
            GL.bindFramebuffer(GL_FRAMEBUFFER, previousFbo);
            GL.bindTexture(GL_TEXTURE_2D, backupTex);
            // Copies the crop from the bound framebuffer into the backup texture at its origin;
            // restoreBackup later blits it back to the same place.
            GL.copyTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, cropX, cropY, cropW, cropH);
            GL.bindTexture(GL_TEXTURE_2D, previousTexture);
            // Tightly packed RGBA bytes, four per pixel, in the bottom-up row order glReadPixels
            // returns.
            beforeBytes = direct(cropW * cropH * 4);
            GL.readPixels(cropX, cropY, cropW, cropH, GL_RGBA, GL_UNSIGNED_BYTE, beforeBytes);
            // From here on, the finally block restores the strip from the backup instead of only
            // rebinding.
            blitted = true;

            GL.bindFramebuffer(GL_FRAMEBUFFER, previousFbo);
            if (!loggedArmed) {
                loggedArmed = true;
                System.out.println("[DroidBridgeDualScreen] 1.21.6 private GuiRenderState capture armed; renderer="
                        + renderer.getClass().getName() + " state=" + state.getClass().getName()
                        + " framebuffer=" + fbW + "x" + fbH);
            }

            // REENTER brackets only the replay and is removed in finally, so an exception in the
            // consumer cannot leave this thread's hook disabled.
            REENTER.set(Boolean.TRUE);
            try {
                invokeSameGuiRender(renderer, consumer, args, state);
            } finally {
                REENTER.remove();
            }

            // Read the same crop again after the replay.
            GL.bindFramebuffer(GL_FRAMEBUFFER, previousFbo);
            afterBytes = direct(cropW * cropH * 4);
            GL.readPixels(cropX, cropY, cropW, cropH, GL_RGBA, GL_UNSIGNED_BYTE, afterBytes);
            // The strip counts as changed only if at least six pixels differ by 12 or more in
            // summed RGB; otherwise no slot is extracted.
            boolean changed = changed(beforeBytes, afterBytes);
            String source = changed ? "live-consumer-main-diff" : "none";

            int success = 0;
            int bytes = 0;

            if (changed) {
                // Slots with no key are skipped, and a PNG of 80 bytes or less is not published.
                for (int i = 0; i < 9; i++) {
                    String key = keys[i];
                    if (key == null || key.isEmpty()) continue;
                    byte[] png = extractSlot(afterBytes, beforeBytes, cropW, cropH, cropX, cropY,
                            fbW, fbH, guiW, guiH, i);
                    if (png != null && png.length > 80) {
                        publish(key, png);
                        success++;
                        bytes += png.length;
                    }
                }
            }
            // Only a publish clears the pending state; with zero slots it stays armed for another
            // attempt until the counter runs out.
            if (success > 0) {
                published = true;
            }

            if (success > 0 && !loggedSuccess) {
                loggedSuccess = true;
                System.out.println("[DroidBridgeDualScreen] 1.21.6 captured Minecraft FINISHED GUI item pixels; source="
                        + source + " slots=" + success + " pngBytes=" + bytes);
            } else if (success == 0 && !loggedFailure) {
                loggedFailure = true;
                System.out.println("[DroidBridgeDualScreen] 1.21.6 private GUI renderer produced no capturable item pixels; source="
                        + source + " (real GUI render continues normally)");
            }
        } catch (Throwable t) {
            logFailure("private GuiRenderer capture", t);
        } finally {
            try {
                // Overwrites the replayed drawing with the pixels saved before it and resets the
                // viewport to the whole framebuffer; errors here are swallowed so nothing
                // propagates to the caller.
                if (blitted) {
                    restoreBackup(previousFbo, cropX, cropY, cropW, cropH, fbW, fbH);
                } else if (fbW > 0 && fbH > 0) {
                    GL.bindFramebuffer(GL_FRAMEBUFFER, previousFbo);
                    GL.viewport(0, 0, fbW, fbH);
                }
            } catch (Throwable ignored) {
            }
            if (published) {
                pendingState = null;
                pendingGraphics = null;
            }
        }
    }


    /**
     * Invokes the matched consumer with the pending GuiRenderState in place of
     * its state argument. Other arguments are forwarded when compatible and
     * otherwise defaulted.
     */
    private static void invokeSameGuiRender(Object renderer, Method consumer, Object[] args, Object state) throws Exception {
        if (consumer == null) {
            throw new NoSuchMethodException("No live GuiRenderState consumer");
        }
        consumer.setAccessible(true);
        Class<?>[] types = consumer.getParameterTypes();
        Object[] forwarded = new Object[types.length];
        boolean replacedState = false;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            Object arg = args != null && i < args.length ? args[i] : null;
            // The first parameter typed as a GUI state gets the pending state, even when the live
            // argument at that position is a different state object: params (GuiRenderState, int)
            // with args (liveState, 7) become (pendingState, 7).
            if (!replacedState && isGuiStateType(type, state)) {
                forwarded[i] = state;
                replacedState = true;
            } else if (arg != null && wrap(type).isInstance(arg)) {
                forwarded[i] = arg;
            } else if (type == boolean.class) {
                forwarded[i] = Boolean.FALSE;
            } else if (type == int.class) {
                forwarded[i] = 0;
            } else if (type == float.class) {
                forwarded[i] = 0.0F;
            } else if (type == double.class) {
                forwarded[i] = 0.0D;
            } else if (type == long.class) {
                forwarded[i] = 0L;
            } else if (type == short.class) {
                forwarded[i] = (short)0;
            } else if (type == byte.class) {
                forwarded[i] = (byte)0;
            } else if (type == char.class) {
                forwarded[i] = (char)0;
            } else {
                // Other reference parameters take the caller's argument as given, or null when
                // args is shorter than the parameter list.
                forwarded[i] = arg;
            }
        }
        // Without a state parameter the replay would just repeat the ordinary call, so it is
        // refused with an exception that beforeGuiRender logs.
        if (!replacedState) {
            throw new NoSuchMethodException("Live consumer has no GuiRenderState argument");
        }
        consumer.invoke(renderer, forwarded);
    }

    /**
     * Picks the consumer method. It first tries the exact name set by beforeGuiRenderExact.
     * Failing that, it takes the best-scoring non-static void method declared anywhere from the
     * runtime class up whose parameter count equals args.length, that has a GUI-state parameter
     * and that accepts every argument.
     */
    private static Method findExecutingConsumer(Object renderer, Object[] args, Object state) {
        if (droidBridge$exactConsumerName != null) {
            Method exact = droidBridge$findExactConsumer(renderer, args, state, droidBridge$exactConsumerName);
            if (exact != null) return exact;
        }
        if (renderer == null || args == null || state == null) return null;
        Method best = null;
        int bestScore = Integer.MIN_VALUE;
        // The walk starts at the runtime class and only a strictly higher score replaces best, so
        // on a tie the most derived declaration wins.
        for (Class<?> cls = renderer.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            Method[] methods;
            try {
                methods = cls.getDeclaredMethods();
            } catch (Throwable ignored) {
                continue;
            }
            for (Method method : methods) {
                try {
                    if (Modifier.isStatic(method.getModifiers())
                            || method.getReturnType() != void.class) continue;
                    String name = method.getName();
                    // Skip this mod's own methods and injected mixin handlers.
                    if (name.startsWith("droidBridge$") || name.startsWith("handler$")) continue;
                    Class<?>[] params = method.getParameterTypes();
                    if (params.length != args.length) continue;
                    boolean compatible = true;
                    boolean hasState = false;
                    int score = 0;
                    for (int i = 0; i < params.length; i++) {
                        Class<?> type = params[i];
                        Object arg = args[i];
                        if (isGuiStateType(type, state)) {
                            hasState = true;
                            // A state parameter already holding the pending state marks the replay
                            // call, so that method cannot be chosen.
                            if (arg == state) { compatible = false; break; }
                            if (arg != null && !wrap(type).isInstance(arg)) {
                                compatible = false;
                                break;
                            }
                            // Scoring gives 20 per state parameter, 4 per argument whose class
                            // equals the boxed parameter type, 1 per subtype match and nothing for
                            // null. Params (GuiRenderState, int) with args (otherState, Integer)
                            // score 20 + 4 = 24, plus 2 for a method_ name.
                            score += 20;
                        } else if (arg == null) {
                            // A null argument fits any reference parameter but no primitive one.
                            if (type.isPrimitive()) { compatible = false; break; }
                        } else if (!wrap(type).isInstance(arg)) {
                            compatible = false;
                            break;
                        } else {
                            score += arg.getClass() == wrap(type) ? 4 : 1;
                        }
                    }
                    if (!compatible || !hasState) continue;
                    if (name.startsWith("method_")) score += 2;
                    if (score > bestScore) {
                        bestScore = score;
                        best = method;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return best;
    }

    /**
     * True when the parameter type accepts the given state, and also by name alone when the type's
     * name is the listed one or ends in GuiRenderState, regardless of the state's class.
     */
    private static boolean isGuiStateType(Class<?> type, Object state) {
        if (type == null) return false;
        if (state != null && type.isInstance(state)) return true;
        String name = type.getName();
        return "net.minecraft.class_11246".equals(name) || name.endsWith("GuiRenderState");
    }

    /**
     * Builds a parameter list such as (int,java.lang.Object) for the consumer log line.
     */
    private static String signature(Method method) {
        StringBuilder sb = new StringBuilder("(");
        Class<?>[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(params[i].getName());
        }
        return sb.append(')').toString();
    }

    /**
     * Cuts slot index out of the after-replay crop and keeps pixels that differ from the baseline.
     * It trims them to their bounding box, scales that box to fit a centred 56-pixel square in a
     * 64x64 image, and encodes it as PNG. Returns null when the slot lies outside the crop, no
     * pixel is kept, or the box covers fewer than six pixels.
     */
    private static byte[] extractSlot(ByteBuffer source, ByteBuffer baseline, int cropW, int cropH,
            int cropX, int cropY, int fbW, int fbH, int guiW, int guiH, int index) throws Exception {
        double sx = fbW / (double) guiW;
        double sy = fbH / (double) guiH;
        // Slot box in GUI pixels, one pixel left of and above the item position; slot 0 spans x
        // 15..33 and y 7..25.
        int slotL = ITEM_X_BASE + index * ITEM_X_STEP - 1;
        int slotR = slotL + ITEM_BOX;
        int slotT = ITEM_Y - 1;
        int slotB = slotT + ITEM_BOX;
        // Converted to crop-relative framebuffer pixels: with scale 4 and the crop traced in
        // beforeGuiRender (cropX 24, cropY 952, fbH 1080), slot 0 becomes columns 36..108 and rows
        // 28..100, a 72x72 block.
        int left = clamp((int)Math.floor(slotL * sx) - cropX, 0, cropW);
        int right = clamp((int)Math.ceil(slotR * sx) - cropX, 0, cropW);
        // GUI y points down and OpenGL y points up, so the slot's lower GUI edge gives the lower
        // GL row and its upper edge the upper one.
        int guiTopFromGl = fbH - (int)Math.ceil(slotB * sy);
        int guiBottomFromGl = fbH - (int)Math.floor(slotT * sy);
        int top = clamp(guiTopFromGl - cropY, 0, cropH);
        int bottom = clamp(guiBottomFromGl - cropY, 0, cropH);
        if (right <= left || bottom <= top) return null;

        int w = right - left;
        int h = bottom - top;
        int[] local = new int[w * h];
        int minX = w;
        int minY = h;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < h; y++) {
            // glReadPixels rows are bottom-up. Convert to top-down final image.
            int srcY = bottom - 1 - y;
            for (int x = 0; x < w; x++) {
                // Offsets index the crop buffer, whose rows are cropW pixels wide, so left + x
                // selects the column inside the full crop row.
                int offset = (srcY * cropW + left + x) * 4;
                int r = unsigned(source, offset); int g = unsigned(source, offset + 1); int b = unsigned(source, offset + 2); int a = unsigned(source, offset + 3);
                boolean item;
                if (baseline != null) {
                    int baseR = unsigned(baseline, offset); int baseG = unsigned(baseline, offset + 1); int baseB = unsigned(baseline, offset + 2); int baseA = unsigned(baseline, offset + 3);
                    // Summed absolute RGBA difference from the baseline; 12 or more marks an item
                    // pixel. Alpha is rebuilt from the difference: delta 12 gives 36, raised to
                    // 180; delta 70 gives 210; delta 100 or more is capped at 255. Colour channels
                    // keep their after-replay values.
                    int delta = Math.abs(r - baseR) + Math.abs(g - baseG) + Math.abs(b - baseB) + Math.abs(a - baseA);
                    item = delta >= 12;
                    a = item ? Math.max(180, Math.min(255, delta * 3)) : 0;
                } else {
                    // Without a baseline any channel above 5 counts, and a kept pixel with zero
                    // alpha is made opaque.
                    item = a > 5 || r > 5 || g > 5 || b > 5;
                    if (item && a == 0) a = 255;
                }
                if (!item) continue;
                // Packed with red in the top byte down to alpha in the low byte, the order png
                // writes; unset entries stay 0, which is fully transparent.
                local[y * w + x] = (r << 24) | (g << 16) | (b << 8) | a;
                if (x < minX) minX = x; if (x > maxX) maxX = x;
                if (y < minY) minY = y; if (y > maxY) maxY = y;
            }
        }
        // A bounding box still at its start values means no pixel was kept.
        if (maxX < minX || maxY < minY) return null;
        int cw = maxX - minX + 1;
        int ch = maxY - minY + 1;
        if (cw * ch < 6) return null;
        int target = OUTPUT - 8;
        // Uniform scale so the longer side becomes 56; a 20x10 box gives scale 2.8, a 56x28 image,
        // and offsets 4 and 18 in the 64x64 output.
        double scale = target / (double)Math.max(cw, ch);
        int tw = Math.max(1, (int)Math.round(cw * scale));
        int th = Math.max(1, (int)Math.round(ch * scale));
        int ox = (OUTPUT - tw) / 2;
        int oy = (OUTPUT - th) / 2;
        int[] output = new int[OUTPUT * OUTPUT];
        for (int y = 0; y < th; y++) {
            // Nearest-neighbour sampling: output row y reads source row y * ch / th, clamped to
            // the box; the long cast keeps the product from overflowing.
            int sourceY = minY + Math.min(ch - 1, (int)(((long)y * ch) / th));
            for (int x = 0; x < tw; x++) {
                int sourceX = minX + Math.min(cw - 1, (int)(((long)x * cw) / tw));
                output[(oy + y) * OUTPUT + ox + x] = local[sourceY * w + sourceX];
            }
        }
        return png(output, OUTPUT, OUTPUT);
    }

    /**
     * Stores the PNG under key in FabricStackIconCapture's static PNG map by reflection, then
     * removes the key from its PENDING set and FAILED_AT map when those fields exist. A missing
     * PNG field throws to the caller; errors on the other two are ignored.
     */
    private static void publish(String key, byte[] png) throws Exception {
        Class<?> capture = FabricStackIconCapture.class;
        Field pngs = capture.getDeclaredField("PNG");
        pngs.setAccessible(true);
        ((Map<String, byte[]>)pngs.get(null)).put(key, png);
        try {
            Field pending = capture.getDeclaredField("PENDING");
            pending.setAccessible(true);
            ((Set<String>)pending.get(null)).remove(key);
        } catch (Throwable ignored) {
        }
        try {
            Field failed = capture.getDeclaredField("FAILED_AT");
            failed.setAccessible(true);
            ((Map<String, Long>)failed.get(null)).remove(key);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies the static KEYS array of Legacy1216HotbarTap into a fresh nine-entry array. A missing
     * field or failed read gives all nulls, a shorter source leaves trailing nulls, and a longer
     * one is cut to nine.
     */
    private static String[] keysSnapshot() {
        String[] result = new String[9];
        try {
            Field field = Legacy1216HotbarTap.class.getDeclaredField("KEYS");
            field.setAccessible(true);
            String[] source = (String[])field.get(null);
            if (source != null) System.arraycopy(source, 0, result, 0, Math.min(result.length, source.length));
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Reads the published PNG map by reflection. If the map is null, every non-empty key needs
     * capture; if the field cannot be read, the answer is true, so a reflection failure never
     * blocks arming.
     */
    private static boolean needsCapture(String[] keys) {
        try {
            Field field = FabricStackIconCapture.class.getDeclaredField("PNG");
            field.setAccessible(true);
            Map<String, byte[]> pngs = (Map<String, byte[]>)field.get(null);
            for (String key : keys) {
                // A capture is needed as soon as any hotbar key has no cached PNG.
                if (key != null && !key.isEmpty() && (pngs == null || !pngs.containsKey(key))) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static Object findRenderer(Object client) {
        if (client == null) return null;
        if (cachedRenderer != null && "net.minecraft.class_11228".equals(cachedRenderer.getClass().getName())) {
            return cachedRenderer;
        }
        Object found = findRendererRecursive(client, 0, new IdentityHashMap<Object, Boolean>());
        if (found != null) cachedRenderer = found;
        return found;
    }

    private static Object findRendererRecursive(Object object, int depth, IdentityHashMap<Object, Boolean> seen) {
        if (object == null || depth > 2 || seen.put(object, Boolean.TRUE) != null) return null;
        Class<?> type = object.getClass();
        if ("net.minecraft.class_11228".equals(type.getName()) || type.getName().endsWith("GuiRenderer")) {
            return object;
        }
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            Field[] fields = current.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                String typeName = field.getType().getName();
                if (typeName.startsWith("java.")
                        || typeName.startsWith("javax.")
                        || typeName.startsWith("sun.")) continue;
                try {
                    field.setAccessible(true);
                    Object nested = field.get(object);
                    if (nested == null) continue;
                    String nestedClass = nested.getClass().getName();
                    if ("net.minecraft.class_11228".equals(nestedClass)
                            || nestedClass.endsWith("GuiRenderer")) {
                        return nested;
                    }
                    if (depth < 2 && nestedClass.startsWith("net.minecraft.")) {
                        Object discovered = findRendererRecursive(nested, depth + 1, seen);
                        if (discovered != null) return discovered;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Returns the first argument that isGraphics accepts, or null.
     */
    private static Object findGraphics(Object[] args) {
        if (args == null) return null;
        for (Object arg : args) if (isGraphics(arg)) return arg;
        return null;
    }

    /**
     * Decided by the runtime class name alone: the listed name, or a name ending in DrawContext or
     * GuiGraphics.
     */
    private static boolean isGraphics(Object object) {
        if (object == null) return false;
        String name = object.getClass().getName();
        return "net.minecraft.class_332".equals(name)
                || name.endsWith("DrawContext")
                || name.endsWith("GuiGraphics");
    }

    /**
     * Scans the non-primitive instance fields of the graphics object's class and superclasses.
     * Returns the first non-null value whose class is named as a GUI state or declares
     * method_70920 with one parameter.
     */
    private static Object findGuiState(Object graphics) {
        if (graphics == null) return null;
        for (Class<?> current = graphics.getClass(); current != null && current != Object.class; current = current.getSuperclass()) {
            Field[] fields = current.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(graphics);
                    if (value == null) continue;
                    String name = value.getClass().getName();
                    if ("net.minecraft.class_11246".equals(name)
                            || name.endsWith("GuiRenderState")
                            || hasCollector(value.getClass())) return value;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Only methods declared directly on the value's class are checked, not inherited ones.
     */
    private static boolean hasCollector(Class<?> type) {
        Method[] methods = type.getDeclaredMethods();
        for (Method method : methods) {
            if ("method_70920".equals(method.getName()) && method.getParameterTypes().length == 1)
                return true;
        }
        return false;
    }

    /**
     * Compares by reference identity, not equals, so an equal but distinct state does not count.
     */
    private static boolean containsIdentity(Object[] args, Object target) {
        if (args == null) return false;
        for (Object value : args) if (value == target) return true;
        return false;
    }

    /**
     * Loads the client class by the first of three names that resolves, then returns the first
     * non-null result of a static no-argument method bearing one of three names. If no class
     * loads, the last ClassNotFoundException reaches the caller; null means no accessor returned
     * an instance.
     */
    private static Object minecraftClient(ClassLoader loader) throws Exception {
        Class<?> client;
        try { client = Class.forName("net.minecraft.class_310", true, loader); }
        catch (Throwable ignored) {
            try { client = Class.forName("net.minecraft.client.MinecraftClient", true, loader); }
            catch (Throwable ignored2) { client = Class.forName("net.minecraft.client.Minecraft", true, loader); }
        }
        String[] names = new String[] {"method_1551", "getInstance", "m_91087_"};
        for (String name : names) {
            Method[] methods = client.getDeclaredMethods();
            for (Method method : methods) {
                if (name.equals(method.getName()) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterTypes().length == 0) {
                    method.setAccessible(true);
                    Object result = method.invoke(null);
                    if (result != null) return result;
                }
            }
        }
        return null;
    }

    /**
     * Returns {framebuffer width, framebuffer height, GUI width, GUI height} from the window, each
     * read through the first accessor name that exists; a missing or non-numeric accessor yields
     * 0. Only a missing window throws.
     */
    private static int[] framebufferAndGuiSize(Object client) throws Exception {
        Object window = invokeNoArgs(client, "method_22683", "getWindow", "window");
        if (window == null) throw new IllegalStateException("Minecraft window unavailable");
        int fbW = intNoArgs(window, "method_4489", "getFramebufferWidth", "getWidth");
        int fbH = intNoArgs(window, "method_4506", "getFramebufferHeight", "getHeight");
        int guiW = intNoArgs(window, "method_4486", "getScaledWidth", "getGuiScaledWidth");
        int guiH = intNoArgs(window, "method_4502", "getScaledHeight", "getGuiScaledHeight");
        // Fall back to the framebuffer size when the scaled size is unavailable.
        if (guiW <= 0) guiW = fbW;
        if (guiH <= 0) guiH = fbH;
        return new int[]{fbW, fbH, guiW, guiH};
    }

    /**
     * For each name in order, walks the class chain from the runtime class and returns the result
     * of the first declared no-argument method found. A lookup or invoke failure moves on to the
     * superclass, then to the next name. A found method that returns null ends the search with
     * null.
     */
    private static Object invokeNoArgs(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            Class<?> current = target.getClass();
            while (current != null && current != Object.class) {
                try {
                    Method method = current.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method.invoke(target);
                } catch (Throwable ignored) { current = current.getSuperclass(); }
            }
        }
        return null;
    }

    /**
     * Non-numeric or null results become 0, which callers treat as unavailable.
     */
    private static int intNoArgs(Object target, String... names) {
        Object value = invokeNoArgs(target, names);
        return value instanceof Number ? ((Number)value).intValue() : 0;
    }

    private static void ensureCapture(int w, int h) throws Exception {
        if (captureFbo != 0 && captureW == w && captureH == h) return;
        if (captureFbo != 0) {
            try {
                GL.deleteFramebuffers(captureFbo);
                GL.deleteTextures(captureTex);
                GL.deleteRenderbuffers(captureDepth);
            } catch (Throwable ignored) {}
        }
        captureFbo = GL.genFramebuffers();
        captureTex = GL.genTextures();
        captureDepth = GL.genRenderbuffers();
        captureW = w;
        captureH = h;
        GL.bindTexture(GL_TEXTURE_2D, captureTex);
        GL.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        GL.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        GL.texImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        GL.bindFramebuffer(GL_FRAMEBUFFER, captureFbo);
        GL.framebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, captureTex, 0);
        GL.bindRenderbuffer(GL_RENDERBUFFER, captureDepth);
        GL.renderbufferStorage(GL_RENDERBUFFER, GL_DEPTH24_STENCIL8, w, h);
        GL.framebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_STENCIL_ATTACHMENT, GL_RENDERBUFFER, captureDepth);
        int status = GL.checkFramebufferStatus(GL_FRAMEBUFFER);
        if (status != GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("capture FBO status=0x" + Integer.toHexString(status));
    }

    /**
     * Creates an RGBA8 texture of w by h with nearest filtering, attaches it as colour attachment
     * 0 of a new framebuffer, and throws if that framebuffer is incomplete. Returns early when a
     * backup of the same size exists; a size change deletes the old pair first. Leaves the new
     * framebuffer and texture bound.
     */
    private static void ensureBackup(int w, int h) throws Exception {
        if (backupFbo != 0 && backupW == w && backupH == h) return;
        if (backupFbo != 0) {
            try {
                GL.deleteFramebuffers(backupFbo);
                GL.deleteTextures(backupTex);
            } catch (Throwable ignored) {}
        }
        backupFbo = GL.genFramebuffers();
        backupTex = GL.genTextures();
        backupW = w;
        backupH = h;
        GL.bindTexture(GL_TEXTURE_2D, backupTex);
        GL.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        GL.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        GL.texImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        GL.bindFramebuffer(GL_FRAMEBUFFER, backupFbo);
        GL.framebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, backupTex, 0);
        int status = GL.checkFramebufferStatus(GL_FRAMEBUFFER);
        if (status != GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("backup FBO status=0x" + Integer.toHexString(status));
    }

    /**
     * Blits the saved w by h backup from its origin back to (x, y) in the previous framebuffer
     * with nearest filtering. It then rebinds that framebuffer for reading and drawing and resets
     * the viewport to the full framebuffer.
     */
    private static void restoreBackup(int previousFbo, int x, int y, int w, int h, int viewportW, int viewportH)
            throws Exception {
        GL.bindFramebuffer(GL_READ_FRAMEBUFFER, backupFbo);
        GL.bindFramebuffer(GL_DRAW_FRAMEBUFFER, previousFbo);
        GL.blitFramebuffer(0, 0, w, h, x, y, x + w, y + h, GL_COLOR_BUFFER_BIT, GL_NEAREST);
        GL.bindFramebuffer(GL_FRAMEBUFFER, previousFbo);
        GL.viewport(0, 0, viewportW, viewportH);
    }

    /**
     * Reflective bridge to LWJGL's static GL11C and GL30C methods; ensure must run before any
     * other call, since call would otherwise receive a null class.
     */
    private static final class GL {
        private static Class<?> gl11;
        private static Class<?> gl30;

        private static void ensure() throws Exception {
            if (gl11 != null) return;
            gl11 = Class.forName("org.lwjgl.opengl.GL11C");
            gl30 = Class.forName("org.lwjgl.opengl.GL30C");
        }

        private static Object call(Class<?> cls, String name, Class<?>[] parameters, Object... args)
                throws Exception {
            // The method is looked up on every call by name and exact parameter types, which
            // selects among LWJGL's overloads.
            return cls.getMethod(name, parameters).invoke(null, args);
        }

        private static int getInteger(int name) throws Exception {
            return ((Number)call(gl11, "glGetInteger", new Class<?>[]{int.class}, name)).intValue();
        }

        private static int genTextures() throws Exception {
            // The no-argument overload returns one new name directly.
            return ((Number)call(gl11, "glGenTextures", new Class<?>[0])).intValue();
        }

        private static void deleteTextures(int id) throws Exception {
            call(gl11, "glDeleteTextures", new Class<?>[]{int.class}, id);
        }

        private static void bindTexture(int target, int id) throws Exception {
            call(gl11, "glBindTexture", new Class<?>[]{int.class, int.class}, target, id);
        }

        private static void texParameteri(int target, int name, int value) throws Exception {
            call(gl11, "glTexParameteri", new Class<?>[]{int.class, int.class, int.class}, target, name, value);
        }

        private static void texImage2D(int target, int level, int internalFormat, int w, int h,
                int border, int format, int type, ByteBuffer buffer) throws Exception {
            call(gl11, "glTexImage2D", new Class<?>[]{int.class, int.class, int.class, int.class,
                    int.class, int.class, int.class, int.class, ByteBuffer.class},
                    target, level, internalFormat, w, h, border, format, type, buffer);
        }


        private static void copyTexSubImage2D(int target, int level, int x, int y, int readX, int readY,
                int w, int h) throws Exception {
            call(gl11, "glCopyTexSubImage2D", new Class<?>[]{int.class, int.class, int.class,
                    int.class, int.class, int.class, int.class, int.class}, target, level, x, y, readX, readY, w, h);
        }
        private static void readPixels(int x, int y, int w, int h, int format, int type,
                ByteBuffer buffer) throws Exception {
            // clear resets position and limit so the pixels land from offset 0 across the whole
            // buffer, whatever earlier use left behind.
            buffer.clear();
            call(gl11, "glReadPixels", new Class<?>[]{int.class, int.class, int.class, int.class,
                    int.class, int.class, ByteBuffer.class}, x, y, w, h, format, type, buffer);
        }

        private static void viewport(int x, int y, int w, int h) throws Exception {
            call(gl11, "glViewport", new Class<?>[]{int.class, int.class, int.class, int.class}, x, y, w, h);
        }

        private static void clearColor(float r, float g, float b, float a) throws Exception {
            call(gl11, "glClearColor", new Class<?>[]{float.class, float.class, float.class, float.class}, r, g, b, a);
        }

        private static void clear(int mask) throws Exception {
            call(gl11, "glClear", new Class<?>[]{int.class}, mask);
        }

        private static int genFramebuffers() throws Exception {
            return ((Number)call(gl30, "glGenFramebuffers", new Class<?>[0])).intValue();
        }

        private static void deleteFramebuffers(int id) throws Exception {
            call(gl30, "glDeleteFramebuffers", new Class<?>[]{int.class}, id);
        }

        private static void bindFramebuffer(int target, int id) throws Exception {
            call(gl30, "glBindFramebuffer", new Class<?>[]{int.class, int.class}, target, id);
        }

        private static void framebufferTexture2D(int target, int attachment, int textureTarget,
                int texture, int level) throws Exception {
            call(gl30, "glFramebufferTexture2D", new Class<?>[]{int.class, int.class, int.class,
                    int.class, int.class}, target, attachment, textureTarget, texture, level);
        }

        private static int checkFramebufferStatus(int target) throws Exception {
            return ((Number)call(gl30, "glCheckFramebufferStatus", new Class<?>[]{int.class}, target)).intValue();
        }

        private static int genRenderbuffers() throws Exception {
            return ((Number)call(gl30, "glGenRenderbuffers", new Class<?>[0])).intValue();
        }

        private static void deleteRenderbuffers(int id) throws Exception {
            call(gl30, "glDeleteRenderbuffers", new Class<?>[]{int.class}, id);
        }

        private static void bindRenderbuffer(int target, int id) throws Exception {
            call(gl30, "glBindRenderbuffer", new Class<?>[]{int.class, int.class}, target, id);
        }

        private static void renderbufferStorage(int target, int internalFormat, int w, int h)
                throws Exception {
            call(gl30, "glRenderbufferStorage", new Class<?>[]{int.class, int.class, int.class, int.class},
                    target, internalFormat, w, h);
        }

        private static void framebufferRenderbuffer(int target, int attachment, int renderbufferTarget,
                int renderbuffer) throws Exception {
            call(gl30, "glFramebufferRenderbuffer", new Class<?>[]{int.class, int.class, int.class,
                    int.class}, target, attachment, renderbufferTarget, renderbuffer);
        }

        private static void blitFramebuffer(int x0, int y0, int x1, int y1, int dx0, int dy0, int dx1,
                int dy1, int mask, int filter) throws Exception {
            call(gl30, "glBlitFramebuffer", new Class<?>[]{int.class, int.class, int.class, int.class,
                    int.class, int.class, int.class, int.class, int.class, int.class},
                    x0, y0, x1, y1, dx0, dy0, dx1, dy1, mask, filter);
        }
    }

    /**
     * Direct buffer, since LWJGL hands the buffer's native memory to GL.
     */
    private static ByteBuffer direct(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    /**
     * Masks the signed byte to the range 0..255.
     */
    private static int unsigned(ByteBuffer buffer, int offset) {
        return buffer.get(offset) & 0xFF;
    }

    private static boolean hasPixels(ByteBuffer buffer) {
        if (buffer == null) return false;
        for (int i = 0; i + 3 < buffer.capacity(); i += 4) {
            if (unsigned(buffer, i + 3) > 8 && (unsigned(buffer, i) > 3 || unsigned(buffer, i + 1) > 3 || unsigned(buffer, i + 2) > 3)) return true;
        }
        return false;
    }

    /**
     * Compares RGB only, ignoring alpha, pixel by pixel. Returns true at the sixth pixel whose
     * summed channel difference is 12 or more, and false for null or differently sized buffers.
     */
    private static boolean changed(ByteBuffer a, ByteBuffer b) {
        if (a == null || b == null || a.capacity() != b.capacity()) return false;
        int count = 0;
        for (int i = 0; i + 3 < a.capacity(); i += 4) {
            int delta = Math.abs(unsigned(a, i) - unsigned(b, i)) + Math.abs(unsigned(a, i + 1) - unsigned(b, i + 1))
                    + Math.abs(unsigned(a, i + 2) - unsigned(b, i + 2));
            if (delta >= 12 && ++count >= 6) return true;
        }
        return false;
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Boxes a primitive class so isInstance can test a boxed argument, since Class.isInstance on a
     * primitive type is always false.
     */
    private static Class<?> wrap(Class<?> primitive) {
        if (!primitive.isPrimitive()) return primitive;
        if (primitive == int.class) return Integer.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        if (primitive == long.class) return Long.class;
        if (primitive == short.class) return Short.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == char.class) return Character.class;
        return primitive;
    }

    /**
     * Encodes packed RGBA pixels as an 8-bit RGBA PNG. Each scanline gets filter byte 0 and four
     * channel bytes per pixel, and the whole block is zlib-compressed at level 6. The PNG
     * signature is then followed by IHDR, one IDAT and IEND chunks.
     */
    private static byte[] png(int[] pixels, int w, int h) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream((w * 4 + 1) * h);
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int argb = pixels[y * w + x];
                raw.write((argb >>> 24) & 255);
                raw.write((argb >>> 16) & 255);
                raw.write((argb >>> 8) & 255);
                raw.write(argb & 255);
            }
        }
        Deflater deflater = new Deflater(6);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(raw.size() / 2);
        byte[] buffer = new byte[4096];
        // The break stops the loop if a deflate call produces no output before finished() turns
        // true.
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            if (n <= 0) break;
            compressed.write(buffer, 0, n);
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeLong(0x89504E470D0A1A0AL);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(w);
        headerData.writeInt(h);
        // Bit depth 8 and colour type 6 (RGBA), then compression, filter and interlace methods 0.
        headerData.writeByte(8);
        headerData.writeByte(6);
        headerData.writeByte(0);
        headerData.writeByte(0);
        headerData.writeByte(0);
        chunk(data, "IHDR", header.toByteArray());
        chunk(data, "IDAT", compressed.toByteArray());
        chunk(data, "IEND", new byte[0]);
        data.flush();
        return out.toByteArray();
    }

    /**
     * Writes one PNG chunk: data length, type, data, and a CRC-32 over type and data.
     */
    private static void chunk(DataOutputStream out, String type, byte[] value) throws Exception {
        byte[] name = type.getBytes("US-ASCII");
        out.writeInt(value.length);
        out.write(name);
        out.write(value);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(value);
        out.writeInt((int)crc.getValue());
    }

    /**
     * Prints the root cause of the first failure only; loggedFailure is shared with the no-pixels
     * message in beforeGuiRender, so after either one nothing further is logged here.
     */
    private static void logFailure(String label, Throwable throwable) {
        if (loggedFailure) return;
        loggedFailure = true;
        Throwable root = throwable;
        while (root.getCause() != null) root = root.getCause();
        System.out.println("[DroidBridgeDualScreen] 1.21.6 " + label + " failed safely: " + root);
    }

    /**
     * Uses the same acceptance test as the scoring loop in findExecutingConsumer, restricted to
     * the given name. Returns the first acceptable method found from the runtime class upward,
     * made accessible.
     */
    private static Method droidBridge$findExactConsumer(Object renderer, Object[] args, Object state, String name) {
        if (renderer == null || args == null || state == null || name == null) return null;
        Class<?> cls = renderer.getClass();
        while (cls != null && cls != Object.class) {
            Method[] methods;
            try {
                methods = cls.getDeclaredMethods();
            } catch (Throwable ignored) {
                cls = cls.getSuperclass();
                continue;
            }
            for (int i = 0; i < methods.length; i++) {
                Method method = methods[i];
                try {
                    if (!name.equals(method.getName()) || Modifier.isStatic(method.getModifiers()) ||
                            method.getReturnType() != void.class) continue;
                    Class<?>[] params = method.getParameterTypes();
                    if (params.length != args.length) continue;
                    boolean ok = true;
                    boolean foundState = false;
                    for (int j = 0; j < params.length; j++) {
                        Class<?> pt = params[j];
                        Object arg = args[j];
                        if (isGuiStateType(pt, state)) {
                            foundState = true;
                            if (arg == state || (arg != null && !wrap(pt).isInstance(arg))) { ok = false; break; }
                        } else if (arg == null) {
                            if (pt.isPrimitive()) { ok = false; break; }
                        } else if (!wrap(pt).isInstance(arg)) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok && foundState) {
                        method.setAccessible(true);
                        return method;
                    }
                } catch (Throwable ignored) {
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    /**
     * Runs beforeGuiRender with a known consumer name and restores the previous name afterwards,
     * even on an exception, so a nested call does not leave its name behind; the name lives in a
     * static field shared by all threads.
     */
    public static void beforeGuiRenderExact(Object renderer, Object[] args, String name) {
        String previous = droidBridge$exactConsumerName;
        droidBridge$exactConsumerName = name;
        try {
            beforeGuiRender(renderer, args);
        } finally {
            droidBridge$exactConsumerName = previous;
        }
    }
}
