/*
 * Renders hotbar item stacks through the client's own item-render call at fixed synthetic
 * positions, so that icons for stacks still wanted by DroidBridgeLiveIconMailbox get drawn by the
 * game itself. Everything is found by reflection: a graphics host from the caller's arguments,
 * then the client, player, inventory and a scored item-render method. Each frame, feed clears
 * stale entries in the per-slot pending arrays, then records a stack key per slot in KEYS.
 * droidBridge$flushAtlas263 later compares those pending entries against KEYS. The two onVanilla
 * hooks hand their arguments to other DroidBridge classes unchanged.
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
import java.util.List;
import java.util.Locale;

public final class NaturalHotbarCapture {
    private NaturalHotbarCapture() {}

    private static final String PREFIX = "[DroidBridgeDualScreen] ";
    /**
     * Synthetic draw row; slot n is drawn at x = SYNTHETIC_X_BASE + SYNTHETIC_X_STEP * n, so slot
     * 0 lands at 317 and slot 8 at 317 + 152 = 469.
     */
    private static final int SYNTHETIC_Y = 3;
    private static final int SYNTHETIC_X_BASE = 317;
    private static final int SYNTHETIC_X_STEP = 19;
    /**
     * Per-slot stack keys from the latest feed pass, indexed 0 to 8; null means the slot is empty,
     * has no registry id or does not need native capture.
     */
    private static final String[] KEYS = new String[9];
    /**
     * Time of the last feed that drew at least one stack; feed returns early while less than 4 ms
     * have passed since it.
     */
    private static volatile long lastFeedNanos;
    /**
     * Item-render method found for cachedGraphicsClass; it is reused only while the graphics class
     * stays the same.
     */
    private static volatile Method cachedRenderItem;
    private static volatile Class<?> cachedGraphicsClass;
    /**
     * Makes feed print at most one line, whether that line reports success or failure.
     */
    private static volatile boolean loggedFeed;
    private static volatile boolean loggedTap;


    /**
     * First pass matches on the host's class name; the second pass accepts any host whose class
     * has a void method that takes an ItemStack-like parameter and at least two ints. Returns null
     * for a null array or when neither pass matches.
     */
    private static Object findGraphics(Object[] hosts) {
        if (hosts == null) return null;
        for (Object host : hosts) {
            if (host == null) continue;
            Class<?> type = host.getClass();
            String name = type.getName();
            if (name.contains("GuiGraphics") || name.contains("DrawContext")) return host;
        }
        for (Object host : hosts) {
            if (host == null) continue;
            for (Method method : allMethods(host.getClass())) {
                if (isPlausibleItemMethod(method, null)) return host;
            }
        }
        return null;
    }

    /**
     * Loads the client class without initializing it, using the graphics object's loader, then
     * calls the first static no-arg method found under any of the listed names. Throws if none
     * exists, and feed's catch logs the error.
     */
    private static Object minecraftClient(ClassLoader loader) throws Exception {
        Class<?> mc = Class.forName("net.minecraft.client.Minecraft", false, loader);
        Method method = findNoArgStatic(mc, "getInstance", "method_1551", "m_91087_");
        if (method == null) throw new NoSuchMethodException("Minecraft.getInstance");
        return method.invoke(null);
    }

    /**
     * Tries a public field named player first; any failure drops through to a scan of all declared
     * fields whose type name looks like a client player. The first non-null value wins.
     */
    private static Object findPlayer(Object minecraft) throws Exception {
        if (minecraft == null) return null;
        try {
            Field field = minecraft.getClass().getField("player");
            return field.get(minecraft);
        } catch (Throwable ignored) {}
        for (Field field : allFields(minecraft.getClass())) {
            String t = field.getType().getName();
            if (t.endsWith("LocalPlayer") || t.contains("ClientPlayer")) {
                field.setAccessible(true);
                Object value = field.get(minecraft);
                if (value != null) return value;
            }
        }
        return null;
    }

    /**
     * Prefers a no-arg getter under either listed name; otherwise returns the first non-null field
     * whose type's simple name contains Inventory.
     */
    private static Object findInventory(Object player) throws Exception {
        if (player == null) return null;
        Method method = findNoArg(player.getClass(), "getInventory", "method_31548");
        if (method != null) return method.invoke(player);
        for (Field field : allFields(player.getClass())) {
            if (field.getType().getSimpleName().contains("Inventory")) {
                field.setAccessible(true);
                Object value = field.get(player);
                if (value != null) return value;
            }
        }
        return null;
    }

    /**
     * Each candidate name is accepted only when its single parameter is a primitive int.
     */
    private static Object inventoryItem(Object inventory, int slot) throws Exception {
        for (String name : new String[]{"getItem", "getStack", "method_5438"}) {
            Method method = findMethod(inventory.getClass(), name, 1);
            if (method != null && method.getParameterTypes()[0] == Integer.TYPE) {
                return method.invoke(inventory, slot);
            }
        }
        // Fallback: the first field holding a List of at least nine elements is taken as the slot
        // list, and the slot index is read straight from it. Fields that cannot be read are
        // skipped.
        for (Field field : allFields(inventory.getClass())) {
            field.setAccessible(true);
            Object value;
            try { value = field.get(inventory); } catch (Throwable ignored) { continue; }
            if (value instanceof List && ((List<?>) value).size() >= 9) return ((List<?>) value).get(slot);
        }
        return null;
    }

    /**
     * Returns false when no isEmpty-style method exists or the call throws, so such a stack is
     * handled as non-empty.
     */
    private static boolean isEmptyStack(Object stack) {
        try {
            Method method = findNoArg(stack.getClass(), "isEmpty", "method_7960");
            return method != null && Boolean.TRUE.equals(method.invoke(stack));
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Looks up the stack's item in the built-in item registry and returns its key in lower case.
     * Every failure along the way yields an empty string, which feed treats as "skip this slot".
     */
    private static String registryId(Object stack) {
        try {
            Method itemGetter = findNoArg(stack.getClass(), "getItem", "method_7909");
            if (itemGetter == null) return "";
            Object item = itemGetter.invoke(stack);
            if (item == null) return "";
            Field itemField = Class.forName("net.minecraft.core.registries.BuiltInRegistries", false,
                    stack.getClass().getClassLoader()).getField("ITEM");
            Object registry = itemField.get(null);
            if (registry == null) return "";
            Method keyMethod = null;
            for (Method method : allMethods(registry.getClass())) {
                // Prefers getKey or getId taking one parameter that can accept the item's runtime
                // class.
                if ((method.getName().equals("getKey") || method.getName().equals("getId")) &&
                        method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(item.getClass())) {
                    keyMethod = method;
                    break;
                }
            }
            // Fallback: any one-parameter method whose return type name contains ResourceLocation.
            if (keyMethod == null) {
                for (Method method : allMethods(registry.getClass())) {
                    if (method.getParameterCount() == 1 && method.getReturnType().getName().contains("ResourceLocation")) {
                        keyMethod = method;
                        break;
                    }
                }
            }
            if (keyMethod == null) return "";
            keyMethod.setAccessible(true);
            Object key = keyMethod.invoke(registry, item);
            return key == null ? "" : key.toString().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Picks the best-scoring plausible item-render method on the graphics class and caches it per
     * class. Score: exact name renderitem +100, name containing it +70, three parameters +40,
     * exactly two ints +30, minus the parameter count. For example, renderItem(stack, int, int)
     * scores 100 + 40 + 30 - 3 = 167, ahead of a four-parameter method whose name only contains
     * renderitem: 70 + 30 - 4 = 96. Ties keep the earlier method.
     */
    private static Method findRenderItem(Class<?> graphicsClass, Object inventory) {
        if (graphicsClass == cachedGraphicsClass && cachedRenderItem != null) return cachedRenderItem;
        Object sample = null;
        // Slot 0's stack supplies the concrete stack class for the plausibility check; if it
        // cannot be read, matching falls back to parameter type names alone.
        try { sample = inventoryItem(inventory, 0); } catch (Throwable ignored) {}
        Class<?> stackClass = sample == null ? null : sample.getClass();
        Method best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Method method : allMethods(graphicsClass)) {
            if (!isPlausibleItemMethod(method, stackClass)) continue;
            int score = 0;
            String lower = method.getName().toLowerCase(Locale.ROOT);
            if (lower.equals("renderitem")) score += 100;
            else if (lower.contains("renderitem")) score += 70;
            if (method.getParameterCount() == 3) score += 40;
            int ints = 0;
            for (Class<?> parameter : method.getParameterTypes()) if (parameter == Integer.TYPE) ints++;
            if (ints == 2) score += 30;
            score -= method.getParameterCount();
            if (score > bestScore) {
                best = method;
                bestScore = score;
            }
        }
        if (best != null) {
            best.setAccessible(true);
            cachedGraphicsClass = graphicsClass;
            cachedRenderItem = best;
        }
        return best;
    }

    /**
     * Accepts void methods with a stack parameter and at least two primitive ints. A parameter
     * counts as a stack if it can accept stackClass, or failing that, if its type name ends in
     * ItemStack.
     */
    private static boolean isPlausibleItemMethod(Method method, Class<?> stackClass) {
        if (method.getReturnType() != Void.TYPE) return false;
        boolean hasStack = false;
        int ints = 0;
        for (Class<?> parameter : method.getParameterTypes()) {
            if (parameter == Integer.TYPE) ints++;
            if (stackClass != null && parameter.isAssignableFrom(stackClass)) hasStack = true;
            else if (parameter.getName().endsWith("ItemStack")) hasStack = true;
        }
        return hasStack && ints >= 2;
    }

    /**
     * Builds an argument array by parameter type. The first parameter that can accept the stack
     * gets it, ints get x, y and then zero, other primitives and their wrappers get zero or false,
     * and enums get their first constant. Returns null unless the stack was placed and at least
     * two ints were filled.
     */
    private static Object[] renderItemArguments(Class<?>[] parameters, Object stack, int x, int y) {
        Object[] args = new Object[parameters.length];
        int ints = 0;
        boolean stackUsed = false;
        for (int index = 0; index < parameters.length; index++) {
            Class<?> parameter = parameters[index];
            if (!stackUsed && parameter.isAssignableFrom(stack.getClass())) {
                args[index] = stack;
                stackUsed = true;
            } else if (parameter == Integer.TYPE || parameter == Integer.class) {
                // ints++ yields the old count: the first int gets x (0 to 1), the second gets y (1
                // to 2), and later ones get 0.
                args[index] = ints++ == 0 ? x : (ints == 2 ? y : 0);
            } else if (parameter == Boolean.TYPE || parameter == Boolean.class) {
                args[index] = false;
            } else if (parameter == Float.TYPE || parameter == Float.class) {
                args[index] = 0.0F;
            } else if (parameter == Double.TYPE || parameter == Double.class) {
                args[index] = 0.0D;
            } else if (parameter == Long.TYPE || parameter == Long.class) {
                args[index] = 0L;
            } else if (parameter == Short.TYPE || parameter == Short.class) {
                args[index] = (short) 0;
            } else if (parameter == Byte.TYPE || parameter == Byte.class) {
                args[index] = (byte) 0;
            } else {
                // Any other object parameter gets null, which the invoked method must tolerate.
                Object[] enums = parameter.isEnum() ? parameter.getEnumConstants() : null;
                args[index] = enums != null && enums.length > 0 ? enums[0] : null;
            }
        }
        return stackUsed && ints >= 2 ? args : null;
    }

    private static int intNoArg(Object owner, String name) throws Exception {
        Method method = findNoArg(owner.getClass(), name);
        if (method == null) throw new NoSuchMethodException(name);
        return ((Number) method.invoke(owner)).intValue();
    }

    /**
     * Tries the names in the given order and returns the first static no-arg match, made
     * accessible.
     */
    private static Method findNoArgStatic(Class<?> owner, String... names) {
        for (String name : names) {
            for (Method method : allMethods(owner)) {
                if (method.getName().equals(name) && method.getParameterCount() == 0 &&
                        Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    private static Method findNoArg(Class<?> owner, String... names) {
        for (String name : names) {
            Method method = findMethod(owner, name, 0);
            if (method != null) return method;
        }
        return null;
    }

    /**
     * Returns the first match by name and parameter count only, searching subclass to superclass,
     * so the parameter types of overloads with the same count are not checked.
     */
    private static Method findMethod(Class<?> owner, String name, int params) {
        for (Method method : allMethods(owner)) {
            if (method.getName().equals(name) && method.getParameterCount() == params) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Walks the class chain from the subclass upward, keeping only the first method seen for each
     * name and parameter list, so overrides hide the superclass versions. Interface-only methods
     * are not included.
     */
    private static List<Method> allMethods(Class<?> owner) {
        ArrayList<Method> methods = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                String key = method.getName() + Arrays.toString(method.getParameterTypes());
                if (seen.add(key)) methods.add(method);
            }
        }
        return methods;
    }

    /**
     * Collects declared fields of every class in the chain; shadowed fields with the same name all
     * appear.
     */
    private static List<Field> allFields(Class<?> owner) {
        ArrayList<Field> fields = new ArrayList<>();
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) Collections.addAll(fields, c.getDeclaredFields());
        return fields;
    }

    /**
     * Unwraps reflective invocation wrappers to report the real exception's simple class name and
     * message.
     */
    private static String root(Throwable error) {
        Throwable cursor = error;
        while ((cursor instanceof InvocationTargetException) && cursor.getCause() != null) {
            cursor = cursor.getCause();
        }
        String message = cursor.getMessage();
        return cursor.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : ": " + message);
    }

    /**
     * Renders the special hotbar stacks (slots 0-8) through the graphics object's item-render
     * method at synthetic positions and records each slot's stack key in KEYS.
     */
    public static void feed(Object[] hosts) {
        // When this system property is true, the whole pass goes to the direct atlas capture
        // instead, and neither flushing nor drawing happens here.
        if (Boolean.getBoolean("droidbridge.dualscreen.atlas_renderer_26_3")) {
            DroidBridge263DirectAtlasBlaze3DCapture.tick(hosts);
            return;
        }
        // Runs before the mailbox and naturalTap checks, so stale pending entries are cleared even
        // on frames that draw nothing.
        droidBridge$flushAtlas263();
        if (!DroidBridgeLiveIconMailbox.hasPendingRequests()) return;
        if (!Boolean.getBoolean("droidbridge.dualscreen.naturalTap")) return;
        long now = System.nanoTime();
        // 4_000_000 ns is a 4 ms throttle. lastFeedNanos moves only after a pass that drew
        // something, so passes that draw nothing are retried on the next call.
        if (now - lastFeedNanos < 4_000_000L) return;
        try {
            Object graphics = findGraphics(hosts);
            if (graphics == null) return;
            // The client is looked up through the graphics object's class loader so it resolves in
            // the same loader as the game classes.
            Object client = minecraftClient(graphics.getClass().getClassLoader());
            Object inventory = findInventory(findPlayer(client));
            if (inventory == null) return;
            Method renderItem = findRenderItem(graphics.getClass(), inventory);
            if (renderItem == null) return;

            int injected = 0;
            for (int slot = 0; slot < 9; slot++) {
                Object stack = inventoryItem(inventory, slot);
                // An unreadable or empty slot clears its key, so later code comparing against KEYS
                // treats that slot as changed.
                if (stack == null || isEmptyStack(stack)) {
                    KEYS[slot] = null;
                    continue;
                }
                String id = registryId(stack);
                // Stacks whose id cannot be resolved, or which FabricStackIconCapture does not
                // need natively captured, are not drawn.
                if (id.isEmpty() || !FabricStackIconCapture.requiresNativeCapture(id)) {
                    KEYS[slot] = null;
                    continue;
                }
                String key = FabricStackIconCapture.stackKey(stack, id);
                if (key == null || key.isEmpty()) continue;
                KEYS[slot] = key;
                int x = SYNTHETIC_X_BASE + (SYNTHETIC_X_STEP * slot);
                // A null result means this method's parameters cannot take this stack plus two
                // ints, so the slot keeps its new key but is not drawn.
                Object[] args = renderItemArguments(renderItem.getParameterTypes(), stack, x, SYNTHETIC_Y);
                if (args == null) continue;
                renderItem.setAccessible(true);
                renderItem.invoke(graphics, args);
                injected++;
            }
            if (injected > 0) {
                lastFeedNanos = now;
                if (!loggedFeed) {
                    loggedFeed = true;
                    System.out.println(PREFIX + "natural hotbar 1.1.52 feeder submitted " +
                            injected + " special ItemStack(s) into vanilla GuiGraphics; no private atlas");
                }
            }
        } catch (Throwable error) {
            if (!loggedFeed) {
                loggedFeed = true;
                System.out.println(PREFIX + "natural hotbar feeder unavailable: " + root(error));
            }
        }
    }

    /**
     * Passes the hook arguments straight to DroidBridge263RendererSlotResolver and returns its
     * answer.
     */
    public static boolean onVanillaItemBlit(Object atlas, Object tracking, Object state) {
        return DroidBridge263RendererSlotResolver.onVanillaItemBlit(atlas, tracking, state);
    }

    /**
     * Passes the hook arguments and slot index straight to DroidBridge263StableAtlasCapture and
     * returns its answer.
     */
    public static boolean onVanillaAtlasSlot(Object atlas, Object tracking, Object state, int slot) {
        return DroidBridge263StableAtlasCapture.onAtlasSlot(atlas, tracking, state, slot);
    }

    /**
     * Pending atlas-capture state, one entry per hotbar slot, in parallel arrays sharing the slot
     * index; a null key marks the slot as having nothing pending.
     */
    private static final Object[] DROIDBRIDGE_PENDING_ATLAS_263 = new Object[9];
    private static final Object[] DROIDBRIDGE_PENDING_TRACKING_263 = new Object[9];
    private static final Object[] DROIDBRIDGE_PENDING_SLOTVIEW_263 = new Object[9];
    private static final String[] DROIDBRIDGE_PENDING_KEY_263 = new String[9];
    private static final int[] DROIDBRIDGE_PENDING_ATTEMPTS_263 = new int[9];
    private static volatile boolean DROIDBRIDGE_LOGGED_DEFERRED_263 = false;
    private static volatile boolean DROIDBRIDGE_LOGGED_DEFERRED_SUCCESS_263 = false;

    private static boolean droidBridge$queueAtlas263(Object atlas, Object tracking, Object state, int slot) {
        if (!DroidBridgeLiveIconMailbox.hasPendingRequests()) return false;
        if (slot < 0 || slot >= KEYS.length) return false;
        String key = KEYS[slot];
        if (key == null || key.length() == 0) return false;
        if (FabricStackIconCapture.resolveRequest(key) != null) return true;
        DROIDBRIDGE_PENDING_ATLAS_263[slot] = atlas;
        DROIDBRIDGE_PENDING_TRACKING_263[slot] = tracking;
        DROIDBRIDGE_PENDING_SLOTVIEW_263[slot] = state;
        DROIDBRIDGE_PENDING_KEY_263[slot] = key;
        DROIDBRIDGE_PENDING_ATTEMPTS_263[slot] = 0;
        if (!DROIDBRIDGE_LOGGED_DEFERRED_263) {
            DROIDBRIDGE_LOGGED_DEFERRED_263 = true;
            System.out.println(PREFIX + "natural hotbar 1.1.55 26.3 atlas slot queued for next-frame readback; slot=" + slot + " key=" + key);
        }
        return true;
    }

    /**
     * For each pending slot, the entry is dropped once KEYS no longer holds the same key or once
     * the request already resolves. Otherwise the saved atlas, tracking and state are replayed
     * through VanillaBlitCapture, and the entry is cleared if that replay resolved the request.
     */
    private static void droidBridge$flushAtlas263() {
        for (int slot = 0; slot < DROIDBRIDGE_PENDING_KEY_263.length; slot++) {
            String key = DROIDBRIDGE_PENDING_KEY_263[slot];
            if (key == null) continue;
            String currentKey = slot < KEYS.length ? KEYS[slot] : null;
            // A changed or cleared hotbar key means the saved atlas state belongs to another
            // stack, so capturing it would file the wrong icon.
            if (currentKey == null || !key.equals(currentKey)) {
                DROIDBRIDGE_PENDING_ATLAS_263[slot] = null;
                DROIDBRIDGE_PENDING_TRACKING_263[slot] = null;
                DROIDBRIDGE_PENDING_SLOTVIEW_263[slot] = null;
                DROIDBRIDGE_PENDING_KEY_263[slot] = null;
                DROIDBRIDGE_PENDING_ATTEMPTS_263[slot] = 0;
                continue;
            }
            if (FabricStackIconCapture.resolveRequest(key) != null) {
                DROIDBRIDGE_PENDING_ATLAS_263[slot] = null;
                DROIDBRIDGE_PENDING_TRACKING_263[slot] = null;
                DROIDBRIDGE_PENDING_SLOTVIEW_263[slot] = null;
                DROIDBRIDGE_PENDING_KEY_263[slot] = null;
                DROIDBRIDGE_PENDING_ATTEMPTS_263[slot] = 0;
                continue;
            }
            Object atlas = DROIDBRIDGE_PENDING_ATLAS_263[slot];
            Object tracking = DROIDBRIDGE_PENDING_TRACKING_263[slot];
            Object state = DROIDBRIDGE_PENDING_SLOTVIEW_263[slot];
            // A slot with any missing saved object stays pending and is checked again on the next
            // call.
            if (atlas == null || tracking == null || state == null) continue;
            // The key is unlocked before capture, so the capture attempt for this key can run.
            VanillaBlitCapture.droidBridgeUnlockNow(key);
            VanillaBlitCapture.capture(atlas, tracking, state, key);
            DROIDBRIDGE_PENDING_ATTEMPTS_263[slot]++;
            // If the request is still unresolved after capture, the entry stays queued and is
            // retried on the next call.
            if (FabricStackIconCapture.resolveRequest(key) != null) {
                DROIDBRIDGE_PENDING_ATLAS_263[slot] = null;
                DROIDBRIDGE_PENDING_TRACKING_263[slot] = null;
                DROIDBRIDGE_PENDING_SLOTVIEW_263[slot] = null;
                DROIDBRIDGE_PENDING_KEY_263[slot] = null;
                DROIDBRIDGE_PENDING_ATTEMPTS_263[slot] = 0;
                if (!DROIDBRIDGE_LOGGED_DEFERRED_SUCCESS_263) {
                    DROIDBRIDGE_LOGGED_DEFERRED_SUCCESS_263 = true;
                    System.out.println(PREFIX + "natural hotbar 1.1.55 26.3 next-frame atlas readback succeeded; slot=" + slot + " key=" + key);
                }
            }
        }
    }

}
