/*
 * Reads fields and calls methods on Minecraft client objects and item stacks through reflection,
 * trying each of several alternative names and returning null, a fallback or a neutral value
 * instead of throwing. get searches fields up the class hierarchy, and invokeAny and
 * invokeStaticAny resolve methods through findMethod, which matches by name, parameter count and
 * boxed argument type. The stack helpers build on invokeAny to read a stack's id, label, count,
 * damage and identity string. findItemGuiMethod scores renderer methods by signature and name to
 * choose one for drawing item icons.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Small reflection helpers shared by the Forge 1.12.2 bridge classes.
 */
final class Legacy1122Reflect {
    private Legacy1122Reflect() {
    }

    /**
     * Calls whichever static accessor name resolves. Any failure, including the class not loading,
     * yields null.
     */
    static Object minecraft() {
        try {
            Class<?> mc = Class.forName("net.minecraft.client.Minecraft");
            return invokeStaticAny(mc, new String[]{"getMinecraft", "func_71410_x"});
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries each name in order, and for each searches declared fields from the runtime class up
     * through its superclasses, so private inherited fields are found. Passing a Class reads a
     * static field through a null receiver. A found field holding null also returns null, which
     * callers cannot tell apart from a missing field.
     */
    static Object get(Object target, String... names) {
        if (target == null) return null;
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        for (String name : names) {
            Class<?> c = cls;
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target instanceof Class ? null : target);
                } catch (Throwable ignored) {
                    // Any exception here, not only a missing field, moves the search up to the
                    // superclass.
                    c = c.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * Non-Number values, including null from an unresolved field, give the fallback. Numbers are
     * narrowed, so a Float of 2.7 becomes 2.
     */
    static int getInt(Object target, int fallback, String... names) {
        Object value = get(target, names);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    static float getFloat(Object target, float fallback, String... names) {
        Object value = get(target, names);
        return value instanceof Number ? ((Number) value).floatValue() : fallback;
    }

    static double getDouble(Object target, double fallback, String... names) {
        Object value = get(target, names);
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    /**
     * Resolves only against the runtime class and its superclasses. It returns the result of the
     * first name that both resolves and invokes without throwing, and an invocation that throws
     * moves on to the next name. A void method returns null, the same as no match.
     */
    static Object invokeAny(Object target, String[] names, Object... args) {
        if (target == null) return null;
        Class<?> cls = target.getClass();
        for (String name : names) {
            Method method = findMethod(cls, name, args);
            if (method == null) continue;
            try {
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Found methods that are not static are skipped, so an instance method with a matching name
     * never stops the search.
     */
    static Object invokeStaticAny(Class<?> cls, String[] names, Object... args) {
        if (cls == null) return null;
        for (String name : names) {
            Method method = findMethod(cls, name, args);
            if (method == null || !Modifier.isStatic(method.getModifiers())) continue;
            try {
                method.setAccessible(true);
                return method.invoke(null, args);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Walks from cls up to Object, so a subclass declaration is found before inherited ones. Among
     * overloads at the same level, the order from getDeclaredMethods decides. With no args, only
     * zero-parameter methods match.
     */
    static Method findMethod(Class<?> cls, String name, Object... args) {
        Class<?> c = cls;
        while (c != null) {
            Method[] methods;
            try {
                methods = c.getDeclaredMethods();
            } catch (Throwable ignored) {
                methods = null;
            }
            // When getDeclaredMethods throws at a level, that level is skipped rather than ending
            // the whole search.
            if (methods == null) {
                c = c.getSuperclass();
                continue;
            }
            for (Method method : methods) {
                if (!method.getName().equals(name)) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length != args.length) continue;
                if (parametersMatch(params, args)) return method;
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Accepts (stack, int, int) or a four-parameter shape with the stack second and two trailing
     * ints. Every candidate in the hierarchy is scored, and only a strictly higher score replaces
     * the best, so subclass methods win ties. Example: renderItemAndEffectIntoGUI(stack, int, int)
     * returning void scores 100+500+50 = 650, while a three-parameter void method named with
     * "Overlay" scores 100-1000+50 = -850. Returns null when the renderer is null or nothing
     * matches.
     */
    static Method findItemGuiMethod(Object itemRenderer) {
        Class<?> cls = itemRenderer == null ? null : itemRenderer.getClass();
        Method best = null;
        int bestScore = Integer.MIN_VALUE;
        while (cls != null) {
            Method[] methods = cls.getDeclaredMethods();
            for (Method method : methods) {
                Class<?>[] params = method.getParameterTypes();
                boolean three = params.length == 3
                        && params[1] == int.class
                        && params[2] == int.class
                        && "net.minecraft.item.ItemStack".equals(params[0].getName());
                boolean four = params.length == 4
                        && params[2] == int.class
                        && params[3] == int.class
                        && "net.minecraft.item.ItemStack".equals(params[1].getName());
                if (!three && !four) continue;
                int score = 0;
                String name = method.getName();
                if (three) score += 100;
                if ("renderItemAndEffectIntoGUI".equals(name)) score += 500;
                if ("renderItemIntoGUI".equals(name)) score += 450;
                if ("func_180450_b".equals(name)) score += 400;
                if ("func_191962_a".equals(name)) score += 400;
                // The check ignores case, so any overlay method ranks below every other candidate.
                if (name.toLowerCase(Locale.ROOT).contains("overlay")) score -= 1000;
                if (method.getReturnType() == void.class) score += 50;
                if (score > bestScore) {
                    bestScore = score;
                    best = method;
                }
            }
            cls = cls.getSuperclass();
        }
        if (best != null) best.setAccessible(true);
        return best;
    }

    /**
     * Null counts as empty. Otherwise only an explicit Boolean true counts as empty, so a failed
     * call treats the stack as non-empty.
     */
    static boolean isEmptyStack(Object stack) {
        if (stack == null) return true;
        Object result = invokeAny(stack, new String[]{"isEmpty", "func_190926_b"});
        return result instanceof Boolean && ((Boolean) result).booleanValue();
    }

    /**
     * When no copy method resolves, the same instance comes back, so callers may be holding the
     * original stack.
     */
    static Object copyStack(Object stack) {
        Object copy = invokeAny(stack, new String[]{"copy", "func_77946_l"});
        return copy != null ? copy : stack;
    }

    /**
     * Prefers the item's own registry name and otherwise looks the item up in the static item
     * registry field. Both results are lowercased. Returns an empty string for a null, empty or
     * unresolvable stack.
     */
    static String stackId(Object stack) {
        if (stack == null || isEmptyStack(stack)) return "";
        Object item = invokeAny(stack, new String[]{"getItem", "func_77973_b"});
        if (item == null) return "";
        Object registryName = invokeAny(item, new String[]{"getRegistryName"});
        if (registryName != null) return String.valueOf(registryName).toLowerCase(Locale.ROOT);
        try {
            Class<?> itemClass = Class.forName("net.minecraft.item.Item");
            Object registry = get(itemClass, "REGISTRY", "field_150901_e");
            Object key = invokeAny(registry, new String[]{"getNameForObject", "func_177774_c"}, item);
            return key == null ? "" : String.valueOf(key).toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "";
        }
    }

    static String stackLabel(Object stack) {
        Object label = invokeAny(stack, new String[]{"getDisplayName", "func_82833_r"});
        return label == null ? "" : String.valueOf(label);
    }

    /**
     * When no count method yields a Number, a non-empty stack counts as 1 and an empty stack as 0.
     */
    static int stackCount(Object stack) {
        Object count = invokeAny(stack, new String[]{"getCount", "func_190916_E"});
        if (count instanceof Number) return ((Number) count).intValue();
        return isEmptyStack(stack) ? 0 : 1;
    }

    /**
     * -1 marks an unreadable value, here and in stackMaxDamage.
     */
    static int stackDamage(Object stack) {
        Object damage = invokeAny(stack, new String[]{"getItemDamage", "func_77952_i"});
        return damage instanceof Number ? ((Number) damage).intValue() : -1;
    }

    static int stackMaxDamage(Object stack) {
        Object max = invokeAny(stack, new String[]{"getMaxDamage", "func_77958_k"});
        return max instanceof Number ? ((Number) max).intValue() : -1;
    }

    /**
     * Joins id and damage with '|' and appends the tag's string form when present. For example, id
     * "a:b" with damage 0 and no tag gives "a:b|0", and unreadable damage shows as -1.
     */
    static String stackIdentity(Object stack) {
        StringBuilder out = new StringBuilder();
        out.append(stackId(stack)).append('|').append(stackDamage(stack));
        Object nbt = invokeAny(stack, new String[]{"getTagCompound", "func_77978_p"});
        if (nbt != null) out.append('|').append(String.valueOf(nbt));
        return out.toString();
    }

    /**
     * Lists are returned as the same instance. Other iterables are copied into a new ArrayList.
     * Anything else, including null, gives the immutable empty list.
     */
    static List<?> asList(Object value) {
        if (value instanceof List) return (List<?>) value;
        if (value instanceof Iterable) {
            ArrayList<Object> out = new ArrayList<>();
            for (Object item : (Iterable<?>) value) out.add(item);
            return out;
        }
        return Collections.emptyList();
    }

    /**
     * A null argument skips the check, so it matches any parameter type, primitive ones included.
     */
    private static boolean parametersMatch(Class<?>[] params, Object[] args) {
        for (int i = 0; i < params.length; i++) {
            Object arg = args[i];
            if (arg == null) continue;
            Class<?> wrapped = wrap(params[i]);
            if (!wrapped.isAssignableFrom(arg.getClass())) return false;
        }
        return true;
    }

    /**
     * Reflection passes primitives boxed, and int.class.isAssignableFrom(Integer.class) is false.
     * Boxing the parameter type lets an Integer argument match an int parameter.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == long.class) return Long.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }
}
