/*
 * Draws the hotbar's special stacks through the game's own item draw call at synthetic positions,
 * then catches the resulting atlas blit and hands it to VanillaBlitCapture under the stack's key.
 * The feeder walks slots 0 to 8 and writes each slot's key into KEYS; the blit tap turns the draw
 * position back into a slot and reads KEYS. The feed must therefore run before the tap in a frame,
 * or the tap sees older keys. Client, player, inventory, stacks and registry ids are all found by
 * reflection under several possible names, and the chosen draw method is cached per graphics
 * class. Feeding runs only while the mailbox has pending requests, only with the naturalTap system
 * property set, and at most once every 4 ms.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Hotbar catcher that feeds special hotbar stacks through Minecraft's normal
 * GuiGraphics item draw call at synthetic coordinates, then captures the
 * vanilla GuiItemAtlas blit it emits.
 */
public final class NaturalHotbarCapture {
    private static final String PREFIX = "[DroidBridgeDualScreen] ";
    /**
     * Probe x is SYNTHETIC_X_BASE + slot * SYNTHETIC_X_STEP with y fixed at SYNTHETIC_Y, so slot 2
     * draws at 317 + 2 * 19 = 355. onVanillaItemBlit reverses this sum to find the slot.
     */
    private static final int SYNTHETIC_X_BASE = 317;
    private static final int SYNTHETIC_X_STEP = 19;
    private static final int SYNTHETIC_Y = 3;
    /**
     * Per-slot stack keys, indexed 0 to 8, written by the feeder and read by the blit tap. A null
     * entry makes the tap swallow that slot's draw without capturing it.
     */
    private static final String[] KEYS = new String[9];

    /**
     * Set only after a pass that drew at least one stack, so a pass with nothing to draw does not
     * hold back the next try.
     */
    private static volatile long lastFeedNanos;
    /**
     * Draw method resolved for cachedGraphicsClass; it is reused while the graphics class stays
     * the same.
     */
    private static volatile Method cachedRenderItem;
    private static volatile Class<?> cachedGraphicsClass;
    /**
     * One-shot latches so each of these messages prints once per run.
     */
    private static volatile boolean loggedFeed;
    private static volatile boolean loggedFeedFailure;
    private static volatile boolean loggedTap;

    private NaturalHotbarCapture() {
    }

    /**
     * Does nothing unless live icon requests are pending; otherwise it runs the natural feeder and
     * then passes the same hook arguments to Legacy1216HotbarTap.
     */
    public static void feed(Object[] args) {
        if (!DroidBridgeLiveIconMailbox.hasPendingRequests()) return;
        droidBridge$originalFeed(args);
        Legacy1216HotbarTap.feed(args);
    }

    /**
     * Finds the graphics object, the player inventory and a draw method from the hook arguments,
     * then draws each qualifying hotbar stack at its synthetic position. The first failure is
     * logged once and every failure is swallowed.
     */
    public static void droidBridge$originalFeed(Object[] args) {
        // Default kill switch. Pass -Ddroidbridge.dualscreen.naturalTap=true to re-enable.
        if (!Boolean.getBoolean("droidbridge.dualscreen.naturalTap")) {
            return;
        }
        long now = System.nanoTime();
        // 4_000_000 ns is 4 ms, measured from the last pass that actually drew something.
        if (now - lastFeedNanos < 4_000_000L) return;
        try {
            Object graphics = findGraphics(args);
            if (graphics == null) return;
            ClassLoader loader = graphics.getClass().getClassLoader();
            Object player = findPlayer(minecraftClient(loader));
            Object inventory = findInventory(player);
            if (inventory == null) return;
            Method renderItem = findRenderItem(graphics.getClass(), inventory);
            if (renderItem == null) return;

            int feeds = 0;
            for (int slot = 0; slot < 9; slot++) {
                Object stack = inventoryItem(inventory, slot);
                // Clearing the key stops the tap from capturing an empty slot under an older key.
                if (stack == null || isEmptyStack(stack)) {
                    KEYS[slot] = null;
                    continue;
                }
                String itemId = registryId(stack);
                // An empty id means registry lookup failed; such stacks and those not flagged for
                // native capture get a null key and are not drawn.
                if (itemId.isEmpty() || !FabricStackIconCapture.requiresNativeCapture(itemId)) {
                    KEYS[slot] = null;
                    continue;
                }
                String key = FabricStackIconCapture.stackKey(stack, itemId);
                if (key == null || key.isEmpty()) continue;
                KEYS[slot] = key;

                // Slot 0 draws at x = 317 and slot 8 at x = 317 + 8 * 19 = 469, all at y = 3.
                int x = SYNTHETIC_X_BASE + slot * SYNTHETIC_X_STEP;
                int y = SYNTHETIC_Y;
                // The builder may move x inside the screen under Legacy4J. A null result means no
                // parameter took the stack or fewer than two ints were found, so this slot is
                // skipped.
                Object[] renderArgs = droidBridge$legacySafeRenderItemArguments(renderItem.getParameterTypes(), stack, x, y);
                if (renderArgs == null) continue;
                renderItem.setAccessible(true);
                // The finally block runs exit even when the draw throws, so every enter is
                // matched.
                Legacy4JSyntheticFeed.enter();
                try {
                    renderItem.invoke(graphics, renderArgs);
                } finally {
                    Legacy4JSyntheticFeed.exit();
                }
                feeds++;
            }
            if (feeds > 0) {
                lastFeedNanos = now;
                if (!loggedFeed) {
                    loggedFeed = true;
                    System.out.println(PREFIX + "natural hotbar 1.1.52 feeder submitted "
                            + feeds + " special ItemStack(s) into vanilla GuiGraphics; no private atlas");
                }
            }
        } catch (Throwable t) {
            if (!loggedFeedFailure) {
                loggedFeedFailure = true;
                System.out.println(PREFIX + "natural hotbar feeder unavailable: " + root(t));
            }
        }
    }

    /**
     * Passes atlas slot events to DroidBridge263StableAtlasCapture and returns its answer.
     */
    public static boolean onVanillaAtlasSlot(Object atlas, Object tracking, Object state, int slot) {
        return DroidBridge263StableAtlasCapture.onAtlasSlot(atlas, tracking, state, slot);
    }

    /**
     * Returns true when the draw is recognized as one of this class's probes, whether captured or
     * only swallowed, and false to let it draw normally. Three matches are tried in order: the
     * Legacy4J moved x of 4 + slot * step, then a slot that Legacy4JSyntheticStateRegistry holds
     * for this vector, then the plain synthetic x.
     */
    public static boolean onVanillaItemBlit(Object poseStack, Object vector3f, Object itemStack) {
        if (!DroidBridgeLiveIconMailbox.hasPendingRequests()) return false;
        try {
            if (poseStack != null && vector3f != null && Legacy4JCompat.active()) {
                int currentX = intNoArg(vector3f, "x");
                int currentY = intNoArg(vector3f, "y");
                // Under Legacy4J probes sit at 4 + slot * 19, so x = 42 at y = 3 gives delta 38
                // and slot 2.
                int delta = currentX - 4;
                if (currentY == SYNTHETIC_Y && delta >= 0 && delta % SYNTHETIC_X_STEP == 0) {
                    int slot = delta / SYNTHETIC_X_STEP;
                    if (slot >= 0 && slot < KEYS.length) {
                        String key = KEYS[slot];
                        if (key == null || key.isEmpty()) {
                            // A probe position with no key is still swallowed, so nothing is drawn
                            // there.
                            return true;
                        }
                        VanillaBlitCapture.capture(poseStack, vector3f, itemStack, key);
                        if (!loggedTap) {
                            loggedTap = true;
                            System.out.println(PREFIX
                                    + "natural hotbar 1.1.54 Legacy4J viewport-safe atlas tap reached "
                                    + "Minecraft's real GuiItemAtlas blit; slot=" + slot
                                    + " key=" + key);
                        }
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            // After an error the method goes on to the next way of matching instead of returning.
            System.out.println(PREFIX + "Legacy4J viewport-safe atlas tap failed safely: " + root(t));
        }
        if (poseStack != null && vector3f != null) {
            // A negative slot, or one past KEYS, counts as no match here.
            int slot = Legacy4JSyntheticStateRegistry.takeSlot(vector3f);
            if (slot >= 0 && slot < KEYS.length) {
                String key = KEYS[slot];
                if (key == null || key.isEmpty()) {
                    // Nothing to capture for this slot; still consume the draw.
                    return true;
                }
                try {
                    VanillaBlitCapture.capture(poseStack, vector3f, itemStack, key);
                    if (!loggedTap) {
                        loggedTap = true;
                        System.out.println(PREFIX
                                + "natural hotbar 1.1.53 Legacy4J identity tap reached "
                                + "Minecraft's real GuiItemAtlas blit; slot=" + slot
                                + " key=" + key);
                    }
                    return true;
                } catch (Throwable t) {
                    System.out.println(PREFIX + "Legacy4J identity atlas tap failed safely: " + root(t));
                }
            }
        }
        // The last match needs both objects, as the earlier ones did.
        if (poseStack == null || vector3f == null) return false;
        try {
            int x = intNoArg(vector3f, "x");
            int y = intNoArg(vector3f, "y");
            if (y != SYNTHETIC_Y) return false;
            // x = 355 gives delta 38 and slot 2; x = 356 gives a remainder of 1 and is not treated
            // as a probe.
            int delta = x - SYNTHETIC_X_BASE;
            if (delta < 0 || delta % SYNTHETIC_X_STEP != 0) return false;
            int slot = delta / SYNTHETIC_X_STEP;
            if (slot < 0 || slot >= KEYS.length) return false;
            String key = KEYS[slot];
            // A matched probe with no key is swallowed, as in the Legacy4J paths.
            if (key == null || key.isEmpty()) return true;
            VanillaBlitCapture.capture(poseStack, vector3f, itemStack, key);
            if (!loggedTap) {
                loggedTap = true;
                System.out.println(PREFIX + "natural hotbar 1.1.52 tap reached "
                        + "Minecraft's real GuiItemAtlas blit; slot=" + slot + " key=" + key);
            }
            return true;
        } catch (Throwable t) {
            System.out.println(PREFIX + "natural hotbar tap error: " + root(t));
            return false;
        }
    }

    /**
     * The first pass picks an argument whose class name contains GuiGraphics or DrawContext. The
     * second pass takes any argument that has a void method with an ItemStack-like parameter and
     * two ints. Null args, or no match, give null.
     */
    private static Object findGraphics(Object[] args) {
        if (args == null) return null;
        for (Object arg : args) {
            if (arg == null) continue;
            String name = arg.getClass().getName();
            if (name.contains("GuiGraphics") || name.contains("DrawContext")) return arg;
        }
        for (Object arg : args) {
            if (arg == null) continue;
            for (Method method : allMethods(arg.getClass())) {
                if (isPlausibleItemMethod(method, null)) return arg;
            }
        }
        return null;
    }

    private static Object minecraftClient(ClassLoader loader) throws Exception {
        // Loads the client class without running its static initializer, then calls its static
        // no-arg accessor under any of three names. A missing accessor throws, which the feeder's
        // catch logs.
        Class<?> client = Class.forName("net.minecraft.client.Minecraft", false, loader);
        Method getInstance = findNoArgStatic(client, "getInstance", "method_1551", "m_91087_");
        if (getInstance == null) throw new NoSuchMethodException("Minecraft.getInstance");
        return getInstance.invoke(null);
    }

    /**
     * Tries a public field named player first, then any field whose type name ends in LocalPlayer
     * or contains ClientPlayer, returning the first non-null value.
     */
    private static Object findPlayer(Object client) throws Exception {
        if (client == null) return null;
        try {
            return client.getClass().getField("player").get(client);
        } catch (Throwable ignored) {
        }
        for (Field f : allFields(client.getClass())) {
            String type = f.getType().getName();
            if (type.endsWith("LocalPlayer") || type.contains("ClientPlayer")) {
                f.setAccessible(true);
                Object value = f.get(client);
                if (value != null) return value;
            }
        }
        return null;
    }

    /**
     * Prefers a no-arg inventory accessor; otherwise it returns the first non-null field whose
     * type's simple name contains Inventory.
     */
    private static Object findInventory(Object player) throws Exception {
        if (player == null) return null;
        Method getInventory = findNoArg(player.getClass(), "getInventory", "method_31548");
        if (getInventory != null) return getInventory.invoke(player);
        for (Field f : allFields(player.getClass())) {
            if (f.getType().getSimpleName().contains("Inventory")) {
                f.setAccessible(true);
                Object value = f.get(player);
                if (value != null) return value;
            }
        }
        return null;
    }

    /**
     * Each name is tried in turn, and a one-parameter method only counts when its parameter is
     * int. Without one, the slot comes from the first List field with at least nine entries; if
     * neither exists the result is null.
     */
    private static Object inventoryItem(Object inventory, int slot) throws Exception {
        for (String name : new String[]{"getItem", "getStack", "method_5438"}) {
            Method m = findMethod(inventory.getClass(), name, 1);
            if (m != null && m.getParameterTypes()[0] == int.class) return m.invoke(inventory, slot);
        }
        for (Field f : allFields(inventory.getClass())) {
            f.setAccessible(true);
            Object value;
            try { value = f.get(inventory); } catch (Throwable ignored) { continue; }
            if (value instanceof List<?> list && list.size() >= 9) return list.get(slot);
        }
        return null;
    }

    /**
     * Only a TRUE result counts as empty; a missing method or a failed call is treated as a
     * non-empty stack.
     */
    private static boolean isEmptyStack(Object stack) {
        try {
            Method empty = findNoArg(stack.getClass(), "isEmpty", "method_7960");
            return empty != null && Boolean.TRUE.equals(empty.invoke(stack));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Gets the stack's item, asks the built-in item registry for its key and returns it
     * lowercased. Any failure gives "", which the feeder treats as no capture.
     */
    private static String registryId(Object stack) {
        try {
            Method getItem = findNoArg(stack.getClass(), "getItem", "method_7909");
            if (getItem == null) return "";
            Object item = getItem.invoke(stack);
            if (item == null) return "";
            Class<?> registriesClass = Class.forName("net.minecraft.core.registries.BuiltInRegistries",
                    false, stack.getClass().getClassLoader());
            Object itemRegistry = registriesClass.getField("ITEM").get(null);
            if (itemRegistry == null) return "";
            Method getKey = null;
            // First choice is getKey or getId taking one argument the item fits; if there is none,
            // any one-argument method returning a ResourceLocation-like type is used.
            for (Method m : allMethods(itemRegistry.getClass())) {
                if ((m.getName().equals("getKey") || m.getName().equals("getId")) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isAssignableFrom(item.getClass())) { getKey = m; break; }
            }
            if (getKey == null) {
                for (Method m : allMethods(itemRegistry.getClass())) {
                    if (m.getParameterCount() == 1 && m.getReturnType().getName().contains("ResourceLocation")) { getKey = m; break; }
                }
            }
            if (getKey == null) return "";
            getKey.setAccessible(true);
            Object loc = getKey.invoke(itemRegistry, item);
            return loc == null ? "" : loc.toString().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Under Legacy4J an exact fakeItem or item method wins and is recached on every call.
     * Otherwise the cached method is reused for the same graphics class, or each candidate is
     * scored and the best one is kept.
     */
    private static Method findRenderItem(Class<?> graphicsClass, Object inventory) {
        if (Legacy4JCompat.active()) {
            Method exact = droidBridge$legacyExactRenderItem(graphicsClass);
            if (exact != null) {
                cachedGraphicsClass = graphicsClass;
                cachedRenderItem = exact;
                if (!loggedLegacyExactMethod) {
                    loggedLegacyExactMethod = true;
                    System.out.println(PREFIX + "Legacy4J exact GuiGraphicsExtractor item path pinned: " + exact.toString());
                }
                return exact;
            }
        }
        if (cachedGraphicsClass == graphicsClass && cachedRenderItem != null) return cachedRenderItem;
        Object probe = null;
        // The slot 0 stack gives the concrete stack type for parameter matching; if it is null,
        // only the ItemStack name check applies.
        try { probe = inventoryItem(inventory, 0); } catch (Throwable ignored) {}
        Class<?> probeType = probe == null ? null : probe.getClass();
        Method best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Method m : allMethods(graphicsClass)) {
            if (!isPlausibleItemMethod(m, probeType)) continue;
            int score = 0;
            String name = m.getName().toLowerCase(Locale.ROOT);
            // renderItem(stack, int, int) scores 100 + 40 + 30 - 3 = 167, while a four-parameter
            // renderItemX(a, stack, int, int) scores 70 + 30 - 4 = 96. On a tie the earlier method
            // stays, since only a higher score replaces it.
            if (name.equals("renderitem")) score += 100; else if (name.contains("renderitem")) score += 70;
            if (m.getParameterCount() == 3) score += 40;
            int ints = 0;
            for (Class<?> pt : m.getParameterTypes()) if (pt == int.class) ints++;
            if (ints == 2) score += 30;
            score -= m.getParameterCount();
            if (score > bestScore) { best = m; bestScore = score; }
        }
        if (best != null) {
            best.setAccessible(true);
            cachedGraphicsClass = graphicsClass;
            cachedRenderItem = best;
        }
        return best;
    }

    /**
     * Accepts a void method with at least two int parameters and a parameter that takes itemType
     * or whose type name ends in ItemStack.
     */
    private static boolean isPlausibleItemMethod(Method m, Class<?> itemType) {
        if (m.getReturnType() != void.class) return false;
        boolean hasStack = false;
        int ints = 0;
        for (Class<?> pt : m.getParameterTypes()) {
            if (pt == int.class) ints++;
            if (itemType != null && pt.isAssignableFrom(itemType)) hasStack = true;
            else if (pt.getName().endsWith("ItemStack")) hasStack = true;
        }
        return hasStack && ints >= 2;
    }

    /**
     * The first parameter that accepts the stack gets it. The first int or Integer gets x, the
     * second gets y and any later ones get 0. Other primitives get zero or false, enums get their
     * first constant and anything else gets null. For (stack, int, int, int) the result is (stack,
     * x, y, 0).
     */
    private static Object[] renderItemArguments(Class<?>[] params, Object stack, int x, int y) {
        Object[] args = new Object[params.length];
        int ints = 0; boolean stackDone = false;
        for (int i = 0; i < params.length; i++) {
            Class<?> t = params[i];
            if (!stackDone && t.isAssignableFrom(stack.getClass())) { args[i] = stack; stackDone = true; continue; }
            if (t == int.class || t == Integer.class) args[i] = ints++ == 0 ? x : (ints == 2 ? y : 0);
            else if (t == boolean.class || t == Boolean.class) args[i] = false;
            else if (t == float.class || t == Float.class) args[i] = 0f;
            else if (t == double.class || t == Double.class) args[i] = 0d;
            else if (t == long.class || t == Long.class) args[i] = 0L;
            else if (t == short.class || t == Short.class) args[i] = (short) 0;
            else if (t == byte.class || t == Byte.class) args[i] = (byte) 0;
            else if (t.isEnum()) { Object[] c = t.getEnumConstants(); args[i] = c != null && c.length > 0 ? c[0] : null; }
            else args[i] = null;
        }
        // Null unless the stack was placed and at least two ints were filled, so x and y are
        // always both present.
        return stackDone && ints >= 2 ? args : null;
    }

    /**
     * Reads a numeric no-arg accessor such as x(); a missing method throws, and the caller's catch
     * handles it.
     */
    private static int intNoArg(Object target, String name) throws Exception {
        Method m = findNoArg(target.getClass(), name);
        if (m == null) throw new NoSuchMethodException(name);
        return ((Number) m.invoke(target)).intValue();
    }

    /**
     * Names are tried in the given order, and the first static no-arg match is made accessible.
     */
    private static Method findNoArgStatic(Class<?> c, String... names) {
        for (String name : names) {
            for (Method m : allMethods(c)) if (m.getName().equals(name) && m.getParameterCount() == 0 && Modifier.isStatic(m.getModifiers())) { m.setAccessible(true); return m; }
        }
        return null;
    }
    /**
     * Returns the first match over the names in the given order.
     */
    private static Method findNoArg(Class<?> c, String... names) { for (String n : names) { Method m = findMethod(c, n, 0); if (m != null) return m; } return null; }
    private static Method findMethod(Class<?> c, String name, int count) {
        // The first method with this name and parameter count in the class-then-superclass order
        // wins.
        for (Method m : allMethods(c)) if (m.getName().equals(name) && m.getParameterCount() == count) { m.setAccessible(true); return m; }
        return null;
    }
    private static List<Method> allMethods(Class<?> c) {
        ArrayList<Method> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        // Walks the class and then its superclasses, keeping the first method for each name and
        // parameter list, so a subclass override hides the superclass one. Interfaces are not
        // walked.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) for (Method m : k.getDeclaredMethods()) { String key = m.getName() + Arrays.toString(m.getParameterTypes()); if (seen.add(key)) out.add(m); }
        return out;
    }
    /**
     * Collects every declared field, static ones included, from the class up through its
     * superclasses, without removing duplicates.
     */
    private static List<Field> allFields(Class<?> c) { ArrayList<Field> out = new ArrayList<>(); for (Class<?> k = c; k != null; k = k.getSuperclass()) Collections.addAll(out, k.getDeclaredFields()); return out; }
    /**
     * Unwraps nested InvocationTargetExceptions to the real cause and formats it as "SimpleName:
     * message", or just the name when there is no message.
     */
    private static String root(Throwable t) { Throwable x = t; while (x instanceof InvocationTargetException ite && ite.getCause() != null) x = ite.getCause(); String m = x.getMessage(); return x.getClass().getSimpleName() + (m == null || m.isEmpty() ? "" : ": " + m); }

    /**
     * One-shot latches for the Legacy4J feeder and pinned-method messages.
     */
    private static volatile boolean loggedLegacyViewportFeed = false;
    private static volatile boolean loggedLegacyExactMethod = false;

    // Under Legacy4J, synthetic probes are moved from the off-screen base to x = 4 + slot * step.
    private static Object[] droidBridge$legacySafeRenderItemArguments(Class[] params, Object stack, int x, int y) {
        // Only a y of SYNTHETIC_Y with an x on the probe grid is moved: 355 becomes 4 + 2 * 19 =
        // 42. Any other x is passed on unchanged, as is every x when Legacy4J is inactive.
        int safeX = x;
        try {
            if (Legacy4JCompat.active() && y == SYNTHETIC_Y) {
                int delta = x - SYNTHETIC_X_BASE;
                if (delta >= 0 && delta % SYNTHETIC_X_STEP == 0) {
                    int slot = delta / SYNTHETIC_X_STEP;
                    if (slot >= 0 && slot < KEYS.length) {
                        safeX = 4 + slot * SYNTHETIC_X_STEP;
                        if (!loggedLegacyViewportFeed) {
                            loggedLegacyViewportFeed = true;
                            System.out.println(PREFIX + "Legacy4J viewport-safe capture feeder active; synthetic probes moved inside console GUI before atlas preparation");
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        return renderItemArguments(params, stack, safeX, y);
    }

    /**
     * Looks for a void method named fakeItem or item with exactly three parameters, two of them
     * int or Integer and one whose type name ends in ItemStack. A fakeItem match returns at once;
     * otherwise the first item match is returned. Null type or a failure gives null.
     */
    private static Method droidBridge$legacyExactRenderItem(Class type) {
        if (type == null) return null;
        try {
            Method best = null;
            for (Method method : allMethods(type)) {
                String name = method.getName();
                if (!("fakeItem".equals(name) || "item".equals(name))) continue;
                if (method.getReturnType() != void.class) continue;
                Class[] p = method.getParameterTypes();
                if (p.length != 3) continue;
                int ints = 0;
                boolean stack = false;
                for (int i = 0; i < p.length; i++) {
                    if (p[i] == int.class || p[i] == Integer.class) ints++;
                    if (p[i].getName().endsWith("ItemStack")) stack = true;
                }
                if (ints != 2 || !stack) continue;
                method.setAccessible(true);
                if ("fakeItem".equals(name)) return method;
                if (best == null) best = method;
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
