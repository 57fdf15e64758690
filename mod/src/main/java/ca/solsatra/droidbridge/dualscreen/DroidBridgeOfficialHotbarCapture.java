/*
 * Captures each live hotbar and offhand item stack as a PNG by redrawing it offscreen and reading
 * back a cropped square. It draws through the GUI graphics object's own item-render method into a
 * borrowed framebuffer, then hands the encoded bytes to FabricStackIconCapture.
 * captureAndShouldHide is the entry point and calls capture, which resolves the player and
 * inventory via DroidBridgeForge1201Compat and picks a render method by reflection once per
 * graphics class. Framebuffer allocation and PNG encoding are reached reflectively in
 * DroidBridge116HudCapture. Framebuffer bindings, pixel-pack settings and the scissor flag are
 * saved before drawing and restored in a finally block, while method caches, LAST_KEYS and
 * one-shot log flags persist across calls.
 */
package ca.solsatra.droidbridge.dualscreen;

import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL30C.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Forge 1.20.1 live-stack capture.
 *
 * Each live hotbar and offhand ItemStack is drawn through the GuiGraphics item renderer into an
 * isolated capture FBO; the cropped pixels are normalized, encoded as PNG and stored per stack.
 */
public final class DroidBridgeOfficialHotbarCapture {
    /**
     * Stack key last captured per slot, indices 0-8 for the hotbar and 9 for the offhand; cleared
     * when the slot is seen empty.
     */
    private static final String[] LAST_KEYS = new String[10];
    /**
     * One-shot flags so each diagnostic line prints once per run.
     */
    private static volatile boolean loggedHook;
    private static volatile boolean loggedInventory;
    private static volatile boolean loggedRenderer;
    private static volatile boolean loggedCapture;
    private static volatile boolean loggedFailure;
    /**
     * Cached together with renderGuiClass; the method is searched again whenever a graphics object
     * of a different class arrives.
     */
    private static volatile Method renderItemMethod;
    private static volatile Class<?> renderGuiClass;
    private static volatile Method ensureFboMethod;
    private static volatile Method encodeMethod;
    private static volatile Field fboField;

    private DroidBridgeOfficialHotbarCapture() {
    }

    /**
     * Returns the hide-HUD setting whether or not capture succeeds; any throwable from capture is
     * swallowed and only the first is logged, unwrapped through root.
     */
    public static boolean captureAndShouldHide(Object graphics) {
        boolean hideVanilla = DroidBridgeDualScreenMod.shouldHideExternalHud();
        if (!loggedHook) {
            loggedHook = true;
            System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 live GuiGraphics hotbar capture active; hideHud=" + hideVanilla);
        }
        if (graphics == null) return hideVanilla;
        try {
            capture(graphics);
        } catch (Throwable t) {
            if (!loggedFailure) {
                loggedFailure = true;
                System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 exact capture failed safely: " + root(t));
            }
        }
        return hideVanilla;
    }

    /**
     * Returns early without touching GL state when the game, player or inventory is missing or
     * every slot is empty.
     */
    private static void capture(Object graphics) throws Exception {
        Object mc = DroidBridgeForge1201Compat.minecraft();
        if (mc == null) return;
        Object player = DroidBridgeForge1201Compat.player(mc);
        if (player == null) return;
        Object inventory = DroidBridgeForge1201Compat.inventory(player);
        if (inventory == null) return;

        ArrayList<Object> stacks = new ArrayList<>(10);
        Object firstLiveStack = null;
        // The first non-empty stack found becomes the sample used to match the render method's
        // parameter types.
        for (int slot = 0; slot < 9; slot++) {
            Object stack = DroidBridgeForge1201Compat.stackAt(inventory, slot);
            stacks.add(stack);
            if (firstLiveStack == null && stack != null && !DroidBridgeForge1201Compat.isEmpty(stack)) firstLiveStack = stack;
        }
        Object offhand = offhandStack(player, inventory);
        // Slot 9 holds the offhand stack.
        stacks.add(offhand);
        if (firstLiveStack == null && offhand != null && !DroidBridgeForge1201Compat.isEmpty(offhand)) firstLiveStack = offhand;
        if (firstLiveStack == null) return;
        if (!loggedInventory) {
            loggedInventory = true;
            System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 live hotbar ItemStack feed resolved: inventory="
                    + inventory.getClass().getName() + " stack=" + firstLiveStack.getClass().getName());
        }

        // Needs a real stack instance so parameter types can be tested against it; a null result
        // leaves renderItemMethod null and capture ends.
        prepareRenderer(graphics, firstLiveStack);
        Method draw = renderItemMethod;
        if (draw == null) return;

        // Sixteen bytes hold the four viewport ints: x, y, width, height.
        IntBuffer viewport = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asIntBuffer();
        glGetIntegerv(GL_VIEWPORT, viewport);
        int fx = viewport.get(0), fy = viewport.get(1), fw = viewport.get(2), fh = viewport.get(3);
        if (fw <= 0 || fh <= 0) return;
        int guiW = fw, guiH = fh;
        Object window = invokeNoArg(mc, "getWindow", "m_91268_");
        // Missing window or getter yields -1, so the GUI size falls back to the framebuffer size
        // and the scale becomes 1.
        int wGui = intNoArg(window, -1, "getGuiScaledWidth", "m_85445_");
        int hGui = intNoArg(window, -1, "getGuiScaledHeight", "m_85446_");
        if (wGui > 0) guiW = wGui;
        if (hGui > 0) guiH = hGui;
        // Scale from GUI units to framebuffer pixels, e.g. a 1920-pixel-wide viewport with a
        // 480-unit GUI gives sx = 4.
        double sx = fw / (double) guiW;
        double sy = fh / (double) guiH;

        int prevDraw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        int prevRead = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        int prevAlign = glGetInteger(GL_PACK_ALIGNMENT);
        int prevLen = glGetInteger(GL_PACK_ROW_LENGTH);
        int prevSkipRows = glGetInteger(GL_PACK_SKIP_ROWS);
        int prevSkipPixels = glGetInteger(GL_PACK_SKIP_PIXELS);
        boolean scissor = glIsEnabled(GL_SCISSOR_TEST);
        // A zero framebuffer name returns before the try block, so no binding or pack state has
        // been changed yet.
        int fbo = ensureFbo(fw, fh);
        if (fbo == 0) return;
        try {
            glBindFramebuffer(GL_FRAMEBUFFER, fbo);
            glViewport(fx, fy, fw, fh);
            // A scissor rectangle left over from the caller would otherwise clip the clear and the
            // item draw.
            if (scissor) glDisable(GL_SCISSOR_TEST);
            // Tight packing with no row length or skips makes glReadPixels fill exactly the
            // cw*ch*4 buffer row after row.
            glPixelStorei(GL_PACK_ALIGNMENT, 1);
            glPixelStorei(GL_PACK_ROW_LENGTH, 0);
            glPixelStorei(GL_PACK_SKIP_ROWS, 0);
            glPixelStorei(GL_PACK_SKIP_PIXELS, 0);

            int uploads = 0;
            // At most four new PNGs per call; once the limit is hit, later slots keep their old
            // keys and are handled on a later call.
            for (int slot = 0; slot < 10 && uploads < 4; slot++) {
                Object stack = stacks.get(slot);
                if (stack == null || DroidBridgeForge1201Compat.isEmpty(stack)) {
                    LAST_KEYS[slot] = null;
                    continue;
                }
                String item = DroidBridgeForge1201Compat.itemId(stack);
                String key = FabricStackIconCapture.stackKey(stack, item == null ? "" : item);
                // Unchanged key plus an existing bitmap means the slot is already current.
                if (key != null && key.equals(LAST_KEYS[slot]) && FabricStackIconCapture.hasCaptured(stack)) continue;
                // Stacks that already have a captured bitmap only refresh their remembered key.
                if (FabricStackIconCapture.hasCaptured(stack)) {
                    LAST_KEYS[slot] = key;
                    continue;
                }

                // Transparent black background so the read-back alpha comes only from the item.
                glClearColor(0f, 0f, 0f, 0f);
                glClearDepth(1.0d);
                glClear(GL_COLOR_BUFFER_BIT | GL_STENCIL_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

                // Every stack is drawn at the same fixed GUI position and cropped from there.
                int ix = 12;
                int iy = 12;
                // When no parameter accepts the stack, the slot is skipped and its key is left as
                // it was.
                Object[] args = renderArgs(draw.getParameterTypes(), stack, ix, iy);
                if (args == null) continue;
                draw.invoke(graphics, args);
                // Pushes buffered GUI draws to the framebuffer, then glFinish waits for them
                // before the pixels are read.
                flush(graphics);
                glFinish();

                // The 16-unit item at (12,12) is padded by 2 units, a 20-unit square; with sx = sy
                // = 4 and fx = 0, cropX = floor(10*4) = 40 and cropR = ceil(30*4) = 120, so cw =
                // 80.
                int pad = 2;
                int cropX = (int) Math.floor(fx + (ix - pad) * sx);
                // Vertical crop bounds are measured downward from the viewport top, unlike the
                // horizontal ones which include fx.
                int cropY0 = (int) Math.floor((iy - pad) * sy);
                int cropR = (int) Math.ceil(fx + (ix + 16 + pad) * sx);
                int cropY1 = (int) Math.ceil((iy + 16 + pad) * sy);
                // Clamping keeps the rectangle inside the viewport and at least one pixel wide and
                // tall.
                cropX = clamp(cropX, fx, fx + fw - 1);
                cropR = clamp(cropR, cropX + 1, fx + fw);
                cropY0 = clamp(cropY0, 0, fh - 1);
                cropY1 = clamp(cropY1, cropY0 + 1, fh);
                int cw = Math.max(1, cropR - cropX);
                int ch = Math.max(1, cropY1 - cropY0);
                // Converts the top-based crop to GL's bottom-left origin; with fy = 0, fh = 1080
                // and cropY1 = 120, readY = 960.
                int readY = fy + fh - cropY1;
                ByteBuffer read = ByteBuffer.allocateDirect(cw * ch * 4);
                glReadPixels(cropX, readY, cw, ch, GL_RGBA, GL_UNSIGNED_BYTE, read);
                byte[] png = encodeNormalized(read, cw, ch);
                // Only a PNG longer than 32 bytes is stored and counted; otherwise the key is not
                // recorded, so the slot is retried next call.
                if (png != null && png.length > 32) {
                    FabricStackIconCapture.putCaptured(stack, png);
                    LAST_KEYS[slot] = key;
                    uploads++;
                    if (!loggedCapture) {
                        loggedCapture = true;
                        System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 exact GuiGraphics ItemStack PNG captured; live_stack transport active");
                    }
                }
            }
        } finally {
            // Binding GL_FRAMEBUFFER set both draw and read targets, so each is restored to its
            // own saved name.
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, prevDraw);
            glBindFramebuffer(GL_READ_FRAMEBUFFER, prevRead);
            glPixelStorei(GL_PACK_ALIGNMENT, prevAlign);
            glPixelStorei(GL_PACK_ROW_LENGTH, prevLen);
            glPixelStorei(GL_PACK_SKIP_ROWS, prevSkipRows);
            glPixelStorei(GL_PACK_SKIP_PIXELS, prevSkipPixels);
            if (scissor) glEnable(GL_SCISSOR_TEST);
        }
    }

    /**
     * Tries the player's offhand getters in order, accepting the first result whose class name
     * contains ItemStack; a throwing getter just moves on to the next name.
     */
    private static Object offhandStack(Object player, Object inventory) {
        for (String name : new String[]{"getOffhandItem", "getOffHandStack", "method_6079", "m_21206_"}) {
            try {
                Method m = findMethod(player.getClass(), name, 0);
                if (m == null) continue;
                m.setAccessible(true);
                Object stack = m.invoke(player);
                if (stack != null && stack.getClass().getName().contains("ItemStack")) return stack;
            } catch (Throwable ignored) {
            }
        }
        // Fallback: a one-element list field on the inventory holding an ItemStack.
        if (inventory != null) {
            // Walks declared fields from the inventory class upward and returns the sole element
            // of the first one-element list that looks like an ItemStack.
            for (Class<?> c = inventory.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object value = f.get(inventory);
                        if (!(value instanceof List)) continue;
                        List<?> list = (List<?>) value;
                        if (list.size() != 1) continue;
                        Object stack = list.get(0);
                        if (stack != null && stack.getClass().getName().contains("ItemStack")) return stack;
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Considers void methods with a parameter accepting the sample stack and at least two ints;
     * known names and a three-parameter shape score highest. Example: renderItem(stack, int, int)
     * scores 220 + 120 = 340, while an unnamed five-parameter match scores -5. Ties keep the
     * earlier candidate, subclass before superclass.
     */
    private static void prepareRenderer(Object graphics, Object sampleStack) {
        Class<?> g = graphics.getClass();
        if (g == renderGuiClass && renderItemMethod != null) return;
        renderGuiClass = g;
        // Cleared first so a failed search leaves null; the next call then searches again because
        // the early return also requires a non-null method.
        renderItemMethod = null;
        Method best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Class<?> c = g; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (m.getReturnType() != void.class) continue;
                boolean stackParam = false;
                int ints = 0;
                for (Class<?> type : p) {
                    if (type.isInstance(sampleStack) || type.isAssignableFrom(sampleStack.getClass())) stackParam = true;
                    if (type == int.class) ints++;
                }
                if (!stackParam || ints < 2) continue;
                int score = 0;
                String name = m.getName();
                if ("renderItem".equals(name)) score += 220;
                if ("m_280480_".equals(name)) score += 220;
                if ("renderFakeItem".equals(name)) score += 100;
                if (p.length == 3) score += 120; else score -= p.length;
                if (score > bestScore) { bestScore = score; best = m; }
            }
        }
        if (best != null) {
            best.setAccessible(true);
            renderItemMethod = best;
            if (!loggedRenderer) {
                loggedRenderer = true;
                System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 GuiGraphics item method="
                        + best.getName() + Arrays.toString(best.getParameterTypes()));
            }
        }
    }

    /**
     * The first parameter accepting the stack receives it; the first int gets x, the second y, and
     * any further ints 0. Other primitives get zero or false and references get null. The result
     * is null when no parameter could take the stack.
     */
    private static Object[] renderArgs(Class<?>[] p, Object stack, int x, int y) {
        Object[] out = new Object[p.length];
        int ints = 0;
        boolean stackDone = false;
        for (int i = 0; i < p.length; i++) {
            Class<?> t = p[i];
            if (!stackDone && (t.isInstance(stack) || t.isAssignableFrom(stack.getClass()))) {
                out[i] = stack; stackDone = true;
            } else if (t == int.class) {
                int ordinal = ints++;
                out[i] = ordinal == 0 ? x : ordinal == 1 ? y : 0;
            } else if (t == boolean.class) {
                out[i] = Boolean.FALSE;
            } else if (t == float.class) {
                out[i] = 0.0f;
            } else if (t == double.class) {
                out[i] = 0.0d;
            } else if (t == long.class) {
                out[i] = 0L;
            } else out[i] = null;
        }
        return stackDone ? out : null;
    }

    /**
     * Invokes the first matching no-argument method by name; if that invocation throws, the next
     * name is tried, and null comes back when none work.
     */
    private static Object invokeNoArg(Object object, String... names) {
        if (object == null) return null;
        for (String name : names) {
            try {
                Method m = findMethod(object.getClass(), name, 0);
                if (m == null) continue;
                m.setAccessible(true);
                return m.invoke(object);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Anything that is not a Number, including null, yields the fallback.
     */
    private static int intNoArg(Object object, int fallback, String... names) {
        Object v = invokeNoArg(object, names);
        return v instanceof Number ? ((Number) v).intValue() : fallback;
    }

    /**
     * Returns the first method matching name and arity, searching the class itself before its
     * superclasses; parameter types are not compared.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount) {
        if (type == null) return null;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == parameterCount) return m;
            }
        }
        return null;
    }

    /**
     * Calls the first void no-argument method found among the candidate names and stops after it
     * runs without throwing.
     */
    private static void flush(Object graphics) {
        for (String name : new String[]{"flush", "m_280262_", "draw"}) {
            try {
                Method m = findMethod(graphics.getClass(), name, 0);
                if (m == null || m.getReturnType() != void.class) continue;
                m.setAccessible(true);
                m.invoke(graphics);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Looks up the helper once, then calls ensureFbo(width, height) and returns the static fbo
     * field; the caller treats 0 as no framebuffer.
     */
    private static int ensureFbo(int width, int height) throws Exception {
        if (ensureFboMethod == null) {
            Class<?> c = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridge116HudCapture");
            ensureFboMethod = c.getDeclaredMethod("ensureFbo", int.class, int.class);
            ensureFboMethod.setAccessible(true);
            fboField = c.getDeclaredField("fbo"); fboField.setAccessible(true);
        }
        ensureFboMethod.invoke(null, width, height);
        return fboField.getInt(null);
    }

    /**
     * May return null, which the caller handles by skipping the slot.
     */
    private static byte[] encodeNormalized(ByteBuffer pixels, int width, int height) throws Exception {
        if (encodeMethod == null) {
            Class<?> c = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridge116HudCapture");
            encodeMethod = c.getDeclaredMethod("encodeNormalizedPng", ByteBuffer.class, int.class, int.class);
            encodeMethod.setAccessible(true);
        }
        return (byte[]) encodeMethod.invoke(null, pixels, width, height);
    }

    /**
     * Unwraps nested InvocationTargetException layers so the logged cause is the one thrown inside
     * the reflectively called method.
     */
    private static Throwable root(Throwable t) {
        Throwable r = t;
        while (r instanceof InvocationTargetException && r.getCause() != null) {
            r = r.getCause();
        }
        return r;
    }

    /**
     * When min exceeds max the result is min; the crop calls pass bounds where min never exceeds
     * max.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
