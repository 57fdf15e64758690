/*
 * Builds an instance of the game's GUI draw-context class by reflection, using whichever declared
 * constructor can be filled from a given client object. create resolves the class from several
 * candidate names and looks up an entity vertex-consumer source and a GUI renderer on the client.
 * It then tries each constructor whose first parameter accepts the client, filling the remaining
 * parameters through valueFor. valueFor supplies identity matrices, fresh pose stacks, primitive
 * zeros, first enum constants or live objects borrowed from the renderer or client, and marks a
 * parameter unusable when it cannot. Two volatile flags limit the success log and the state log to
 * one line each per run.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/** Creates Mojang's version-specific DrawContext without referencing its changing constructor by name. */
public final class LegacyDrawContextFactory {
    /**
     * Set after the first successful construction so the chosen constructor and its argument
     * sources are printed once.
     */
    private static volatile boolean loggedCtor;
    /**
     * Set the first time a game-package parameter type is resolved by borrowing or no-arg
     * construction, so that diagnostic prints once.
     */
    private static volatile boolean loggedState;
    private LegacyDrawContextFactory() {}

    /**
     * Returns the first draw context that constructs without throwing, or throws
     * NoSuchMethodException listing every declared constructor and the last construction error.
     * Example: with constructors (Client) and (Client, Renderer), pass 0 tries the two-parameter
     * one first; only if it throws or a parameter is unusable does pass 1 try (Client). A null
     * client is rejected up front because getClass is called on it.
     */
    public static Object create(Object client) throws Exception {
        if (client == null) throw new IllegalArgumentException("client");
        Class<?> drawContextClass = firstClass(
            "net.minecraft.client.gui.DrawContext",
            "net.minecraft.client.gui.GuiGraphics",
            "net.minecraft.class_332"
        );
        // Either lookup may return null; valueFor then skips the entity-consumer match, and the
        // renderer searches return null for a null renderer.
        Object entityConsumers = findEntityVertexConsumers(client);
        Object guiRenderer = findGuiRenderer(client);
        Throwable lastError = null;

        // First pass tries constructors taking extra arguments, second pass the client-only ones.
        Constructor<?>[] constructors = drawContextClass.getDeclaredConstructors();
        for (int pass = 0; pass < 2; pass++) {
            for (Constructor<?> ctor : constructors) {
                Class<?>[] parameters = ctor.getParameterTypes();
                // Constructors with no parameters, or whose first parameter cannot take the
                // client, are never tried in either pass.
                if (parameters.length == 0 || !parameters[0].isAssignableFrom(client.getClass())) continue;
                if (pass == 0 && parameters.length < 2) continue; // multi-argument constructors first
                if (pass == 1 && parameters.length >= 2) continue; // then client-only constructors
                Object[] args = new Object[parameters.length];
                args[0] = client;
                boolean usable = true;
                // Records where each argument came from, for the one-time success log only.
                StringBuilder log = new StringBuilder("client");
                for (int i = 1; i < parameters.length; i++) {
                    Resolved resolved = valueFor(parameters[i], client, guiRenderer, entityConsumers);
                    // One unusable argument discards the whole constructor; a null from the
                    // nullable fallback is still passed as an argument.
                    if (resolved.value == UNUSABLE) { usable = false; break; }
                    args[i] = resolved.value;
                    log.append(", ").append(parameters[i].getName()).append('=').append(resolved.source);
                }
                if (!usable) continue;
                Object result;
                try {
                    // Declared constructors may be non-public, so access is forced before
                    // invoking.
                    ctor.setAccessible(true);
                    result = ctor.newInstance(args);
                    if (!loggedCtor) {
                        loggedCtor = true;
                        System.out.println("[DroidBridgeDualScreen] Fabric 1.21.6 v1.2.9 DrawContext constructed via " + signature(ctor) + "; args=" + log);
                    }
                } catch (InvocationTargetException ite) {
                    // Keeps the constructor's own exception rather than the reflective wrapper so
                    // the final message names the real cause; each failure overwrites the previous
                    // one.
                    lastError = ite.getCause() == null ? ite : ite.getCause();
                    continue;
                } catch (Throwable t) {
                    lastError = t;
                    continue;
                }
                Legacy1216GuiBridge.remember(result);
                return result;
            }
        }

        // Reached only when every candidate failed in both passes; the message lists all declared
        // constructors joined by " | ".
        StringBuilder available = new StringBuilder();
        for (Constructor<?> ctor : constructors) {
            if (available.length() > 0) available.append(" | ");
            available.append(signature(ctor));
        }
        NoSuchMethodException failure = new NoSuchMethodException("DrawContext constructor adapter failed; constructors=" + available
            + (lastError == null ? "" : "; last=" + lastError.getClass().getName() + ':' + lastError.getMessage()));
        if (lastError != null) failure.initCause(lastError);
        throw failure;
    }

    /**
     * Sentinel compared by identity to mark a parameter that cannot be filled, kept distinct from
     * null, which is a legal argument.
     */
    private static final Object UNUSABLE = new Object();
    /**
     * Pairs a resolved argument with a short label naming how it was obtained; the label is used
     * only in the success log.
     */
    public static final class Resolved {
        public final Object value;
        public final String source;
        public Resolved(Object value, String source) { this.value = value; this.source = source; }
    }


    /**
     * Picks an argument for one parameter by trying cases in fixed order: the client, the entity
     * consumers, matrix types by class name, pose stacks, primitives, enums, live state from the
     * renderer, the client and the renderer's fields, a no-arg instance, and finally null. Any
     * throwable inside yields UNUSABLE tagged with the exception's simple name. The order matters:
     * a parameter typed Object is filled with the client before anything else is considered.
     */
    private static Resolved valueFor(Class<?> param, Object client, Object guiRenderer, Object entityConsumers) {
        try {
            if (param.isAssignableFrom(client.getClass())) return new Resolved(client, "client");
            if (entityConsumers != null && param.isAssignableFrom(entityConsumers.getClass())) return new Resolved(entityConsumers, "entity-consumers");

            String pn = param.getName();

            // Matrix parameters get fresh identity matrices.
            if (pn.equals("org.joml.Matrix3x2fStack") || pn.endsWith(".Matrix3x2fStack")) {
                // The stack is built through an int constructor given 32; if there is none, the
                // code falls through to the later cases instead of failing.
                Object stack = constructInt(param, 32);
                if (stack != null) { callIdentity(stack); return new Resolved(stack, "identity-matrix3x2-stack"); }
            }
            if (pn.equals("org.joml.Matrix3x2f") || pn.equals("org.joml.Matrix3x2fc")) {
                // Interface types such as Matrix3x2fc cannot be instantiated, so the concrete
                // class is loaded through the parameter's own class loader; the isInstance check
                // lets it fall through when that class does not fit.
                Object matrix = Class.forName("org.joml.Matrix3x2f", true, param.getClassLoader()).getDeclaredConstructor().newInstance();
                callIdentity(matrix);
                if (param.isInstance(matrix)) return new Resolved(matrix, "identity-matrix3x2");
            }
            if (pn.equals("org.joml.Matrix4fStack") || pn.endsWith(".Matrix4fStack")) {
                Object stack = constructInt(param, 32);
                if (stack != null) { callIdentity(stack); return new Resolved(stack, "identity-matrix4-stack"); }
            }
            if (pn.equals("org.joml.Matrix4f") || pn.equals("org.joml.Matrix4fc")) {
                Object matrix = Class.forName("org.joml.Matrix4f", true, param.getClassLoader()).getDeclaredConstructor().newInstance();
                callIdentity(matrix);
                if (param.isInstance(matrix)) return new Resolved(matrix, "identity-matrix4");
            }
            // Unlike the matrix cases, a pose stack without a no-arg constructor makes the
            // parameter unusable rather than falling through.
            if (pn.endsWith(".PoseStack") || pn.endsWith(".MatrixStack") || pn.equals("net.minecraft.class_4587")) {
                Object pose = constructNoArg(param);
                return new Resolved(pose == null ? UNUSABLE : pose, "pose-stack");
            }

            // Primitives and enums get default values.
            if (param == boolean.class) return new Resolved(Boolean.FALSE, "false");
            if (param == int.class) return new Resolved(0, "0");
            if (param == long.class) return new Resolved(0L, "0L");
            if (param == float.class) return new Resolved(0.0f, "0f");
            if (param == double.class) return new Resolved(0.0d, "0d");
            if (param == byte.class) return new Resolved((byte) 0, "0b");
            if (param == short.class) return new Resolved((short) 0, "0s");
            if (param == char.class) return new Resolved((char) 0, "0c");
            if (param.isEnum()) {
                Object[] values = param.getEnumConstants();
                // An enum with no constants is unusable; otherwise the first declared constant is
                // used, whatever it means.
                return new Resolved(values != null && values.length > 0 ? values[0] : UNUSABLE, "enum-default");
            }

            // Otherwise borrow live state from the GUI renderer, the client, or the renderer's children.
            Object live = findAssignableValue(guiRenderer, param);
            if (live != null) { logResolvedState(param, guiRenderer, live, "gui-renderer"); return new Resolved(live, "gui-renderer-live-state"); }
            live = findAssignableValue(client, param);
            if (live != null) { logResolvedState(param, client, live, "client"); return new Resolved(live, "client-live-state"); }
            Object nested = findAssignableOneLevel(guiRenderer, param);
            if (nested != null) { logResolvedState(param, guiRenderer, nested, "gui-renderer-child"); return new Resolved(nested, "gui-renderer-child-state"); }

            Object constructed = constructNoArg(param);
            if (constructed != null) { logResolvedState(param, null, constructed, "no-arg"); return new Resolved(constructed, "constructed-no-arg"); }
            // Reference parameters that nothing could supply are passed as null; if the
            // constructor rejects that, create catches it and moves on.
            return new Resolved(null, "nullable");
        } catch (Throwable t) {
            return new Resolved(UNUSABLE, "error:" + t.getClass().getSimpleName());
        }
    }


    /**
     * Prints at most once, and only for parameter classes in the net.minecraft or com.mojang
     * packages; other types neither log nor consume the flag.
     */
    private static void logResolvedState(Class<?> param, Object source, Object value, String location) {
        if (loggedState) return;
        String pn = param.getName();
        if (!pn.startsWith("net.minecraft.") && !pn.startsWith("com.mojang.")) return;
        loggedState = true;
        System.out.println("[DroidBridgeDualScreen] Fabric 1.21.6 v1.2.9 resolved DrawContext support state " + pn + " from " + location + "; owner=" + (source == null ? "<constructed>" : source.getClass().getName()) + " value=" + value.getClass().getName());
    }

    /**
     * Tries the no-arg methods first and then the fields, each under several alternative names;
     * returns null when the client has neither.
     */
    private static Object findGuiRenderer(Object client) {
        Object value = invokeNoArgs(client, "getGuiRenderer", "guiRenderer", "method_70802");
        if (value == null) value = field(client, "guiRenderer", "field_60124");
        return value;
    }

    /**
     * Walks the class and its superclasses, checking non-static fields before non-static no-arg
     * methods at each level, and returns the first non-null value whose declared type fits
     * requested. Matching getters are actually invoked, and an exception from any single member is
     * skipped.
     */
    private static Object findAssignableValue(Object source, Class<?> requested) {
        if (source == null || requested == null) return null;
        for (Class<?> type = source.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                try {
                    if (Modifier.isStatic(field.getModifiers()) || !requested.isAssignableFrom(field.getType())) continue;
                    field.setAccessible(true);
                    Object value = field.get(source);
                    if (value != null) return value;
                } catch (Throwable ignored) {}
            }
            for (Method method : type.getDeclaredMethods()) {
                try {
                    if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0 || !requested.isAssignableFrom(method.getReturnType())) continue;
                    method.setAccessible(true);
                    Object value = method.invoke(source);
                    if (value != null) return value;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    private static Object findAssignableOneLevel(Object source, Class<?> requested) {
        if (source == null) return null;
        // Caps the scan at 64 fields across the whole hierarchy, counting static and skipped
        // fields too, to bound the nested search.
        int inspected = 0;
        for (Class<?> type = source.getClass(); type != null && inspected < 64; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (inspected++ >= 64) break;
                try {
                    if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                    String typeName = field.getType().getName();
                    // Only fields declared with a game-package type are searched, and a field
                    // pointing back at the source is skipped.
                    if (!typeName.startsWith("net.minecraft.") && !typeName.startsWith("com.mojang.")) continue;
                    field.setAccessible(true);
                    Object child = field.get(source);
                    if (child == null || child == source) continue;
                    Object value = findAssignableValue(child, requested);
                    if (value != null) return value;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Returns null on any failure, including a missing int constructor, so callers treat null as
     * not constructible.
     */
    private static Object constructInt(Class<?> type, int value) {
        try { Constructor<?> ctor = type.getDeclaredConstructor(int.class); ctor.setAccessible(true); return ctor.newInstance(value); } catch (Throwable ignored) { return null; }
    }

    /**
     * Same contract as constructInt but with no arguments: null means the type could not be built.
     */
    private static Object constructNoArg(Class<?> type) {
        try { Constructor<?> ctor = type.getDeclaredConstructor(); ctor.setAccessible(true); return ctor.newInstance(); } catch (Throwable ignored) { return null; }
    }

    /**
     * Resets a JOML matrix or stack through its public identity method; a type without one is left
     * as constructed.
     */
    private static void callIdentity(Object matrix) {
        if (matrix == null) return;
        try { Method identity = matrix.getClass().getMethod("identity"); identity.invoke(matrix); } catch (Throwable ignored) {}
    }

    /**
     * Finds the buffer holder on the client, then the entity vertex consumers on that holder, each
     * by methods before fields under several alternative names; null if either step finds nothing.
     */
    private static Object findEntityVertexConsumers(Object client) {
        try {
            Object buffers = invokeNoArgs(client, "getBufferBuilders", "renderBuffers", "method_22940", "m_91269_");
            if (buffers == null) buffers = field(client, "bufferBuilders", "renderBuffers", "field_20938", "f_90993_");
            if (buffers == null) return null;
            Object consumers = invokeNoArgs(buffers, "getEntityVertexConsumers", "bufferSource", "method_23000", "m_110104_");
            if (consumers == null) consumers = field(buffers, "entityVertexConsumers", "bufferSource", "field_20951", "f_110094_");
            return consumers;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * From the runtime class upward, tries the names in order and returns the first declared
     * no-arg method that invokes without throwing, even if it returns null; a null result
     * therefore ends the search without trying later names or supertypes.
     */
    private static Object invokeNoArgs(Object target, String... names) {
        if (target == null) return null;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (String name : names) {
                try { Method m = type.getDeclaredMethod(name); m.setAccessible(true); return m.invoke(target); } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Same search as invokeNoArgs over declared fields: the first readable match wins even when
     * its value is null.
     */
    private static Object field(Object target, String... names) {
        if (target == null) return null;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (String name : names) {
                try { Field f = type.getDeclaredField(name); f.setAccessible(true); return f.get(target); } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Tries each name with the thread context loader and then with Class.forName's default loader,
     * returning the first that loads; if none does, the thrown exception carries the last failure
     * as its cause.
     */
    private static Class<?> firstClass(String... names) throws ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Throwable last = null;
        for (String name : names) {
            try { return Class.forName(name, true, cl); } catch (Throwable t) { last = t; }
            try { return Class.forName(name); } catch (Throwable t) { last = t; }
        }
        ClassNotFoundException e = new ClassNotFoundException("none of " + Arrays.toString(names));
        if (last != null) e.initCause(last);
        throw e;
    }

    /**
     * Formats the declaring class name followed by comma-separated parameter type names, for
     * example a.B(int,a.C).
     */
    private static String signature(Constructor<?> ctor) {
        StringBuilder b = new StringBuilder(ctor.getDeclaringClass().getName()).append('(');
        Class<?>[] p = ctor.getParameterTypes();
        for (int i = 0; i < p.length; i++) { if (i != 0) b.append(','); b.append(p[i].getName()); }
        return b.append(')').toString();
    }
}
