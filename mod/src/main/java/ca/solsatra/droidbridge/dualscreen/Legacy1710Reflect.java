/*
 * Reads and calls members of a Minecraft client and its item stacks through reflection, trying
 * each candidate name in turn and turning any failure into null or a caller-given fallback instead
 * of an exception. Field reads and method searches walk from the runtime class up through its
 * superclasses. Methods are matched by name, parameter count and the runtime types of the
 * arguments. The stack helpers build on these to read count, damage, item, label and an identity
 * string.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Legacy1710Reflect {
    private Legacy1710Reflect() {
    }

    /**
     * Calls the client class's static no-arg getter under either name; if the class is absent or
     * any step fails, the result is null.
     */
    static Object minecraft() {
        try {
            return invokeStaticAny(Class.forName("net.minecraft.client.Minecraft"),
                    new String[]{"getMinecraft", "func_71410_x"});
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * If owner is a Class, this reads a static field, otherwise an instance field. Names are tried
     * in order, and for each one the class and then each superclass is searched; the first field
     * that can be read wins. Returns null if owner is null or nothing matches.
     */
    static Object get(Object owner, String... names) {
        if (owner == null) {
            return null;
        }
        Class<?> type = owner instanceof Class<?> ? (Class<?>) owner : owner.getClass();
        for (String name : names) {
            Class<?> cursor = type;
            while (cursor != null) {
                try {
                    Field field = cursor.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(owner instanceof Class<?> ? null : owner);
                } catch (Throwable ignored) {
                    cursor = cursor.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * A missing field, or a value that is not a Number such as null, gives fallback.
     */
    static int getInt(Object owner, int fallback, String... names) {
        Object value = get(owner, names);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    static float getFloat(Object owner, float fallback, String... names) {
        Object value = get(owner, names);
        return value instanceof Number ? ((Number) value).floatValue() : fallback;
    }

    static double getDouble(Object owner, double fallback, String... names) {
        Object value = get(owner, names);
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    /**
     * Returns the first declared method, searching the class before its superclasses, whose name
     * and parameter count match and whose parameter types accept each non-null argument's class. A
     * null argument matches any parameter type. Through wrap, an Integer argument matches an int
     * parameter.
     */
    static Method findMethod(Class<?> owner, String name, Object... args) {
        Class<?> cursor = owner;
        while (cursor != null) {
            Method[] methods;
            try {
                methods = cursor.getDeclaredMethods();
            } catch (Throwable ignored) {
                cursor = cursor.getSuperclass();
                continue;
            }
            for (Method method : methods) {
                if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < types.length; i++) {
                    if (args[i] != null && !wrap(types[i]).isAssignableFrom(args[i].getClass())) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    try {
                        // If access cannot be granted, the method is still returned; callers catch
                        // whatever invoke then throws.
                        method.setAccessible(true);
                    } catch (Throwable ignored) {
                    }
                    return method;
                }
            }
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    /**
     * A name with no match, or whose call throws, falls through to the next name. The first
     * successful call returns at once, even when its result is null or the method is void. Calling
     * with no args matches only no-arg methods.
     */
    static Object invokeAny(Object owner, String[] names, Object... args) {
        if (owner == null) {
            return null;
        }
        for (String name : names) {
            try {
                Method method = findMethod(owner.getClass(), name, args);
                if (method == null) {
                    continue;
                }
                return method.invoke(owner, args);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    static Object invokeStaticAny(Class<?> owner, String[] names, Object... args) {
        if (owner == null) {
            return null;
        }
        for (String name : names) {
            try {
                Method method = findMethod(owner, name, args);
                // Only static methods are called, because the receiver passed to invoke is null.
                if (method == null || !Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                return method.invoke(null, args);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * If the named methods give null, every declared no-arg method of the class and its
     * superclasses is scanned. The first one whose return type's name equals returnType and that
     * returns without throwing is used.
     */
    static Object invokeNoArgByReturnType(Object owner, String returnType, String... names) {
        Object direct = invokeAny(owner, names);
        if (direct != null) {
            return direct;
        }
        if (owner == null) {
            return null;
        }
        Class<?> cursor = owner.getClass();
        while (cursor != null) {
            for (Method method : cursor.getDeclaredMethods()) {
                try {
                    // getName() is compared, so returnType must be a fully qualified binary name
                    // such as "java.lang.String", with '$' for nested classes.
                    if (method.getParameterTypes().length != 0 || !method.getReturnType().getName().equals(returnType)) {
                        continue;
                    }
                    method.setAccessible(true);
                    return method.invoke(owner);
                } catch (Throwable ignored) {
                }
            }
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    /**
     * Boxes a primitive type so that isAssignableFrom can compare it with a boxed argument's
     * class. Reference types and void come back unchanged.
     */
    static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == Integer.TYPE) return Integer.class;
        if (type == Boolean.TYPE) return Boolean.class;
        if (type == Float.TYPE) return Float.class;
        if (type == Double.TYPE) return Double.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Short.TYPE) return Short.class;
        if (type == Byte.TYPE) return Byte.class;
        if (type == Character.TYPE) return Character.class;
        return type;
    }

    static float number(Object value, float fallback) {
        return value instanceof Number ? ((Number) value).floatValue() : fallback;
    }

    static int integer(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /**
     * A List is returned as the same object, not a copy. Arrays, including primitive ones, are
     * copied into a new list whose elements are boxed by Array.get. Any other value gives an
     * immutable empty list.
     */
    static List<Object> asList(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof List<?>) {
            return (List<Object>) (List<?>) value;
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            List<Object> out = new ArrayList<Object>(length);
            for (int i = 0; i < length; i++) {
                out.add(Array.get(value, i));
            }
            return out;
        }
        return Collections.<Object>emptyList();
    }

    /**
     * A stack whose count field cannot be read gets a count of 0, so it also counts as empty.
     */
    static boolean isEmptyStack(Object stack) {
        return stack == null || stackCount(stack) <= 0;
    }

    static int stackCount(Object stack) {
        return getInt(stack, 0, "stackSize", "field_77994_a");
    }

    /**
     * The getter's value wins. The field read is evaluated first as the fallback argument and is
     * used only when the getter does not yield a Number.
     */
    static int stackDamage(Object stack) {
        return integer(invokeAny(stack, new String[]{"getItemDamage", "func_77960_j"}),
                getInt(stack, 0, "itemDamage", "field_77991_e"));
    }

    static int stackMaxDamage(Object stack) {
        return integer(invokeAny(stack, new String[]{"getMaxDamage", "func_77958_k"}), 0);
    }

    /**
     * When no copy method answers, the same stack object comes back, so callers may hold the
     * original.
     */
    static Object copyStack(Object stack) {
        Object copy = invokeAny(stack, new String[]{"copy", "func_77946_l"});
        return copy != null ? copy : stack;
    }

    static Object stackItem(Object stack) {
        return invokeAny(stack, new String[]{"getItem", "func_77973_b"});
    }

    /**
     * A numeric id from the static lookup gives e.g. "minecraft_legacy:5" for id 5. Otherwise the
     * item's unlocalized name is used, and failing that its class name. A null stack or item gives
     * "".
     */
    static String stackId(Object stack) {
        if (stack == null) {
            return "";
        }
        Object item = stackItem(stack);
        if (item == null) {
            return "";
        }
        try {
            Object id = invokeStaticAny(Class.forName("net.minecraft.item.Item"),
                    new String[]{"getIdFromItem", "func_150891_b"}, item);
            if (id instanceof Number) {
                return "minecraft_legacy:" + ((Number) id).intValue();
            }
        } catch (Throwable ignored) {
        }
        Object unlocalized = invokeAny(item, new String[]{"getUnlocalizedName", "func_77658_a"});
        return unlocalized == null ? item.getClass().getName() : String.valueOf(unlocalized);
    }

    /**
     * Falls back from the display name to the stack's unlocalized name, and then to stackId.
     */
    static String stackLabel(Object stack) {
        Object display = invokeAny(stack, new String[]{"getDisplayName", "func_82833_r"});
        if (display != null) {
            return String.valueOf(display);
        }
        Object unlocalized = invokeAny(stack, new String[]{"getUnlocalizedName", "func_77977_a"});
        return unlocalized == null ? stackId(stack) : String.valueOf(unlocalized);
    }

    /**
     * Gives e.g. "minecraft_legacy:5|0" for an untagged stack with damage 0. The count is left
     * out, so stacks that differ only in size share one identity.
     */
    static String stackIdentity(Object stack) {
        if (stack == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(stackId(stack)).append('|').append(stackDamage(stack));
        Object tag = invokeAny(stack, new String[]{"getTagCompound", "func_77978_p"});
        if (tag != null) {
            builder.append('|').append(String.valueOf(tag));
        }
        return builder.toString();
    }
}
