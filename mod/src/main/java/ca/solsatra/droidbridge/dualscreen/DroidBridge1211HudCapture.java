/*
 * Renders icons of the nine hotbar stacks to PNG byte arrays while reporting whether the external
 * HUD should be hidden. captureAndShouldHide runs captureChangedHotbarStacks and swallows any
 * failure. That method finds client, player and inventory by reflection and resolves a
 * draw-context constructor, an item-draw method and a buffer source through prepareDrawContext. It
 * then draws each stack not yet captured into the framebuffer from DroidBridge116HudCapture, reads
 * the pixels back and passes them through DroidBridge116IconNormalizer into
 * FabricStackIconCapture. Reflection handles, per-slot keys and log flags live in static fields
 * shared across calls, and GL bindings are saved before drawing and restored afterwards.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/**
 * Minecraft 1.21.1 hotbar capture that renders ItemStacks through DrawContext
 * into an offscreen framebuffer and stores them as PNG icons. A slot is only
 * drawn when its stack has not been captured yet, at most two per frame.
 */
public final class DroidBridge1211HudCapture {
    /**
     * One entry per hotbar slot 0..8 holds the stackKey last recorded there; an empty slot resets
     * its entry to null.
     */
    private static final String[] LAST_KEYS = new String[9];
    /**
     * Each flag is set before its message prints, so each message appears once per class load.
     */
    private static volatile boolean loggedHook;
    private static volatile boolean loggedRenderer;
    private static volatile boolean loggedCapture;
    private static volatile boolean loggedFailure;
    /**
     * Reflection results are cached across calls; prepareDrawContext repeats its lookup until the
     * constructor, draw method and buffer source are all non-null.
     */
    private static volatile Class<?> drawContextClass;
    private static volatile Class<?> itemStackClass;
    private static volatile Class<?> immediateClass;
    private static volatile Constructor<?> drawContextCtor;
    private static volatile Method drawItemMethod;
    private static volatile Method ensureFboMethod;
    private static volatile Method encodeMethod;
    private static volatile Field fboField;
    private static volatile Object immediate;

    private DroidBridge1211HudCapture() {}

    /**
     * Returns the hide flag whatever happens to the capture; only the first Throwable is logged,
     * unwrapped to its reflective cause.
     */
    public static boolean captureAndShouldHide() {
        boolean hide = DroidBridgeDualScreenMod.shouldHideExternalHud();
        if (!loggedHook) {
            loggedHook = true;
            System.out.println("[DroidBridgeDualScreen] Minecraft 1.21.1 DrawContext hotbar capture active; hideHud=" + hide);
        }
        try {
            captureChangedHotbarStacks();
        } catch (Throwable e) {
            if (!loggedFailure) {
                loggedFailure = true;
                System.out.println("[DroidBridgeDualScreen] Minecraft 1.21.1 DrawContext capture failed once: " + root(e));
            }
        }
        return hide;
    }

    private static void captureChangedHotbarStacks() throws Exception {
        Object client = minecraftClient();
        if (client == null) return;
        Object player = fieldAny(client, "field_1724", "player");
        if (player == null) return;
        Object inventory = invokeAnyNoArg(player, "method_31548", "getInventory");
        if (inventory == null) inventory = fieldAny(player, "field_7514", "inventory");
        if (inventory == null) return;
        List<Object> stacks = new ArrayList<Object>(9);
        for (int i = 0; i < 9; i++) stacks.add(inventoryItem(inventory, i));
        prepareDrawContext(client, firstNonEmpty(stacks));
        // Without all three handles, the call ends before any GL state is touched.
        if (drawContextCtor == null || drawItemMethod == null || immediate == null) return;
        Object drawContext = drawContextCtor.newInstance(client, immediate);
        Object window = invokeAnyNoArg(client, "method_22683", "getWindow");
        // -1 marks an accessor that is missing or returned a non-number; the checks below then
        // fall back to the viewport size, which makes the scale 1.
        int scaledWidth = intAnyNoArg(window, -1, "method_4486", "getScaledWidth");
        int scaledHeight = intAnyNoArg(window, -1, "method_4502", "getScaledHeight");
        IntBuffer viewport = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asIntBuffer();
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
        int viewportX = viewport.get(0), viewportY = viewport.get(1), width = viewport.get(2), height = viewport.get(3);
        if (width <= 0 || height <= 0) return;
        if (scaledWidth <= 0) scaledWidth = width;
        if (scaledHeight <= 0) scaledHeight = height;
        // Pixels per GUI unit: a 1920-wide viewport with a scaled width of 640 gives scaleX 3.
        double scaleX = (double) width / (double) scaledWidth;
        double scaleY = (double) height / (double) scaledHeight;
        // GL_FRAMEBUFFER_BINDING reports the draw binding. It, the read binding, the pack
        // alignment and the scissor flag are recorded before any change so the finally block can
        // restore them.
        int previousFbo = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
        int previousRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int previousAlign = GL11C.glGetInteger(GL11C.GL_PACK_ALIGNMENT);
        boolean scissor = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
        int fbo = ensureFbo(width, height);
        // A zero id means no framebuffer; this return comes before the try, when this method has
        // rebound nothing yet.
        if (fbo == 0) return;
        try {
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
            GL11C.glViewport(viewportX, viewportY, width, height);
            // With scissor enabled, the clear and the draw could be clipped to whatever box was
            // last set.
            if (scissor) GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
            // Alignment 1 makes glReadPixels write rows of exactly w*4 bytes, the tight layout
            // that the buffer size and the normalizer's indexing assume for any width.
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
            int captured = 0;
            // Once two icons are stored the loop stops, and later slots wait for a following call.
            for (int slot = 0; slot < 9 && captured < 2; slot++) {
                Object stack = stacks.get(slot);
                if (stack == null || isEmpty(stack)) { LAST_KEYS[slot] = null; continue; }
                String key = FabricStackIconCapture.stackKey(stack, "");
                // A captured stack whose key changed only gets its key recorded below; drawing
                // happens only when FabricStackIconCapture reports the stack as not yet captured.
                if (key == null || !key.equals(LAST_KEYS[slot]) || !FabricStackIconCapture.hasCaptured(stack)) {
                    if (FabricStackIconCapture.hasCaptured(stack)) {
                        // Already captured; only remember its key.
                        LAST_KEYS[slot] = key;
                        continue;
                    }
                    // Clearing to transparent black leaves alpha equal to the item's own coverage,
                    // which the normalizer uses for weighting and for its visibility test.
                    GL11C.glClearColor(0f, 0f, 0f, 0f);
                    GL11C.glClearDepth(1d);
                    GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT | GL11C.GL_STENCIL_BUFFER_BIT);
                    // Draw at a fixed GUI origin; the readback covers the
                    // 16x16 item plus a 2-unit margin on each side.
                    int x = 12, y = 12;
                    Object[] args = drawArgs(drawItemMethod.getParameterTypes(), stack, x, y);
                    if (args == null) continue;
                    drawItemMethod.invoke(drawContext, args);
                    // Flushing the batched geometry, then glFinish, ensures the item is rasterized
                    // before the pixels are read.
                    flushImmediate(immediate);
                    GL11C.glFinish();
                    // The region spans GUI units 10..30 on each axis, scaled to pixels: with scale
                    // 3 and viewportX 0, left = 30 and right = 90. The clamps keep it inside the
                    // viewport and at least one pixel wide.
                    int left = clamp((int) Math.floor(viewportX + (x - 2) * scaleX), viewportX, viewportX + width - 1);
                    int right = clamp((int) Math.ceil(viewportX + (x + 18) * scaleX), left + 1, viewportX + width);
                    // top and bottom are measured down from the viewport's top edge, so they leave
                    // out viewportY.
                    int top = clamp((int) Math.floor((y - 2) * scaleY), 0, height - 1);
                    int bottom = clamp((int) Math.ceil((y + 18) * scaleY), top + 1, height);
                    int w = Math.max(1, right - left), h = Math.max(1, bottom - top);
                    // Converts to GL's bottom-up rows: with height 1080, bottom 90 and viewportY
                    // 0, glY = 990.
                    int glY = viewportY + height - bottom;
                    ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4);
                    GL11C.glReadPixels(left, glY, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, rgba);
                    byte[] png = DroidBridge116IconNormalizer.encodeNormalizedPng(rgba, w, h);
                    // On a null or short result neither the icon nor the key is stored, so the
                    // slot is drawn again on the next call.
                    if (png != null && png.length > 32) {
                        FabricStackIconCapture.putCaptured(stack, png);
                        LAST_KEYS[slot] = key;
                        captured++;
                        if (!loggedCapture) {
                            loggedCapture = true;
                            System.out.println("[DroidBridgeDualScreen] Minecraft 1.21.1 exact DrawContext ItemStack PNG captured; live_stack transport active");
                        }
                    }
                }
            }
        } finally {
            // Restoring the draw and read targets separately brings back the original pair even
            // when they differed.
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousFbo);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousRead);
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, previousAlign);
            if (scissor) GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
        }
    }

    /**
     * Classes are loaded through the client's class loader. When no buffer source or matching
     * constructor is found, the method returns with handles unset and the next call tries again.
     */
    private static void prepareDrawContext(Object client, Object firstStack) throws Exception {
        if (drawItemMethod != null && drawContextCtor != null && immediate != null) return;
        ClassLoader loader = client.getClass().getClassLoader();
        drawContextClass = Class.forName("net.minecraft.class_332", true, loader);
        itemStackClass = Class.forName("net.minecraft.class_1799", true, loader);
        // The buffer class is optional; when it cannot load, findImmediate receives null and
        // returns null.
        try { immediateClass = Class.forName("net.minecraft.class_4597$class_4598", true, loader); }
        catch (Throwable e) { immediateClass = null; }
        immediate = findImmediate(client, immediateClass);
        if (immediate == null) return;
        // Takes the first declared two-argument constructor that accepts the client and then the
        // found buffer.
        for (Constructor<?> constructor : drawContextClass.getDeclaredConstructors()) {
            Class<?>[] p = constructor.getParameterTypes();
            if (p.length == 2 && p[0].isInstance(client) && p[1].isInstance(immediate)) {
                constructor.setAccessible(true);
                drawContextCtor = constructor;
                break;
            }
        }
        if (drawContextCtor == null) return;
        Method best = null;
        int bestScore = -999;
        // Candidates are void methods with a parameter the stack type fits (Object included) and
        // at least two int parameters. A known name adds 100; exactly three parameters add 50,
        // otherwise the parameter count is subtracted. A named (stack, int, int) method scores
        // 150, an unnamed five-parameter one -5, and ties keep the earlier method.
        for (Method method : allMethods(drawContextClass)) {
            Class<?>[] p = method.getParameterTypes();
            boolean hasStack = false;
            int ints = 0;
            for (Class<?> t : p) {
                if (t == itemStackClass || t.isAssignableFrom(itemStackClass)) hasStack = true;
                if (t == int.class) ints++;
            }
            if (!hasStack || ints < 2 || method.getReturnType() != void.class) continue;
            int score = 0;
            String name = method.getName();
            if ("drawItem".equals(name) || "method_51427".equals(name)) score += 100;
            if (p.length == 3) score += 50; else score -= p.length;
            if (score > bestScore) { bestScore = score; best = method; }
        }
        if (best != null) { best.setAccessible(true); drawItemMethod = best; }
        if (!loggedRenderer && drawItemMethod != null) {
            loggedRenderer = true;
            System.out.println("[DroidBridgeDualScreen] Minecraft 1.21.1 DrawContext item method=" + drawItemMethod.getName() + Arrays.toString(drawItemMethod.getParameterTypes()));
        }
    }

    /**
     * Searches the client itself, then the value of each client field, one level deep; the first
     * non-null match wins and reflective failures are skipped.
     */
    private static Object findImmediate(Object client, Class<?> target) {
        if (target == null) return null;
        try {
            Object value = findTypedMember(client, target);
            if (value != null) return value;
            for (Field field : allFields(client.getClass())) {
                try {
                    field.setAccessible(true);
                    Object owner = field.get(client);
                    if (owner == null) continue;
                    value = findTypedMember(owner, target);
                    if (value != null) return value;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return null;
    }
    /**
     * Checks the owner itself, then fields whose declared type fits the target, then no-argument
     * methods returning that type, invoking each until one yields non-null.
     */
    private static Object findTypedMember(Object owner, Class<?> target) {
        if (owner == null) return null;
        if (target.isInstance(owner)) return owner;
        for (Field field : allFields(owner.getClass())) {
            try {
                if (!target.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                Object value = field.get(owner);
                if (value != null) return value;
            } catch (Throwable ignored) {}
        }
        for (Method method : allMethods(owner.getClass())) {
            try {
                if (method.getParameterTypes().length != 0 || !target.isAssignableFrom(method.getReturnType())) continue;
                method.setAccessible(true);
                Object value = method.invoke(owner);
                if (value != null) return value;
            } catch (Throwable ignored) {}
        }
        return null;
    }
    /**
     * Invokes the first no-argument void method found under the listed names in order; a failed
     * lookup or call moves on to the next name.
     */
    private static void flushImmediate(Object target) {
        if (target == null) return;
        String[] names = new String[] { "draw", "method_22993", "method_37104" };
        for (String name : names) {
            try {
                Method method = findMethod(target.getClass(), name, 0);
                if (method != null && method.getReturnType() == void.class) {
                    method.setAccessible(true);
                    method.invoke(target);
                    return;
                }
            } catch (Throwable ignored) {}
        }
    }
    /**
     * Fills each parameter by type: a stack-compatible one gets the stack, the first int x, the
     * second y, any further int 0, booleans false, floats and doubles zero, others null. For
     * (stack, int, int, int) this yields stack, 12, 12, 0.
     */
    private static Object[] drawArgs(Class<?>[] parameters, Object stack, int x, int y) {
        Object[] args = new Object[parameters.length];
        int ints = 0;
        for (int i = 0; i < parameters.length; i++) {
            Class<?> type = parameters[i];
            if (type.isInstance(stack)) args[i] = stack;
            else if (type == int.class) args[i] = ints++ == 0 ? x : (ints == 2 ? y : 0);
            else if (type == boolean.class) args[i] = Boolean.FALSE;
            else if (type == float.class) args[i] = 0f;
            else if (type == double.class) args[i] = 0d;
            else args[i] = null;
        }
        return args;
    }

    /**
     * Calls the static ensureFbo of DroidBridge116HudCapture with the viewport size, then reads
     * its static fbo field; both handles are cached after the first lookup.
     */
    private static int ensureFbo(int width, int height) throws Exception {
        if (ensureFboMethod == null) {
            ensureFboMethod = DroidBridge116HudCapture.class.getDeclaredMethod("ensureFbo", int.class, int.class);
            ensureFboMethod.setAccessible(true);
        }
        ensureFboMethod.invoke(null, width, height);
        if (fboField == null) {
            fboField = DroidBridge116HudCapture.class.getDeclaredField("fbo");
            fboField.setAccessible(true);
        }
        return fboField.getInt(null);
    }
    private static byte[] encodeNormalized(ByteBuffer rgba, int width, int height) throws Exception {
        if (encodeMethod == null) {
            encodeMethod = DroidBridge116HudCapture.class.getDeclaredMethod("encodeNormalizedPng", ByteBuffer.class, int.class, int.class);
            encodeMethod.setAccessible(true);
        }
        return (byte[]) encodeMethod.invoke(null, rgba, width, height);
    }

    /**
     * Tries two names for a static no-argument accessor; any failure, including the class not
     * loading, yields null.
     */
    private static Object minecraftClient() {
        try {
            Class<?> mc = Class.forName("net.minecraft.class_310");
            Method m = findMethod(mc, "method_1551", 0);
            if (m == null) m = findMethod(mc, "getInstance", 0);
            if (m == null) return null;
            m.setAccessible(true);
            return m.invoke(null);
        } catch (Throwable ignored) { return null; }
    }
    /**
     * The first listed one-int method is used even if it returns null; only exceptions move on to
     * the next name. The list-field fallback guards only against indexes past its end.
     */
    private static Object inventoryItem(Object inventory, int index) {
        for (String name : new String[] { "method_5438", "getStack", "getItem" }) {
            try {
                Method m = findMethod(inventory.getClass(), name, 1);
                if (m == null || m.getParameterTypes()[0] != int.class) continue;
                m.setAccessible(true);
                return m.invoke(inventory, index);
            } catch (Throwable ignored) {}
        }
        Object main = fieldAny(inventory, "field_7547", "main", "items");
        if (main instanceof List<?> && index < ((List<?>) main).size()) return ((List<?>) main).get(index);
        return null;
    }
    /**
     * Only Boolean.TRUE counts as empty; with no usable method the stack is treated as non-empty.
     */
    private static boolean isEmpty(Object stack) {
        if (stack == null) return true;
        for (String name : new String[] { "method_7960", "isEmpty" }) {
            try {
                Method m = findMethod(stack.getClass(), name, 0);
                if (m == null) continue;
                m.setAccessible(true);
                return Boolean.TRUE.equals(m.invoke(stack));
            } catch (Throwable ignored) {}
        }
        return false;
    }
    /**
     * Name order outranks class depth, and a field holding null does not stop the search.
     */
    private static Object fieldAny(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    Object value = f.get(target);
                    if (value != null) return value;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }
    private static Object invokeAnyNoArg(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            try {
                Method m = findMethod(target.getClass(), name, 0);
                if (m == null) continue;
                m.setAccessible(true);
                Object value = m.invoke(target);
                if (value != null) return value;
            } catch (Throwable ignored) {}
        }
        return null;
    }
    private static int intAnyNoArg(Object target, int fallback, String... names) {
        Object value = invokeAnyNoArg(target, names);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }
    private static Object firstNonEmpty(List<Object> stacks) {
        for (Object stack : stacks) if (stack != null && !isEmpty(stack)) return stack;
        return null;
    }
    /**
     * Returns the first match from the class upward; among same-arity overloads in one class,
     * getDeclaredMethods order decides, and that order is unspecified.
     */
    private static Method findMethod(Class<?> type, String name, int arity) {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == arity) return m;
        return null;
    }
    /**
     * Subclass members come first; private and overridden superclass members are included too.
     */
    private static List<Method> allMethods(Class<?> type) {
        List<Method> out = new ArrayList<Method>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) Collections.addAll(out, c.getDeclaredMethods());
        return out;
    }
    private static List<Field> allFields(Class<?> type) {
        List<Field> out = new ArrayList<Field>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) Collections.addAll(out, c.getDeclaredFields());
        return out;
    }
    private static int clamp(int value, int low, int high) { return Math.max(low, Math.min(high, value)); }
    /**
     * Peels nested InvocationTargetException layers so the logged cause is the exception thrown
     * inside the invoked code.
     */
    private static Throwable root(Throwable t) { while (t instanceof InvocationTargetException && t.getCause() != null) t = t.getCause(); return t; }
}
