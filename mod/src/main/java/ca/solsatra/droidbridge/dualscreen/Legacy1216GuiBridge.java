/*
 * Captures a GUI render-state object from a draw context and later renders it onto a separate
 * target through a renderer found by reflection. remember scans the draw context's fields for the
 * state and stores it in volatile statics. flush depends on an earlier remember: it resolves and
 * caches a renderer object and a void instance method that takes exactly one state-compatible
 * parameter, builds arguments from the target, the state, placeholder values and fields, and
 * invokes the method. Resolution walks the object graph breadth-first from the object passed to
 * flush. It scores each candidate by method shape and name, holder depth, holder class name and a
 * list of probed class types. Diagnostics go to standard output, each gated by its own flag.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Fabric 1.21.6-specific deferred GUI bridge.
 *
 * <p>Remembers the GUI render state held by the last draw context, locates a concrete
 * (non-lambda) renderer reachable from the client by reflection, and renders that private
 * state through it.</p>
 */
public final class Legacy1216GuiBridge {
    private Legacy1216GuiBridge() {}

    private static volatile Object lastDrawContext;
    /**
     * State found in the last draw context, or null when no field matched; flush does nothing
     * while this is null.
     */
    private static volatile Object lastState;
    /**
     * Resolved renderer and method, reused across flushes until the method no longer accepts the
     * current state's class.
     */
    private static volatile Object cachedRenderer;
    private static volatile Method cachedRenderMethod;
    /**
     * One-shot flags so each diagnostic line prints on its first occurrence rather than on every
     * call.
     */
    private static volatile boolean loggedNoRenderer;
    private static volatile boolean loggedContext;
    private static volatile boolean loggedRenderer;
    private static volatile boolean loggedNoMethod;
    private static volatile boolean loggedFlush;
    private static volatile boolean loggedExplicitTypes;

    public static void remember(Object drawContext) {
        // A null context leaves the previous context and state in place.
        if (drawContext == null) return;
        lastDrawContext = drawContext;
        // A miss stores null, which disables flush until a later draw context yields a state.
        Object state = findGuiState(drawContext);
        lastState = state;
        if (!loggedContext) {
            loggedContext = true;
            System.out.println("[DroidBridgeDualScreen] Fabric 1.21.6 v1.2.9 concrete deferred state armed: DrawContext="
                    + drawContext.getClass().getName()
                    + " state=" + (state == null ? "<missing>" : state.getClass().getName()));
        }
    }

    public static void flush(Object renderTarget) throws Exception {
        // Read once so the checks and the invocation below all work with the same state object.
        Object state = lastState;
        if (renderTarget == null || state == null) return;

        Object renderer = cachedRenderer;
        Method method = cachedRenderMethod;
        // Re-resolve when nothing is cached or the cached method no longer takes the current state
        // class, e.g. after remember captured a state of a different class.
        if (renderer == null || method == null || !acceptsConcreteState(method, state.getClass())) {
            RenderHit hit = findRenderer(renderTarget, state.getClass());
            // A failed search is not cached, so the graph walk repeats on every flush until a
            // renderer is found.
            if (hit == null) {
                if (!loggedNoRenderer) {
                    loggedNoRenderer = true;
                    System.out.println("[DroidBridgeDualScreen] Fabric 1.21.6 v1.2.9: no live concrete GuiRenderer instance was found; generic lambda/Consumer methods were rejected");
                    // Also lists the probed candidate classes to help locate a renderer.
                    logExplicitRendererTypes(state.getClass());
                }
                return;
            }
            renderer = hit.renderer;
            method = hit.method;
            // Renderer and method are cached as a pair; both come from the same hit.
            cachedRenderer = renderer;
            cachedRenderMethod = method;
            if (!loggedRenderer) {
                loggedRenderer = true;
                System.out.println("[DroidBridgeDualScreen] Fabric 1.21.6 v1.2.9 resolved CONCRETE deferred renderer="
                        + renderer.getClass().getName()
                        + " via=" + hit.path
                        + " method=" + signature(method));
            }
        }

        // Arguments are rebuilt on each call because target and state can change; a null result
        // skips rendering but keeps the cache.
        Object[] args = buildArgs(method.getParameterTypes(), renderTarget, state, renderer);
        if (args == null) {
            if (!loggedNoMethod) {
                loggedNoMethod = true;
                System.out.println("[DroidBridgeDualScreen] Fabric 1.21.6 v1.2.9 could not safely build arguments for " + signature(method));
            }
            return;
        }
        // Needed because the chosen method may be private or otherwise inaccessible.
        method.setAccessible(true);
        try {
            method.invoke(renderer, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so callers see the renderer's own exception or error;
            // a null cause, or one that is neither, rethrows the wrapper.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw e;
        }
        if (!loggedFlush) {
            loggedFlush = true;
            System.out.println("[DroidBridgeDualScreen] Fabric 1.21.6 v1.2.9 rendered PRIVATE GuiRenderState through concrete Minecraft deferred renderer; shared state untouched");
        }
    }

    private static Object findGuiState(Object start) {
        // Walks declared instance fields from the runtime class up to, not including, Object; the
        // first non-null matching value wins, so subclass fields and declaration order decide
        // ties.
        for (Class<?> c = start.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    Object value = f.get(start);
                    if (value == null) continue;
                    String name = value.getClass().getName();
                    // Accepts a value by exact class name, by a GuiRenderState simple-name suffix,
                    // or by having the collector method.
                    if ("net.minecraft.class_11246".equals(name)
                            || name.endsWith(".GuiRenderState")
                            || hasCollectorMethod(value.getClass())) return value;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    private static boolean hasCollectorMethod(Class<?> cls) {
        // Matches by method name and parameter count only, across the class and its superclasses;
        // the parameter type is not checked.
        for (Method m : allMethods(cls)) {
            if ("method_70920".equals(m.getName()) && m.getParameterTypes().length == 1) return true;
        }
        return false;
    }

    private static RenderHit findRenderer(Object start, Class<?> stateClass) {
        // Breadth-first walk of the object graph, tracking visited objects by identity.
        List<Class<?>> explicit = explicitRendererTypes(stateClass, start.getClass().getClassLoader());
        // Identity set, so objects with custom equals or hashCode stay distinct and reference
        // cycles terminate.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        ArrayDeque<Node> queue = new ArrayDeque<Node>();
        queue.add(new Node(start, 0, "client"));
        RenderHit best = null;
        int bestScore = Integer.MIN_VALUE;
        int visited = 0;
        // Caps the walk at 2600 distinct objects; duplicates queued through several fields are
        // dropped at dequeue without counting.
        while (!queue.isEmpty() && visited < 2600) {
            Node node = queue.removeFirst();
            Object obj = node.value;
            if (obj == null || !seen.add(obj)) continue;
            visited++;
            Class<?> cls = obj.getClass();

            // Lambda-like objects are never scored as renderers, though their fields may still be
            // walked.
            if (!isSyntheticFunctionalObject(cls)) {
                Method method = bestConcreteStateMethod(cls, stateClass);
                if (method != null) {
                    // Example: render(State) scores 240+240+220 = 700; found at depth 1 it becomes
                    // 700-7+30 = 723, plus 600 if its class is in explicit, 250 if it holds a
                    // field of exactly the state type, and 80 if its class name contains gui or
                    // render.
                    int score = methodScore(method, stateClass) - node.depth * 7;
                    if (containsIdentity(explicit, cls)) score += 600;
                    if (hasExactStateField(cls, stateClass)) score += 250;
                    String lower = cls.getName().toLowerCase();
                    if (lower.contains("gui") || lower.contains("render")) score += 80;
                    if (node.depth == 1) score += 30;
                    // Strict comparison keeps the earliest candidate on a tie, and breadth-first
                    // order makes that the shallower one.
                    if (score > bestScore) {
                        bestScore = score;
                        best = new RenderHit(obj, method, node.path);
                    }
                }
            }

            // Objects at depth 6 are scored but not expanded; past the root, only net.minecraft.
            // or com.mojang. classes are expanded.
            if (node.depth >= 6 || !traversableClass(cls, node.depth)) continue;
            for (Class<?> walk = cls; walk != null && walk != Object.class; walk = walk.getSuperclass()) {
                for (Field field : walk.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                    try {
                        field.setAccessible(true);
                        Object child = field.get(obj);
                        // Self-references and already visited objects are skipped here; an
                        // unvisited object reachable twice may still be queued twice.
                        if (child == null || child == obj || seen.contains(child)) continue;
                        Class<?> childClass = child.getClass();
                        // Children related to an explicit type in either direction are queued even
                        // when their package would not qualify.
                        if (traversableChild(childClass) || containsAssignable(explicit, childClass)) {
                            // Paths read like client.a.b, naming the field chain for the log.
                            queue.addLast(new Node(child, node.depth + 1, node.path + "." + field.getName()));
                        }
                    } catch (Throwable ignored) {}
                }
            }
        }
        return best;
    }

    private static List<Class<?>> explicitRendererTypes(Class<?> stateClass, ClassLoader loader) {
        ArrayList<Class<?>> out = new ArrayList<Class<?>>();
        // Probe the intermediary class range for classes that take or hold the state type.
        for (int i = 11240; i <= 11260; i++) {
            String name = "net.minecraft.class_" + i;
            try {
                // Loads without running static initializers; names that fail to load are skipped.
                Class<?> cls = Class.forName(name, false, loader);
                if (isSyntheticFunctionalObject(cls)) continue;
                // A class qualifies by having a usable state method or an instance field of
                // exactly the state type.
                if (bestConcreteStateMethod(cls, stateClass) != null
                        || hasExactStateField(cls, stateClass)) {
                    out.add(cls);
                }
            } catch (Throwable ignored) {}
        }
        return out;
    }

    private static void logExplicitRendererTypes(Class<?> stateClass) {
        if (loggedExplicitTypes) return;
        loggedExplicitTypes = true;
        try {
            // Uses the state's class loader, whereas findRenderer uses the loader of the start
            // object.
            List<Class<?>> list = explicitRendererTypes(stateClass, stateClass.getClassLoader());
            StringBuilder sb = new StringBuilder();
            for (Class<?> c : list) {
                if (sb.length() > 0) sb.append(" | ");
                sb.append(c.getName()).append(" methods=").append(methodSummary(c, stateClass));
                Field f = exactStateField(c, stateClass);
                if (f != null) sb.append(" stateField=").append(f.getName());
            }
            // An empty list prints a placeholder naming the probed range.
            System.out.println("[DroidBridgeDualScreen] Fabric 1.21.6 v1.2.9 concrete renderer class candidates: "
                    + (sb.length() == 0 ? "<none in class_11240..11260>" : sb.toString()));
        } catch (Throwable ex) {
            System.out.println("[DroidBridgeDualScreen] Fabric 1.21.6 v1.2.9 concrete renderer diagnostic failed: " + ex);
        }
    }

    private static boolean isSyntheticFunctionalObject(Class<?> cls) {
        // Null is treated as synthetic so it is never a candidate.
        if (cls == null) return true;
        String name = cls.getName();
        if (name.contains("$$Lambda$") || name.startsWith("java.lang.invoke.")
                || name.startsWith("java.util.function.")) return true;
        if (cls.isSynthetic()) return true;
        // Only interfaces declared directly on this class are checked, not those inherited from
        // superclasses.
        for (Class<?> itf : cls.getInterfaces()) {
            if (itf.getName().startsWith("java.util.function.")) return true;
        }
        return false;
    }

    private static boolean traversableClass(Class<?> cls, int depth) {
        String name = cls.getName();
        // The root is always expanded, whatever its package.
        if (depth == 0) return true;
        return name.startsWith("net.minecraft.") || name.startsWith("com.mojang.");
    }

    private static boolean traversableChild(Class<?> cls) {
        String name = cls.getName();
        if (name.startsWith("java.") || name.startsWith("javax.")
                || name.startsWith("sun.") || name.startsWith("jdk.")) return false;
        // Arrays and enums are excluded; only net.minecraft. and com.mojang. classes pass.
        if (cls.isArray() || cls.isEnum()) return false;
        return name.startsWith("net.minecraft.") || name.startsWith("com.mojang.");
    }

    private static Method bestConcreteStateMethod(Class<?> cls, Class<?> stateClass) {
        Method best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Method m : allMethods(cls)) {
            // Only void instance methods can be renderers.
            if (Modifier.isStatic(m.getModifiers()) || m.getReturnType() != void.class) continue;
            if (!acceptsConcreteState(m, stateClass)) continue;
            // Rejects methods whose parameter list cannot be filled by the shape rules in
            // buildArgsTypesOnly.
            if (buildArgsTypesOnly(m.getParameterTypes(), stateClass) == null) continue;
            int score = methodScore(m, stateClass);
            // allMethods lists subclass methods first, so an override beats its superclass version
            // on a tie.
            if (score > bestScore) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

    private static boolean acceptsConcreteState(Method m, Class<?> stateClass) {
        int matches = 0;
        for (Class<?> p : m.getParameterTypes()) {
            if (p == stateClass) matches++;
            // Otherwise only a Minecraft-owned supertype of the state counts.
            else if (p != Object.class && p.isAssignableFrom(stateClass)
                    && ((p.getName().startsWith("net.minecraft.")) || p.getName().startsWith("com.mojang."))) matches++;
        }
        // Exactly one match is required: m(State, State) counts 2 and is rejected, as is a method
        // with no state parameter.
        return matches == 1;
    }

    /**
     * Example: draw(State, float) scores 140 + 120 + 220 = 480.
     */
    private static int methodScore(Method m, Class<?> stateClass) {
        int score = 0;
        Class<?>[] params = m.getParameterTypes();
        // Fewer parameters score higher; five or more get no count bonus.
        if (params.length == 1) score += 240;
        else if (params.length == 2) score += 140;
        else if (params.length == 3) score += 80;
        else if (params.length == 4) score += 20;
        String name = m.getName();
        if ("render".equals(name)) score += 240;
        if ("draw".equals(name)) score += 120;
        if (name.startsWith("method_70")) score += 25;
        // Adds 220 per parameter typed exactly as the state class; supertypes add nothing.
        for (Class<?> p : params) if (p == stateClass) score += 220;
        // The 1000 penalty pushes bridge and synthetic methods below any plain candidate.
        if (m.isBridge() || m.isSynthetic()) score -= 1000;
        return score;
    }

    private static boolean hasExactStateField(Class<?> cls, Class<?> stateClass) {
        return exactStateField(cls, stateClass) != null;
    }

    private static Field exactStateField(Class<?> cls, Class<?> stateClass) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    // Only fields declared with exactly the state type count.
                    if (field.getType() == stateClass) return field;
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static boolean containsIdentity(List<Class<?>> list, Class<?> cls) {
        for (Class<?> c : list) if (c == cls) return true;
        return false;
    }

    private static boolean containsAssignable(List<Class<?>> list, Class<?> cls) {
        // Matches in either direction, so subtypes and supertypes of an explicit type both count.
        for (Class<?> c : list) if (c.isAssignableFrom(cls) || cls.isAssignableFrom(c)) return true;
        return false;
    }

    private static Object[] buildArgsTypesOnly(Class<?>[] params, Class<?> stateClass) {
        // Methods with zero or more than five parameters are rejected.
        if (params.length < 1 || params.length > 5) return null;
        boolean usedState = false;
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i];
            // Only the first state-compatible parameter receives the state; a later one must fit
            // another branch.
            if (!usedState && (p == stateClass || (p != Object.class
                    && p.isAssignableFrom(stateClass) && p.getName().startsWith("net.minecraft.")))) {
                usedState = true;
                // The array values are only markers; callers test the result for null.
                args[i] = Boolean.TRUE;
            } else if (p == boolean.class || p == int.class || p == float.class
                    || p == double.class || p == long.class) {
                args[i] = Boolean.FALSE;
            } else if (p.getName().startsWith("net.minecraft.") || p.getName().startsWith("com.mojang.")) {
                args[i] = null;
            } else {
                // Any other parameter type, such as char or a JDK class, rejects the method.
                return null;
            }
        }
        return usedState ? args : null;
    }

    private static Object[] buildArgs(Class<?>[] params, Object target, Object state, Object renderer) {
        if (params.length < 1 || params.length > 5) return null;
        Object[] args = new Object[params.length];
        boolean usedState = false;
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i];
            // The state goes to the first parameter typed as its class or a non-Object supertype;
            // e.g. m(State, int, T) with a target of type T yields [state, 0, target].
            if (!usedState && (p == state.getClass() || (p != Object.class && p.isInstance(state)))) {
                args[i] = state; usedState = true;
            } else if (p.isInstance(target)) args[i] = target;
            else if (p == boolean.class) args[i] = Boolean.FALSE;
            else if (p == int.class) args[i] = 0;
            else if (p == float.class) args[i] = 0F;
            else if (p == double.class) args[i] = 0D;
            else if (p == long.class) args[i] = 0L;
            else {
                // Looks in the renderer's fields first, then the target's; a parameter with no
                // match aborts the whole call.
                Object v = findAssignableField(renderer, p);
                if (v == null) v = findAssignableField(target, p);
                if (v == null) return null;
                args[i] = v;
            }
        }
        // A method whose parameters never received the state yields null.
        return usedState ? args : null;
    }

    private static Object findAssignableField(Object holder, Class<?> type) {
        if (holder == null || type == null) return null;
        // Returns the first non-static, non-primitive field whose declared type fits and whose
        // value is a non-null instance, subclass first.
        for (Class<?> c = holder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                if (!type.isAssignableFrom(f.getType())) continue;
                try { f.setAccessible(true); Object v = f.get(holder); if (v != null && type.isInstance(v)) return v; }
                catch (Throwable ignored) {}
            }
        }
        return null;
    }

    private static Method[] allMethods(Class<?> cls) {
        ArrayList<Method> out = new ArrayList<Method>();
        // Object's methods and interface default methods are not included; an overridden method
        // appears once per declaring class, subclass first.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            // A class whose methods cannot be listed is skipped.
            try { for (Method m : c.getDeclaredMethods()) out.add(m); } catch (Throwable ignored) {}
        }
        return out.toArray(new Method[out.size()]);
    }

    private static String methodSummary(Class<?> cls, Class<?> state) {
        StringBuilder sb = new StringBuilder();
        for (Method m : allMethods(cls)) {
            // Zero-parameter methods are listed too, alongside state-accepting ones.
            if (!acceptsConcreteState(m, state) && m.getParameterTypes().length != 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(signature(m));
            // Stops after the text passes 1200 characters, so it may overrun by one signature.
            if (sb.length() > 1200) break;
        }
        return sb.toString();
    }

    private static String signature(Method m) {
        StringBuilder sb = new StringBuilder();
        // Produces text like a.B.render(c.D,int), without the return type.
        sb.append(m.getDeclaringClass().getName()).append('.').append(m.getName()).append('(');
        Class<?>[] ps = m.getParameterTypes();
        for (int i = 0; i < ps.length; i++) { if (i > 0) sb.append(','); sb.append(ps[i].getName()); }
        return sb.append(')').toString();
    }

    /**
     * Queue entry for the graph walk: the object, its depth from the root at 0, and the field path
     * used for logging.
     */
    private static final class Node {
        final Object value; final int depth; final String path;
        Node(Object value, int depth, String path) { this.value = value; this.depth = depth; this.path = path; }
    }
    /**
     * Best search result: the holder to invoke on, the chosen method, and the path where the
     * holder was found.
     */
    private static final class RenderHit {
        final Object renderer; final Method method; final String path;
        RenderHit(Object renderer, Method method, String path) { this.renderer = renderer; this.method = method; this.path = path; }
    }
}
