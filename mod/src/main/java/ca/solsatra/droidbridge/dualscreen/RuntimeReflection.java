/*
 * Builds Minecraft GUI text and buttons and attaches them to screens using reflection alone, so
 * the same code runs against whichever of several class and member naming schemes is present at
 * runtime. Each lookup tries a fixed list of candidate names in order, swallows failures and moves
 * on to the next candidate; only a few entry points throw once every candidate has failed.
 * addButton chains the pieces: isLegacyScreen picks the name order, makeText builds the label,
 * tryBuilder or tryConstructor creates the button with a PressHandler proxy as its listener, and
 * addWidget attaches it. close reopens a parent screen stored in a field on the current screen.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Static-only holder; the private constructor prevents instances.
 */
final class RuntimeReflection {
    private RuntimeReflection() {
    }

    /**
     * Returns a text object for value. With legacyOnly it first tries a one-String constructor on
     * each of two classes. It then scans each component class in the flag's order for public
     * static one-String methods whose return type is that class. It calls one whose name is in the
     * known set, or else the first such method seen. Throws IllegalStateException when every class
     * fails.
     */
    static Object makeText(String value, boolean legacyOnly) {
        ClassLoader loader = RuntimeReflection.class.getClassLoader();
        if (legacyOnly) {
            for (String name : new String[]{"net.minecraft.class_2585", "net.minecraft.text.LiteralText"}) {
                try {
                    Class<?> type = Class.forName(name, false, loader);
                    Constructor<?> constructor = type.getDeclaredConstructor(String.class);
                    constructor.setAccessible(true);
                    return constructor.newInstance(value);
                } catch (Throwable ignored) {
                }
            }
        }

        // The flag only reorders the same two names, so both schemes are always attempted; the
        // readable name goes first unless legacy is asked for.
        String[] names = legacyOnly
                ? new String[]{"net.minecraft.class_2561", "net.minecraft.network.chat.Component"}
                : new String[]{"net.minecraft.network.chat.Component", "net.minecraft.class_2561"};
        for (String name : names) {
            try {
                Class<?> component = Class.forName(name, false, loader);
                // Holds the first qualifying method in getMethods order, which Java does not
                // define, so without a name match the method chosen is not fixed.
                Method fallback = null;
                for (Method method : component.getMethods()) {
                    if (!Modifier.isStatic(method.getModifiers())
                            || method.getParameterCount() != 1
                            || method.getParameterTypes()[0] != String.class
                            || !component.isAssignableFrom(method.getReturnType())) {
                        continue;
                    }
                    String methodName = method.getName();
                    if ("literal".equals(methodName)
                            || "method_43470".equals(methodName)
                            || "of".equals(methodName)
                            || "method_30163".equals(methodName)) {
                        method.setAccessible(true);
                        return method.invoke(null, value);
                    }
                    // Keeps only the first candidate, so a later match does not replace the
                    // fallback.
                    if (fallback == null) {
                        fallback = method;
                    }
                }
                if (fallback != null) {
                    fallback.setAccessible(true);
                    return fallback.invoke(null, value);
                }
            } catch (Throwable ignored) {
            }
        }
        throw new IllegalStateException("Unable to create Minecraft text");
    }

    /**
     * Returns the int of the first listed name that resolves to a field on target's class chain
     * and can be read with getInt, which also widens byte, short and char fields. Names that are
     * absent or unreadable are skipped; with none left, fallback is returned. Example: names "a",
     * "width" where only width exists returns width's value.
     */
    static int readIntField(Object target, int fallback, String... names) {
        for (String name : names) {
            Field field = findField(target.getClass(), name);
            if (field == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                return field.getInt(target);
            } catch (Throwable ignored) {
            }
        }
        return fallback;
    }

    /**
     * Searches declared fields from owner up through its superclasses, so private fields of
     * ancestors are found; the closest class wins. Returns null if no class in the chain declares
     * the name. The field is already made accessible here.
     */
    static Field findField(Class<?> owner, String name) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Walks the screen's class chain and answers by whichever of the two known screen base names
     * appears first. For a null screen, or a chain with neither name, it answers by whether the
     * legacy screen class can be loaded at all.
     */
    static boolean isLegacyScreen(Object screen) {
        if (screen != null) {
            for (Class<?> current = screen.getClass(); current != null; current = current.getSuperclass()) {
                if ("net.minecraft.class_437".equals(current.getName())) {
                    return true;
                }
                if ("net.minecraft.client.gui.screens.Screen".equals(current.getName())) {
                    return false;
                }
            }
        }
        try {
            Class.forName("net.minecraft.class_437", false, RuntimeReflection.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries a static builder factory first, then constructors. It throws NoSuchMethodException
     * when both return null, ClassNotFoundException when no button class loads, and whatever
     * addWidget throws.
     */
    static Object addButton(Object screen, int x, int y, int width, int height, String label, final Runnable action) throws Exception {
        boolean legacy = isLegacyScreen(screen);
        Class<?> buttonClass = loadFirst(RuntimeReflection.class.getClassLoader(), legacy
                ? new String[]{"net.minecraft.class_4185", "net.minecraft.client.gui.widget.ButtonWidget", "net.minecraft.client.gui.components.Button"}
                : new String[]{"net.minecraft.client.gui.components.Button", "net.minecraft.class_4185", "net.minecraft.client.gui.widget.ButtonWidget"});
        // The label uses the same naming scheme as the screen, so the text type matches the
        // parameters of the button class loaded above.
        Object text = makeText(label, legacy);
        Object button = tryBuilder(buttonClass, text, x, y, width, height, action);
        if (button == null) {
            button = tryConstructor(buttonClass, text, x, y, width, height, action);
        }
        if (button == null) {
            throw new NoSuchMethodException("Minecraft Button construction");
        }
        addWidget(screen, button);
        return button;
    }

    /**
     * Looks for a static two-argument method whose first parameter accepts the text and whose
     * second is an interface. That interface is implemented by a proxy that runs action. The
     * returned builder gets its bounds and is built; a null builder, a result that is not a
     * buttonClass instance, or any exception moves on to the next method. Returns null when none
     * succeeds.
     */
    private static Object tryBuilder(Class<?> buttonClass, Object text, int x, int y, int width, int height, Runnable action) {
        for (Method method : buttonClass.getMethods()) {
            try {
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 2) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                if ((!types[0].isInstance(text) && !types[0].isAssignableFrom(text.getClass())) || !types[1].isInterface()) {
                    continue;
                }
                Object listener = Proxy.newProxyInstance(types[1].getClassLoader(), new Class<?>[]{types[1]}, new PressHandler(action));
                method.setAccessible(true);
                Object builder = method.invoke(null, text, listener);
                if (builder == null) {
                    continue;
                }
                Object button = buildButton(applyBounds(builder, x, y, width, height), buttonClass);
                if (button != null && buttonClass.isInstance(button)) {
                    return button;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Tries each declared constructor, filling every parameter by its type alone. A constructor is
     * used only if it has at least four ints, a parameter accepting the text and an interface for
     * the handler. Example: (int, int, int, int, text, listener) receives (x, y, width, height,
     * text, proxy). Returns null if none works.
     */
    private static Object tryConstructor(Class<?> buttonClass, Object text, int x, int y, int width, int height, Runnable action) {
        for (Constructor<?> constructor : buttonClass.getDeclaredConstructors()) {
            try {
                Class<?>[] types = constructor.getParameterTypes();
                Object[] args = new Object[types.length];
                int ints = 0;
                boolean hasMessage = false;
                boolean hasHandler = false;
                for (int i = 0; i < types.length; i++) {
                    Class<?> type = types[i];
                    if (type == Integer.TYPE) {
                        // The index is clamped at 3, so a fifth or later int parameter also
                        // receives height; ints keeps counting past four.
                        args[i] = new int[]{x, y, width, height}[Math.min(ints++, 3)];
                    } else if (type.isInstance(text) || type.isAssignableFrom(text.getClass())) {
                        args[i] = text;
                        hasMessage = true;
                    } else if (type.isInterface() && !hasHandler) {
                        args[i] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new PressHandler(action));
                        hasHandler = true;
                    } else if (type == Boolean.TYPE) {
                        args[i] = Boolean.TRUE;
                    } else {
                        args[i] = defaultValue(type);
                    }
                }
                if (ints < 4 || !hasMessage || !hasHandler) {
                    continue;
                }
                constructor.setAccessible(true);
                Object button = constructor.newInstance(args);
                if (buttonClass.isInstance(button)) {
                    return button;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Prefers a non-void four-int method named bounds, dimensions or pos; otherwise it takes the
     * first non-void four-int method found. A non-null result becomes the builder that is passed
     * on.
     */
    private static Object applyBounds(Object builder, int x, int y, int width, int height) {
        Method best = null;
        for (Method method : builder.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (types.length != 4
                    || types[0] != Integer.TYPE
                    || types[1] != Integer.TYPE
                    || types[2] != Integer.TYPE
                    || types[3] != Integer.TYPE
                    || method.getReturnType() == Void.TYPE) {
                continue;
            }
            String name = method.getName();
            if ("bounds".equals(name) || "dimensions".equals(name) || "pos".equals(name)) {
                best = method;
                break;
            }
            if (best == null) {
                best = method;
            }
        }
        if (best != null) {
            try {
                best.setAccessible(true);
                Object result = best.invoke(builder, x, y, width, height);
                if (result != null) {
                    return result;
                }
            } catch (Throwable ignored) {
            }
        }
        // Reached when no four-int method exists, it threw, or it returned null. Each missing
        // setter is skipped silently, and the original builder is returned.
        invokeInt(builder, x, "x", "setX");
        invokeInt(builder, y, "y", "setY");
        invokeInt(builder, width, "width", "setWidth");
        invokeInt(builder, height, "height", "setHeight");
        return builder;
    }

    /**
     * Tries the names in order and calls the first public one-int method with that name. If the
     * call throws, the scan continues with other overloads and then the next name; the result of
     * the call is ignored.
     */
    private static void invokeInt(Object target, int value, String... names) {
        for (String name : names) {
            for (Method method : target.getClass().getMethods()) {
                try {
                    if (name.equals(method.getName()) && method.getParameterCount() == 1 && method.getParameterTypes()[0] == Integer.TYPE) {
                        method.invoke(target, value);
                        return;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Prefers a no-argument method named build whose return type is a button type; otherwise it
     * takes the first such method. A null from the call is passed back as is. If no method
     * qualifies or the call throws, the builder itself is returned when it is already a button,
     * else null.
     */
    private static Object buildButton(Object builder, Class<?> buttonClass) {
        Method best = null;
        for (Method method : builder.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || !buttonClass.isAssignableFrom(method.getReturnType())) {
                continue;
            }
            if ("build".equals(method.getName())) {
                best = method;
                break;
            }
            if (best == null) {
                best = method;
            }
        }
        if (best != null) {
            try {
                best.setAccessible(true);
                return best.invoke(builder);
            } catch (Throwable ignored) {
            }
        }
        return buttonClass.isInstance(builder) ? builder : null;
    }

    /**
     * Guesses the naming scheme from the button's class name prefix and calls the first method
     * under either setter name that accepts the text. A null button is ignored and no match does
     * nothing, but makeText can still throw IllegalStateException.
     */
    static void setButtonMessage(Object button, String label) {
        if (button == null) {
            return;
        }
        boolean legacy = button.getClass().getName().startsWith("net.minecraft.class_");
        Object text = makeText(label, legacy);
        for (String name : new String[]{"setMessage", "method_25355"}) {
            for (Method method : button.getClass().getMethods()) {
                try {
                    if (name.equals(method.getName()) && method.getParameterCount() == 1 && (method.getParameterTypes()[0].isInstance(text) || method.getParameterTypes()[0].isAssignableFrom(text.getClass()))) {
                        method.setAccessible(true);
                        method.invoke(button, text);
                        return;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * The first pass goes name by name, searching the whole class chain from the runtime class
     * upward, non-public methods included. An earlier name in the list therefore wins even when it
     * lives only in a superclass. The second pass accepts any method of the right shape. Throws
     * NoSuchMethodException when both passes fail.
     */
    static void addWidget(Object screen, Object widget) throws Exception {
        for (String preferred : new String[]{"addRenderableWidget", "addWidget", "addButton", "addDrawableChild", "method_25411", "method_37063"}) {
            for (Class<?> current = screen.getClass(); current != null; current = current.getSuperclass()) {
                for (Method method : current.getDeclaredMethods()) {
                    try {
                        if (!preferred.equals(method.getName()) || Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1 || (!method.getParameterTypes()[0].isAssignableFrom(widget.getClass()) && !method.getParameterTypes()[0].isInstance(widget))) {
                            continue;
                        }
                        method.setAccessible(true);
                        method.invoke(screen, widget);
                        return;
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        // The first method of this shape found wins, subclass methods before superclass ones,
        // regardless of its name.
        for (Class<?> current = screen.getClass(); current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                try {
                    // An add-widget method hands back the widget it takes, as <T> T add(T) erases to.
                    if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1 || !method.getParameterTypes()[0].isAssignableFrom(widget.getClass())
                            || method.getReturnType() != method.getParameterTypes()[0]) {
                        continue;
                    }
                    method.setAccessible(true);
                    method.invoke(screen, widget);
                    return;
                } catch (Throwable ignored) {
                }
            }
        }
        throw new NoSuchMethodException("Screen add widget");
    }

    /**
     * Replaces the current screen with the stored parent through the client's set-screen method. A
     * null screen is ignored.
     */
    static void close(Object screen) {
        if (screen == null) {
            return;
        }
        try {
            Object parent = null;
            // A missing field leaves parent null, so the set-screen call below then receives null.
            Field parentField = findField(screen.getClass(), "droidBridge$parent");
            if (parentField != null) {
                parentField.setAccessible(true);
                parent = parentField.get(screen);
            }
            Class<?> minecraftClass = loadFirst(RuntimeReflection.class.getClassLoader(), new String[]{"net.minecraft.client.Minecraft", "net.minecraft.class_310", "net.minecraft.client.MinecraftClient"});
            Object minecraft = null;
            Method getter = null;
            // Same pattern as makeText: a known singleton getter name wins, otherwise the first
            // static no-argument getter returning the client type.
            for (Method method : minecraftClass.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0 || !minecraftClass.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                String name = method.getName();
                if ("getInstance".equals(name) || "method_1551".equals(name)) {
                    method.setAccessible(true);
                    minecraft = method.invoke(null);
                    break;
                }
                if (getter == null) {
                    getter = method;
                }
            }
            if (minecraft == null && getter != null) {
                getter.setAccessible(true);
                minecraft = getter.invoke(null);
            }
            // Without a client instance, nothing is changed.
            if (minecraft == null) {
                return;
            }
            for (Method method : minecraftClass.getMethods()) {
                if (method.getParameterCount() != 1 || method.getReturnType() != Void.TYPE) {
                    continue;
                }
                String name = method.getName();
                if ("setScreen".equals(name) || "method_1507".equals(name) || "openScreen".equals(name)) {
                    Class<?> parameterType = method.getParameterTypes()[0];
                    // A null parent skips the type check, since null fits any reference parameter.
                    if (parent == null || parameterType.isAssignableFrom(parent.getClass())) {
                        method.setAccessible(true);
                        method.invoke(minecraft, parent);
                        return;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Every failure is caught and printed to standard output, so close never throws to its
            // caller.
            System.out.println("[DroidBridgeDualScreen] options close failed safely: " + throwable);
        }
    }

    /**
     * Loads with initialize set to false, so a lookup runs no static initializers. The first name
     * that loads wins; the exception message lists every name tried.
     */
    static Class<?> loadFirst(ClassLoader loader, String[] names) throws ClassNotFoundException {
        for (String name : names) {
            try {
                return Class.forName(name, false, loader);
            } catch (Throwable ignored) {
            }
        }
        throw new ClassNotFoundException(Arrays.toString(names));
    }

    /**
     * Returns a boxed zero for each primitive, and null for reference types and for void, since
     * void reports as primitive and falls through to the last return.
     */
    static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) {
            return null;
        }
        if (type == Boolean.TYPE) {
            return Boolean.FALSE;
        }
        if (type == Byte.TYPE) {
            return (byte) 0;
        }
        if (type == Short.TYPE) {
            return (short) 0;
        }
        if (type == Integer.TYPE) {
            return 0;
        }
        if (type == Long.TYPE) {
            return 0L;
        }
        if (type == Float.TYPE) {
            return 0.0F;
        }
        if (type == Double.TYPE) {
            return 0.0D;
        }
        if (type == Character.TYPE) {
            return (char) 0;
        }
        return null;
    }

    /**
     * Invocation handler behind every listener proxy built here; it holds the action that a press
     * runs.
     */
    private static final class PressHandler implements InvocationHandler {
        private final Runnable action;

        PressHandler(Runnable action) {
            this.action = action;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // toString, hashCode and equals are answered directly, so logging or hashing the proxy
            // never fires the action.
            String name = method.getName();
            if ("toString".equals(name)) {
                return "DroidBridgePressHandler";
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(name)) {
                // Identity equality: a proxy equals only itself, which matches the identity hash
                // above.
                return proxy == (args == null ? null : args[0]);
            }
            // Any other interface method runs the action, whatever its name or arguments.
            if (action != null) {
                action.run();
            }
            // Gives the caller a value of the declared type, for example false for a boolean
            // method and null for void.
            return defaultValue(method.getReturnType());
        }
    }
}
