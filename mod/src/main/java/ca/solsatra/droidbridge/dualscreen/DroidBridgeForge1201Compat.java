/*
 * Reads Minecraft client state (the client singleton, local player, level, inventory, item stacks,
 * food level, position and yaw) purely through reflection, with no compile-time reference to game
 * classes. Each public getter first tries a list of candidate member names, then falls back to
 * scanning declared fields or methods up the class hierarchy, matching on type names or
 * signatures. Results are meant to chain: minecraft() feeds player() and world(), the player feeds
 * inventory(), foodLevel(), coordinate() and yaw(), the inventory feeds selected() and stackAt(),
 * and the stack readers take what stackAt() returns. Failures are swallowed and come back as null,
 * -1, 0, an empty string or a caller-supplied fallback. The only shared state is a flag that stops
 * the diagnostic line from printing after the first logResolved call.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reflection-only helpers that read Minecraft client state using official, SRG or
 * intermediary member names, falling back to type-based lookups.
 */
public final class DroidBridgeForge1201Compat {
    /**
     * Set to true by the first logResolved call; later calls see it and skip printing.
     */
    private static volatile boolean loggedState;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private DroidBridgeForge1201Compat() {}

    /**
     * Tries the named accessors first, then any static no-arg method returning Minecraft or a
     * subtype, and returns the first non-null result. The whole body shares one try, so a missing
     * class or any exception thrown by an invoked method ends the search with null.
     */
    public static Object minecraft() {
        try {
            Class<?> cls = Class.forName("net.minecraft.client.Minecraft");
            String[] names = new String[] { "getInstance", "m_91087_", "getMinecraft" };
            for (String name : names) {
                Method method = findNoArg(cls, name);
                // findNoArg can return an instance method with a matching name, and invoking that
                // with a null receiver would throw, so only static methods are called.
                if (method != null && Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    Object value = method.invoke(null);
                    if (value != null) return value;
                }
            }
            // Signature fallback: a static no-arg method returning the class itself is treated as
            // the singleton accessor.
            for (Method method : cls.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 0
                        && cls.isAssignableFrom(method.getReturnType())) {
                    method.setAccessible(true);
                    Object value = method.invoke(null);
                    if (value != null) return value;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries the named fields, then any field whose declared type's simple name contains
     * "localplayer" or "clientplayer", and returns the first non-null value.
     */
    public static Object player(Object minecraft) {
        if (minecraft == null) return null;
        String[] fields = new String[] { "player", "f_91074_", "field_1724" };
        for (String name : fields) {
            Object value = field(minecraft, name);
            if (value != null) return value;
        }
        // Each field has its own try, so one unreadable field skips only itself and the scan goes
        // on through the superclasses.
        for (Class<?> cls = minecraft.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                try {
                    String typeName = field.getType().getSimpleName().toLowerCase(Locale.ROOT);
                    if (!typeName.contains("localplayer") && !typeName.contains("clientplayer")) continue;
                    field.setAccessible(true);
                    Object value = field.get(minecraft);
                    if (value != null) return value;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Tries fields, then no-arg methods, then a field scan by type name; every candidate must pass
     * isLevel on its runtime class, so a non-null value of an unrelated type under a matching name
     * is skipped.
     */
    public static Object world(Object minecraft) {
        if (minecraft == null) return null;
        String[] fields = new String[] { "level", "world", "f_91073_", "f_19853_", "field_1687" };
        for (String name : fields) {
            Object value = field(minecraft, name);
            if (value != null && isLevel(value)) return value;
        }
        String[] methods = new String[] { "level", "getLevel", "getWorld", "m_9236_", "method_37908" };
        for (String name : methods) {
            Object value = invoke0(minecraft, name);
            if (value != null && isLevel(value)) return value;
        }
        for (Class<?> cls = minecraft.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                try {
                    String typeName = field.getType().getSimpleName().toLowerCase(Locale.ROOT);
                    if (!typeName.contains("level") && !typeName.contains("world")) continue;
                    field.setAccessible(true);
                    Object value = field.get(minecraft);
                    if (value != null && isLevel(value)) return value;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Matches on the runtime class's simple name; for example a class named ClientLevel lowercases
     * to "clientlevel", which contains "level", so it passes.
     */
    private static boolean isLevel(Object value) {
        if (value == null) return false;
        String name = value.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        return name.contains("level") || name.contains("world");
    }

    /**
     * Named methods and fields must pass isInventory on their runtime class, while the later
     * type-name scans over fields and then methods accept any non-null value without that check.
     */
    public static Object inventory(Object player) {
        if (player == null) return null;
        String[] methods = new String[] { "getInventory", "m_150109_", "method_31548" };
        for (String name : methods) {
            Object value = invoke0(player, name);
            if (value != null && isInventory(value)) return value;
        }
        String[] fields = new String[] { "inventory", "f_35978_", "field_7514" };
        for (String name : fields) {
            Object value = field(player, name);
            if (value != null && isInventory(value)) return value;
        }
        for (Class<?> cls = player.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                try {
                    if (!field.getType().getSimpleName().toLowerCase(Locale.ROOT).contains("inventory")) continue;
                    field.setAccessible(true);
                    Object value = field.get(player);
                    if (value != null) return value;
                } catch (Throwable ignored) {}
            }
        }
        // Last resort: calls every zero-arg method whose declared return type name mentions
        // "inventory" until one returns non-null.
        for (Class<?> cls = player.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                try {
                    if (method.getParameterCount() == 0
                            && method.getReturnType().getSimpleName().toLowerCase(Locale.ROOT).contains("inventory")) {
                        method.setAccessible(true);
                        Object value = method.invoke(player);
                        if (value != null) return value;
                    }
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    private static boolean isInventory(Object value) {
        return value != null && value.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("inventory");
    }

    /**
     * Works in two stages: locate the food-data object, then read its level; -1 means either stage
     * failed.
     */
    public static int foodLevel(Object player) {
        if (player == null) return -1;
        Object foodData = null;
        String[] methods = new String[] { "getFoodData", "m_36324_", "getHungerManager", "method_7344" };
        for (String name : methods) {
            Object value = invoke0(player, name);
            if (value != null) { foodData = value; break; }
        }
        // Fallback picks the first zero-arg method whose return type name contains "fooddata" or
        // "hunger".
        if (foodData == null) {
            for (Class<?> cls = player.getClass(); cls != null; cls = cls.getSuperclass()) {
                for (Method method : cls.getDeclaredMethods()) {
                    try {
                        String type = method.getReturnType().getSimpleName().toLowerCase(Locale.ROOT);
                        if (method.getParameterCount() != 0 || (!type.contains("fooddata") && !type.contains("hunger"))) continue;
                        method.setAccessible(true);
                        Object value = method.invoke(player);
                        if (value != null) { foodData = value; break; }
                    } catch (Throwable ignored) {}
                }
                // The inner break only leaves the method loop, so this stops the superclass walk
                // once a value is found.
                if (foodData != null) break;
            }
        }
        if (foodData == null) return -1;
        String[] levelMethods = new String[] { "getFoodLevel", "m_38702_", "method_7586" };
        for (String name : levelMethods) {
            Object value = invoke0(foodData, name);
            if (value instanceof Number) return ((Number) value).intValue();
        }
        // Type-based fallback: the first zero-arg int method whose result lies within 0 to 20 is
        // returned; a result such as 25 is skipped and scanning continues. Which in-range method
        // wins depends on reflection order, which Java does not specify.
        for (Class<?> cls = foodData.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                try {
                    if (method.getParameterCount() == 0 && method.getReturnType() == Integer.TYPE) {
                        method.setAccessible(true);
                        int value = ((Number) method.invoke(foodData)).intValue();
                        if (value >= 0 && value <= 20) return value;
                    }
                } catch (Throwable ignored) {}
            }
        }
        // The same 0 to 20 rule applied to int fields when no method qualified.
        for (Class<?> cls = foodData.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                try {
                    if (field.getType() == Integer.TYPE) {
                        field.setAccessible(true);
                        int value = field.getInt(foodData);
                        if (value >= 0 && value <= 20) return value;
                    }
                } catch (Throwable ignored) {}
            }
        }
        return -1;
    }

    /**
     * Returns a hotbar index from 0 to 8, first from the named fields, then from any int field
     * holding a value in that range; for example a field holding 12 is skipped. Returns -1 when
     * none qualify.
     */
    public static int selected(Object inventory) {
        if (inventory == null) return -1;
        String[] names = new String[] { "selected", "f_35977_", "selectedSlot", "field_7545" };
        for (String name : names) {
            Object value = field(inventory, name);
            if (value instanceof Number) {
                int slot = ((Number) value).intValue();
                if (slot >= 0 && slot <= 8) return slot;
            }
        }
        for (Class<?> cls = inventory.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                try {
                    if (field.getType() == Integer.TYPE) {
                        field.setAccessible(true);
                        int slot = field.getInt(inventory);
                        if (slot >= 0 && slot <= 8) return slot;
                    }
                } catch (Throwable ignored) {}
            }
        }
        return -1;
    }

    /**
     * Tries named (int) methods, then any method taking one int and declaring an item-stack return
     * type, then any List field with at least nine entries, indexed directly.
     */
    public static Object stackAt(Object inventory, int index) {
        if (inventory == null) return null;
        String[] names = new String[] { "getItem", "m_8020_", "getStack", "method_5438" };
        for (String name : names) {
            Object value = invokeInt(inventory, name, index);
            if (isItemStack(value)) return value;
        }
        for (Class<?> cls = inventory.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                try {
                    Class<?>[] params = method.getParameterTypes();
                    if (params.length == 1 && params[0] == Integer.TYPE && isItemStackType(method.getReturnType())) {
                        method.setAccessible(true);
                        Object value = method.invoke(inventory, index);
                        if (value != null) return value;
                    }
                } catch (Throwable ignored) {}
            }
        }
        for (Class<?> cls = inventory.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(inventory);
                    // A list must hold at least nine entries; an index beyond its size throws, the
                    // exception is caught, and the next field is tried.
                    if (value instanceof List && ((List<?>) value).size() >= 9) {
                        Object stack = ((List<?>) value).get(index);
                        if (isItemStack(stack)) return stack;
                    }
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * A stack is recognised by its runtime class, using the same name test as for declared types.
     */
    private static boolean isItemStack(Object value) { return value != null && isItemStackType(value.getClass()); }
    /**
     * Accepts a simple name containing "itemstack" or the exact Mojang class name.
     */
    private static boolean isItemStackType(Class<?> type) {
        if (type == null) return false;
        String simple = type.getSimpleName().toLowerCase(Locale.ROOT);
        return simple.contains("itemstack") || "net.minecraft.world.item.ItemStack".equals(type.getName());
    }

    /**
     * A null stack counts as empty. Without a boolean isEmpty method, emptiness is taken from the
     * item id: an empty id or one ending in ":air" counts as empty.
     */
    public static boolean isEmpty(Object stack) {
        if (stack == null) return true;
        for (String name : new String[] { "isEmpty", "m_41619_", "method_7960" }) {
            Object value = invoke0(stack, name);
            if (value instanceof Boolean) return (Boolean) value;
        }
        String id = itemId(stack);
        return id.length() == 0 || id.endsWith(":air");
    }

    /**
     * For a null stack invoke0 returns null for every name, so this falls through to isEmpty(null)
     * and returns 0; a non-empty stack with no count method reports 1.
     */
    public static int count(Object stack) {
        for (String name : new String[] { "getCount", "m_41613_", "method_7947" }) {
            Object value = invoke0(stack, name);
            if (value instanceof Number) return ((Number) value).intValue();
        }
        return isEmpty(stack) ? 0 : 1;
    }

    /**
     * Returns -1 when no damage method yields a number.
     */
    public static int damage(Object stack) {
        for (String name : new String[] { "getDamageValue", "m_41773_", "getDamage", "method_7919" }) {
            Object value = invoke0(stack, name);
            if (value instanceof Number) return ((Number) value).intValue();
        }
        return -1;
    }

    /**
     * Returns -1 when no max-damage method yields a number.
     */
    public static int maxDamage(Object stack) {
        for (String name : new String[] { "getMaxDamage", "m_41776_", "method_7936" }) {
            Object value = invoke0(stack, name);
            if (value instanceof Number) return ((Number) value).intValue();
        }
        return -1;
    }

    /**
     * Finds a display-name object, renders it through a string method or its toString, and falls
     * back to the item id when nothing readable is produced.
     */
    public static String itemName(Object stack) {
        if (stack == null) return "";
        Object component = null;
        for (String name : new String[] { "getHoverName", "m_41786_", "getName", "getDisplayName", "method_7964" }) {
            Object value = invoke0(stack, name);
            if (value != null) { component = value; break; }
        }
        if (component == null) {
            for (Class<?> cls = stack.getClass(); cls != null; cls = cls.getSuperclass()) {
                for (Method method : cls.getDeclaredMethods()) {
                    try {
                        String type = method.getReturnType().getSimpleName().toLowerCase(Locale.ROOT);
                        if (method.getParameterCount() == 0 && type.contains("component")) {
                            method.setAccessible(true);
                            Object value = method.invoke(stack);
                            if (value != null) { component = value; break; }
                        }
                    } catch (Throwable ignored) {}
                }
                if (component != null) break;
            }
        }
        // String.valueOf never returns null; the prefix check rejects a raw translatable-component
        // dump such as "translation{key=...}", which then falls through to the item id.
        if (component != null) {
            for (String name : new String[] { "getString", "m_130668_", "asString" }) {
                Object value = invoke0(component, name);
                if (value != null) return String.valueOf(value);
            }
            String text = String.valueOf(component);
            if (text != null && !text.startsWith("translation{")) return text;
        }
        return itemId(stack);
    }

    /**
     * Gets the item from the stack, then takes an id from the item's own text if it contains one,
     * otherwise asks the built-in item registry; returns an empty string on failure.
     */
    public static String itemId(Object stack) {
        if (stack == null) return "";
        Object item = null;
        for (String name : new String[] { "getItem", "m_41720_", "method_7909" }) {
            Object value = invoke0(stack, name);
            if (value != null) { item = value; break; }
        }
        if (item == null) {
            for (Class<?> cls = stack.getClass(); cls != null; cls = cls.getSuperclass()) {
                for (Method method : cls.getDeclaredMethods()) {
                    try {
                        // Fallback requires the return type's simple name to be exactly "Item".
                        if (method.getParameterCount() == 0 && method.getReturnType().getSimpleName().equals("Item")) {
                            method.setAccessible(true);
                            Object value = method.invoke(stack);
                            if (value != null) { item = value; break; }
                        }
                    } catch (Throwable ignored) {}
                }
                if (item != null) break;
            }
        }
        if (item == null) return "";
        // If the item's toString already contains a namespaced id, it is used without any registry
        // lookup.
        String direct = extractId(String.valueOf(item));
        if (direct.length() > 0) return direct;
        try {
            Class<?> builtIn = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
            Object registry = null;
            for (String name : new String[] { "ITEM", "f_256913_" }) {
                try {
                    Field field = builtIn.getDeclaredField(name);
                    field.setAccessible(true);
                    registry = field.get(null);
                    if (registry != null) break;
                } catch (Throwable ignored) {}
            }
            if (registry != null) {
                // getMethods lists public methods, including inherited ones. Any one-argument
                // method returning a ResourceLocation type is tried with the item; methods whose
                // parameter type does not fit throw, the throw is caught, and the next method is
                // tried.
                for (Method method : registry.getClass().getMethods()) {
                    try {
                        if (method.getParameterCount() == 1 && method.getReturnType().getSimpleName().contains("ResourceLocation")) {
                            method.setAccessible(true);
                            Object value = method.invoke(registry, item);
                            if (value != null) {
                                String id = extractId(String.valueOf(value));
                                if (id.length() > 0) return id;
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Lowercases the text and returns the first namespace:path token; for example
     * "Item{minecraft:diamond_sword}" gives "minecraft:diamond_sword", and text with no
     * colon-separated token gives "".
     */
    private static String extractId(String value) {
        if (value == null) return "";
        Matcher matcher = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)").matcher(value.toLowerCase(Locale.ROOT));
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Any axis character other than 'x' or 'y' selects the Z accessors. Returns 0.0 when no
     * accessor yields a number.
     */
    public static double coordinate(Object entity, char axis) {
        String[] names;
        if (axis == 'x') names = new String[] { "getX", "m_20185_", "method_23317" };
        else if (axis == 'y') names = new String[] { "getY", "m_20186_", "method_23318" };
        else names = new String[] { "getZ", "m_20189_", "method_23321" };
        for (String name : names) {
            Object value = invoke0(entity, name);
            if (value instanceof Number) return ((Number) value).doubleValue();
        }
        return 0.0D;
    }

    /**
     * Returns 0.0 when no rotation method yields a number.
     */
    public static float yaw(Object entity) {
        for (String name : new String[] { "getYRot", "m_146908_", "getYaw", "method_36454" }) {
            Object value = invoke0(entity, name);
            if (value instanceof Number) return ((Number) value).floatValue();
        }
        return 0.0F;
    }

    /**
     * Reads the named fields first. Failing that, it works out from the hint names whether a
     * player or a level is wanted and delegates to player() or world(). For example the hints
     * {"player", "field_1724"} set the player flag; when both flags are set, the player lookup
     * runs first.
     */
    public static Object fieldByHints(Object parent, String[] names) {
        if (parent == null) return null;
        for (String name : names) {
            Object value = field(parent, name);
            if (value != null) return value;
        }
        boolean player = false, level = false;
        // Flags accumulate with |= over all hints, so a single matching name is enough.
        for (String name : names) {
            String n = name.toLowerCase(Locale.ROOT);
            player |= n.contains("player") || n.contains("1724");
            level |= n.contains("level") || n.contains("world") || n.contains("1687");
        }
        if (player) { Object p = player(parent); if (p != null) return p; }
        if (level) { Object w = world(parent); if (w != null) return w; }
        return null;
    }

    /**
     * Calls each name as a no-arg method. If none yields a number, the first getX, getY or getZ in
     * the array hands off to coordinate(), which also tries the other mapping names and returns
     * 0.0 rather than the fallback when all fail.
     */
    public static double readDouble(Object target, double fallback, String[] names) {
        if (target == null) return fallback;
        for (String name : names) {
            Object value = invoke0(target, name);
            if (value instanceof Number) return ((Number) value).doubleValue();
        }
        for (String name : names) {
            if ("getX".equals(name)) return coordinate(target, 'x');
            if ("getY".equals(name)) return coordinate(target, 'y');
            if ("getZ".equals(name)) return coordinate(target, 'z');
        }
        return fallback;
    }

    /**
     * Prints the resolved player and inventory class names once, so the mapping in use can be
     * checked in the log.
     */
    public static void logResolved(Object player, Object inventory) {
        if (!loggedState) {
            loggedState = true;
            System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 SRG/official state compatibility active; player="
                    + (player == null ? "null" : player.getClass().getName())
                    + " inventory=" + (inventory == null ? "null" : inventory.getClass().getName()));
        }
    }

    /**
     * Walks superclasses with getDeclaredMethod, so inherited private and protected methods are
     * found. Interfaces are not searched, so a default method declared only on an interface is
     * missed.
     */
    private static Method findNoArg(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try { return c.getDeclaredMethod(name); } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Any failure collapses to null, so callers cannot tell a missing method from a null return or
     * an exception.
     */
    private static Object invoke0(Object target, String name) {
        if (target == null) return null;
        try {
            Method method = findNoArg(target.getClass(), name);
            if (method == null) return null;
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Uses the nearest class declaring name(int); if that call throws, the search continues with
     * the superclass.
     */
    private static Object invokeInt(Object target, String name, int arg) {
        if (target == null) return null;
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Method method = cls.getDeclaredMethod(name, Integer.TYPE);
                method.setAccessible(true);
                return method.invoke(target, arg);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Returns the value of the nearest declared field with this name, even when that value is
     * null. If reading it throws, the next superclass is tried.
     */
    private static Object field(Object target, String name) {
        if (target == null) return null;
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (Throwable ignored) {}
        }
        return null;
    }
}
