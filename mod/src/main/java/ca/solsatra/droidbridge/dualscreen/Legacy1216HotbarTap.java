/*
 * Draws up to two live hotbar item stacks per paced call through the draw context's item render
 * method, at Y -4096, so the game renders the real item for atlas capture while nothing shows on
 * screen. feed flushes pending atlas captures, throttles itself to one pass per 100 ms, then finds
 * the draw context, walks client to player to inventory, and derives a registry id and stack key
 * for each visited slot. KEYS holds that key per slot; it is cleared to null for slots that are
 * empty or skipped. Every game member is reached by reflection from lists of candidate names and
 * type checks, and the chosen render method is cached per draw-context class.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Minecraft 1.21.6 confined-viewport feeder for legacy UI atlas capture.
 *
 * Submits live hotbar stacks (at most two per paced call) through the
 * DrawContext item renderer at a large negative Y, so they stay invisible on
 * screen while Minecraft draws the real item for the atlas capture path.
 */
public final class Legacy1216HotbarTap {
    /**
     * Slot s is drawn at X = SYNTHETIC_X_BASE + s * SYNTHETIC_X_STEP, e.g. slot 0 at 317 and slot
     * 8 at 317 + 8 * 19 = 469, so each slot gets its own column.
     */
    private static final int SYNTHETIC_X_BASE = 317;
    private static final int SYNTHETIC_X_STEP = 19;
    private static final int SYNTHETIC_Y = 3;

    /** Current hotbar-slot -> live stack key observed by the feeder. */
    private static final String[] KEYS = new String[9];
    /**
     * System.nanoTime of the last pass that got past the 100 ms throttle; it is set before the
     * work runs, so a pass that fails still uses up its turn.
     */
    private static volatile long lastFeedNanos;
    /**
     * Render method cache; it is valid only while cachedGraphicsClass is the class being asked
     * about.
     */
    private static volatile Method cachedRenderItem;
    private static volatile Class<?> cachedGraphicsClass;
    /**
     * Each of these three flags makes its message print at most once per run.
     */
    private static volatile boolean loggedFeed;
    private static volatile boolean loggedSuccess;
    private static volatile boolean loggedFailure;

    private Legacy1216HotbarTap() {}

    /**
     * Does nothing unless compatibility is active. Any Throwable is caught and handed to
     * logFailure, so the caller always returns normally.
     */
    public static void feed(Object[] interfaces) {
        if (!Legacy1216Compatibility.active()) return;
        try {
            // The flush comes before the throttle check, so it runs on every call, even calls
            // whose draw pass is skipped.
            Legacy1216AtlasCapture.flushPending();
            long now = System.nanoTime();
            // 100,000,000 ns is 100 ms: calls at 0, 40 and 110 ms give passes at 0 and 110 only.
            if (now - lastFeedNanos < 100_000_000L) return;
            lastFeedNanos = now;

            Object graphics = findGraphics(interfaces);
            if (graphics == null) return;
            // Game classes are loaded through the draw context's own class loader. minecraftClient
            // throws if it cannot find the client, and the catch below handles that.
            ClassLoader loader = graphics.getClass().getClassLoader();
            Object player = findPlayer(minecraftClient(loader));
            Object inventory = findInventory(player);
            if (inventory == null) return;
            // Passing the inventory lets findRenderItem match the first parameter against the
            // class of the stack in slot 0.
            Method render = findRenderItem(graphics.getClass(), inventory);
            if (render == null) return;

            int submitted = 0;
            long wall = System.currentTimeMillis();
            // The loop stops once two stacks are submitted, so later slots are not visited on that
            // pass and their KEYS entries keep the previous value.
            for (int slot = 0; slot < 9 && submitted < 2; slot++) {
                Object stack = inventoryItem(inventory, slot);
                // Empty or missing stacks clear the slot's key.
                if (stack == null || isEmptyStack(stack)) { KEYS[slot] = null; continue; }
                String id = registryId(stack, loader);
                // registryId returns "" on any failure, so a failed lookup is skipped here just
                // like an item that needs no native capture.
                if (id.isEmpty() || !FabricStackIconCapture.requiresNativeCapture(id)) {
                    KEYS[slot] = null;
                    continue;
                }
                String key = FabricStackIconCapture.stackKey(stack, id);
                if (key == null || key.isEmpty()) { KEYS[slot] = null; continue; }
                // The key is recorded before the probe decision, so KEYS reflects every stack that
                // needs capture, whether or not it gets drawn on this pass.
                KEYS[slot] = key;
                byte[] png = FabricStackIconCapture.resolveRequest(key);
                // The resolved request counts as icon data only when it is longer than 16 bytes;
                // when shouldProbe declines, the slot is not drawn and does not count toward the
                // limit of two.
                if (!LegacyHotbarProbePriority.shouldProbe(slot, id, key, png != null && png.length > 16, wall)) continue;
                // Off-screen sentinel Y keeps the synthetic draw invisible.
                Object[] args = renderArguments(render.getParameterTypes(), stack,
                        SYNTHETIC_X_BASE + slot * SYNTHETIC_X_STEP, -4096);
                // renderArguments returns null when the method takes fewer than three parameters.
                if (args == null) continue;
                render.setAccessible(true);
                render.invoke(graphics, args);
                ++submitted;
            }
            // Logs only the first pass that submitted anything.
            if (submitted > 0 && !loggedFeed) {
                loggedFeed = true;
                System.out.println("[DroidBridgeDualScreen] legacy UI-atlas feeder submitted "
                        + submitted + " live ItemStack(s); paced/deferred acquisition sentinel y=-4096");
            }
        } catch (Throwable t) {
            logFailure("safe deferred ui-atlas feeder", t);
        }
    }

    /** Renderer hook; always declines to handle the call. */
    public static boolean onRenderItem(Object graphics, Object stack, int x, int y) { return false; }

    /**
     * Makes two passes. The first picks a candidate by class name; the second picks any candidate
     * whose class has a matching render method, checked with no inventory and therefore by
     * parameter type name. Returns null for a null or unmatched array.
     */
    private static Object findGraphics(Object[] interfaces) {
        if (interfaces != null) {
            for (Object candidate : interfaces) {
                if (candidate == null) continue;
                String name = candidate.getClass().getName();
                if ("net.minecraft.class_332".equals(name) || name.endsWith("DrawContext")
                        || name.endsWith("GuiGraphics")) return candidate;
            }
            for (Object candidate : interfaces) {
                // Besides testing the class, this call stores any match in the render method
                // cache.
                if (candidate != null && findRenderItem(candidate.getClass(), null) != null) return candidate;
            }
        }
        return null;
    }

    /**
     * Uses the first class that loads from the names, then invokes the first static no-argument
     * method from the name list. It throws ClassNotFoundException or NoSuchMethodException when
     * neither is found.
     */
    private static Object minecraftClient(ClassLoader loader) throws Exception {
        Class<?> client = firstClass(loader, "net.minecraft.client.MinecraftClient",
                "net.minecraft.client.Minecraft", "net.minecraft.class_310");
        for (String name : new String[] {"getInstance", "method_1551", "m_91087_"}) {
            Method method = findMethod(client, name, 0);
            if (method == null || !Modifier.isStatic(method.getModifiers())) continue;
            method.setAccessible(true);
            return method.invoke(null);
        }
        throw new NoSuchMethodException("MinecraftClient singleton");
    }

    /**
     * Tries the named fields first and moves on when one holds null. It then scans every field in
     * the client's class hierarchy for a value that has a no-argument inventory getter, ignoring
     * per-field access errors.
     */
    private static Object findPlayer(Object client) throws Exception {
        if (client == null) return null;
        for (String name : new String[] {"player", "field_1724", "f_91074_"}) {
            Field field = findField(client.getClass(), name);
            if (field == null) continue;
            field.setAccessible(true);
            Object value = field.get(client);
            if (value != null) return value;
        }
        for (Field field : allFields(client.getClass())) {
            try {
                field.setAccessible(true);
                Object value = field.get(client);
                if (value == null) continue;
                if (findMethod(value.getClass(), "method_31548", 0) != null || findMethod(value.getClass(), "getInventory", 0) != null) {
                    return value;
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Returns the first non-null result of the candidate inventory getters, or null if none exists
     * or each returns null.
     */
    private static Object findInventory(Object player) throws Exception {
        if (player == null) return null;
        for (String name : new String[] {"getInventory", "method_31548"}) {
            Method method = findMethod(player.getClass(), name, 0);
            if (method == null) continue;
            method.setAccessible(true);
            Object inventory = method.invoke(player);
            if (inventory != null) return inventory;
        }
        return null;
    }

    /**
     * findMethod returns only the first one-argument method with each name; if that method's
     * parameter is not int, the next name is tried. Returns null when no name fits.
     */
    private static Object inventoryItem(Object inventory, int slot) throws Exception {
        if (inventory == null) return null;
        for (String name : new String[] {"getItem", "getStack", "method_5438"}) {
            Method method = findMethod(inventory.getClass(), name, 1);
            if (method == null || method.getParameterTypes()[0] != Integer.TYPE) continue;
            method.setAccessible(true);
            return method.invoke(inventory, slot);
        }
        return null;
    }

    /**
     * Returns false, treating the stack as non-empty, when no emptiness method exists or the call
     * fails; the first method found decides.
     */
    private static boolean isEmptyStack(Object stack) {
        if (stack == null) return true;
        try {
            for (String name : new String[] {"isEmpty", "method_7960"}) {
                Method method = findMethod(stack.getClass(), name, 0);
                if (method == null) continue;
                method.setAccessible(true);
                return Boolean.TRUE.equals(method.invoke(stack));
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Tries two ways to get an id. The first is the item's own lowercase toString, so "Mod:Gem"
     * gives "mod:gem", while "Gem Item" contains a space and falls through. The second asks each
     * static field of the registries class for the item's key. Returns "" on any failure.
     */
    private static String registryId(Object stack, ClassLoader loader) {
        try {
            Object item = null;
            for (String name : new String[] {"getItem", "method_7909"}) {
                Method method = findMethod(stack.getClass(), name, 0);
                if (method == null) continue;
                method.setAccessible(true);
                item = method.invoke(stack);
                if (item != null) break;
            }
            if (item == null) return "";
            String text = String.valueOf(item).toLowerCase(Locale.ROOT);
            // The colon must come after the first character, so ":gem" is not accepted as an id.
            if (text.indexOf(':') > 0 && text.indexOf(' ') < 0) return text;
            Class<?> registries = firstClass(loader, "net.minecraft.core.registries.BuiltInRegistries",
                    "net.minecraft.registry.Registries", "net.minecraft.class_7923");
            List<Field> fields = new ArrayList<>();
            // The named field is placed first so it is tried before the rest. The contains check
            // keeps it from being added twice by the scan below.
            Field named = findField(registries, "field_41178");
            if (named != null) fields.add(named);
            for (Field field : registries.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !fields.contains(field)) fields.add(field);
            }
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    Object registry = field.get(null);
                    if (registry == null) continue;
                    for (Method method : allMethods(registry.getClass())) {
                        if (method.getParameterCount() != 1) continue;
                        String name = method.getName();
                        if (!"getKey".equals(name) && !"getId".equals(name) && !"method_10221".equals(name)) continue;
                        Class<?> parameter = method.getParameterTypes()[0];
                        // The key getter must accept the item's class or plain Object; other
                        // overloads are skipped.
                        if (!parameter.isAssignableFrom(item.getClass()) && parameter != Object.class) continue;
                        method.setAccessible(true);
                        Object key = method.invoke(registry, item);
                        if (key == null) continue;
                        String id = String.valueOf(key).toLowerCase(Locale.ROOT);
                        // Only a key whose text has a colon after its first character is accepted;
                        // otherwise the search goes on to other methods and fields.
                        if (id.indexOf(':') > 0) return id;
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Accepts void methods with at least three parameters, where the second and third are int and
     * the first takes the stack. Names on the preferred list win at once; otherwise the first
     * match in hierarchy order is used. The cache key is the class alone, so a method picked in
     * findGraphics with no inventory is reused by feed.
     */
    private static Method findRenderItem(Class<?> graphicsClass, Object inventory) {
        if (graphicsClass == null) return null;
        if (cachedGraphicsClass == graphicsClass && cachedRenderItem != null) return cachedRenderItem;
        Class<?> itemClass = null;
        try {
            // The class of the slot 0 stack is used even when that stack is empty; with no
            // inventory, matching falls back to the parameter's type name.
            Object stack = inventory == null ? null : inventoryItem(inventory, 0);
            if (stack != null) itemClass = stack.getClass();
        } catch (Throwable ignored) {}
        Method best = null;
        for (Method method : allMethods(graphicsClass)) {
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length < 3 || method.getReturnType() != Void.TYPE
                    || parameters[1] != Integer.TYPE || parameters[2] != Integer.TYPE) continue;
            if (itemClass != null) {
                if (!parameters[0].isAssignableFrom(itemClass)) continue;
            } else {
                String parameterName = parameters[0].getName();
                if (!"net.minecraft.class_1799".equals(parameterName) && !parameterName.endsWith("ItemStack")) continue;
            }
            String name = method.getName();
            if ("method_51427".equals(name) || "drawItem".equals(name)
                    || "renderItem".equals(name) || "item".equals(name)) {
                cachedGraphicsClass = graphicsClass;
                cachedRenderItem = method;
                return method;
            }
            // The first match that fits the parameter rules is kept as the fallback if no
            // preferred name turns up.
            if (best == null) best = method;
        }
        if (best != null) { cachedGraphicsClass = graphicsClass; cachedRenderItem = best; }
        return best;
    }

    /**
     * Builds the arguments as stack, x and y, then fills each extra parameter with null for
     * reference types and false or zero for primitives. For example, a render(stack, int, int,
     * int) call for slot 0 gets [stack, 317, -4096, 0].
     */
    private static Object[] renderArguments(Class<?>[] parameters, Object stack, int x, int y) {
        if (parameters.length < 3) return null;
        Object[] arguments = new Object[parameters.length];
        arguments[0] = stack; arguments[1] = x; arguments[2] = y;
        for (int index = 3; index < parameters.length; index++) {
            Class<?> parameter = parameters[index];
            if (!parameter.isPrimitive()) arguments[index] = null;
            else if (parameter == Boolean.TYPE) arguments[index] = Boolean.FALSE;
            else if (parameter == Integer.TYPE) arguments[index] = 0;
            else if (parameter == Long.TYPE) arguments[index] = 0L;
            else if (parameter == Float.TYPE) arguments[index] = 0F;
            else if (parameter == Double.TYPE) arguments[index] = 0D;
            else if (parameter == Short.TYPE) arguments[index] = (short) 0;
            else if (parameter == Byte.TYPE) arguments[index] = (byte) 0;
            else if (parameter == Character.TYPE) arguments[index] = (char) 0;
        }
        return arguments;
    }

    private static volatile Field pngField;
    private static void publish(String key, byte[] png) throws Exception {
        Field field = pngField;
        if (field == null) {
            field = FabricStackIconCapture.class.getDeclaredField("PNG");
            field.setAccessible(true);
            pngField = field;
        }
        Object storage = field.get(null);
        if (!(storage instanceof Map)) throw new IllegalStateException("FabricStackIconCapture.PNG unavailable");
        ((Map<String, byte[]>) storage).put(key.toLowerCase(Locale.ROOT), png);
    }

    /**
     * Loads without initializing the class and returns the first name that resolves. If none
     * resolves, it throws the last ClassNotFoundException.
     */
    private static Class<?> firstClass(ClassLoader loader, String... names) throws ClassNotFoundException {
        ClassNotFoundException miss = null;
        for (String name : names) {
            try { return Class.forName(name, false, loader); }
            catch (ClassNotFoundException e) { miss = e; }
        }
        throw miss == null ? new ClassNotFoundException(Arrays.toString(names)) : miss;
    }

    /**
     * Walks from the class up through its superclasses and returns the first declared field with
     * that name, private ones included, or null if none matches.
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try { return current.getDeclaredField(name); } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Returns the first method with that name and parameter count, subclass methods before
     * superclass ones. Overloads with the same count are not told apart.
     */
    private static Method findMethod(Class<?> type, String name, int parameters) {
        for (Method method : allMethods(type)) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) return method;
        }
        return null;
    }

    /**
     * Collects declared fields, private ones included, from the class and every superclass,
     * subclass first. Fields of interfaces are not included.
     */
    private static List<Field> allFields(Class<?> type) {
        List<Field> result = new ArrayList<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            Collections.addAll(result, current.getDeclaredFields());
        }
        return result;
    }

    /**
     * Collects declared methods in the same order as allFields. Interface default methods are not
     * included unless a class in the chain declares them.
     */
    private static List<Method> allMethods(Class<?> type) {
        List<Method> result = new ArrayList<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            Collections.addAll(result, current.getDeclaredMethods());
        }
        return result;
    }

    private static boolean isPng(byte[] bytes) {
        return bytes != null && bytes.length > 8
                && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N'
                && bytes[3] == 'G' && bytes[4] == 0x0D && bytes[5] == 0x0A
                && bytes[6] == 0x1A && bytes[7] == 0x0A;
    }

    /**
     * Prints only the first failure in the run and reports the innermost cause of the exception
     * chain.
     */
    private static void logFailure(String stage, Throwable throwable) {
        if (loggedFailure) return;
        loggedFailure = true;
        Throwable root = throwable;
        while (root.getCause() != null) root = root.getCause();
        System.out.println("[DroidBridgeDualScreen] 1.21.6 legacy DrawContext " + stage + " failed safely: " + root);
    }
}
