/*
 * Finds the game's GUI item atlas at runtime by reflection and wraps it in an adapter that callers
 * query for per-item slots and the atlas texture size. findGuiItemAtlas first resolves the
 * GuiRenderer, which is cached after the first find. It then looks for the atlas in the renderer's
 * own fields, in the cached atlas, and by a bounded breadth-first walk over object fields. If none
 * exists, it calls the renderer's no-arg prepare() and, failing that, a (Set, int) atlas-building
 * method. The atlas is passed to a helper's makeAtlasCopyReadable method, stored in static
 * volatile caches, and given to one shared AtlasAdapter whose delegate is swapped when the atlas
 * object changes.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Resolves Minecraft's GuiItemAtlas through the GuiRenderer, initializing it via
 * the no-arg GuiRenderer.prepare() path when needed, and exposes an adapter over it.
 */
public final class LiveHotbarBridgePatch {
    private static final String VERSION = "1.1.46";
    /**
     * Compared against Class.getName(), so a runtime class is matched only when its binary name is
     * exactly one of these strings.
     */
    private static final String GUI_RENDERER = "net.minecraft.client.gui.render.GuiRenderer";
    private static final String GUI_ITEM_ATLAS = "net.minecraft.client.gui.render.GuiItemAtlas";
    private static final String GUI_RENDER_STATE = "net.minecraft.client.renderer.state.gui.GuiRenderState";

    /**
     * Each flag lets its log line print once while this class is loaded: compareAndSet(false,
     * true) succeeds for the first caller only, even with several threads racing.
     */
    private static final AtomicBoolean LOCATE_LOGGED = new AtomicBoolean(false);
    private static final AtomicBoolean ADAPTER_LOGGED = new AtomicBoolean(false);
    private static final AtomicBoolean PREPARE_LOGGED = new AtomicBoolean(false);
    private static final AtomicBoolean STATE_FIELD_LOGGED = new AtomicBoolean(false);
    private static final AtomicBoolean INIT_LOGGED = new AtomicBoolean(false);

    /**
     * Volatile so a value published by one thread is seen by others; in this code
     * cachedGuiRenderer is only ever assigned, so the first renderer found is kept for later
     * calls.
     */
    private static volatile Object cachedGuiRenderer;
    private static volatile Object cachedRealGuiItemAtlas;
    private static volatile AtlasAdapter cachedAtlasAdapter;
    private static volatile Field cachedGuiRenderStateField;

    private LiveHotbarBridgePatch() {
    }

    public static void renderGuiState(Object renderer, Object renderState) throws Exception {
        // Intentionally no-op.
    }

    /**
     * Returns the shared AtlasAdapter, not the raw atlas; throws IllegalArgumentException on a
     * null root and IllegalStateException when every route to the atlas fails or readback cannot
     * be enabled.
     */
    public static Object findGuiItemAtlas(Object root) throws Exception {
        if (root == null) {
            throw new IllegalArgumentException("root == null");
        }

        Object renderer = findGuiRenderer(root);
        Object real = locateAtlas(renderer, root);
        if (real == null) {
            // Holds the most recent failure: a prepareItemAtlas error replaces a prepare() error,
            // and it is used only in the final exception message.
            Throwable lastPrepare = null;
            try {
                // prepare() is called only for its side effect of filling the renderer's atlas, so
                // the lookup is simply repeated after it; a missing or non-void prepare becomes
                // NoSuchMethodException and is recorded, not thrown.
                invokeNamedZeroArgVoid(renderer, "prepare");
                if (INIT_LOGGED.compareAndSet(false, true)) {
                    System.out.println("[DroidBridgeDualScreen] live hotbar 1.1.46 forced GuiRenderer.prepare() to initialize GuiItemAtlas");
                }
            } catch (Throwable t) {
                lastPrepare = unwrap(t);
            }

            real = locateAtlas(renderer, root);
            if (real == null) {
                try {
                    // invokePrepareItemAtlas returns null when no matching method exists, which
                    // leaves real null and leads to the throw below.
                    real = invokePrepareItemAtlas(renderer);
                } catch (Throwable t) {
                    lastPrepare = unwrap(t);
                }
            }
            if (real == null) {
                throw new IllegalStateException("Minecraft GuiItemAtlas unavailable after no-arg prepare/prepareItemAtlas; last=" + describe(lastPrepare));
            }
        }

        // Readback is enabled before any cache is written, so if it throws, the previously cached
        // atlas and the adapter's delegate stay unchanged.
        enableReadback(real);
        cachedRealGuiItemAtlas = real;
        // One adapter instance is reused across calls, so callers holding it see the new atlas;
        // setDelegate drops its cached methods only when the atlas object really differs.
        AtlasAdapter adapter = cachedAtlasAdapter;
        if (adapter == null) {
            adapter = new AtlasAdapter(real);
            cachedAtlasAdapter = adapter;
        } else {
            adapter.setDelegate(real);
        }

        if (LOCATE_LOGGED.compareAndSet(false, true)) {
            System.out.println("[DroidBridgeDualScreen] live hotbar " + VERSION
                    + " resolved renderer=" + renderer.getClass().getName()
                    + " atlas=" + real.getClass().getName()
                    + " pipeline=owned-state+prepareItemElements");
        }
        return adapter;
    }

    /**
     * The cache is checked before the null test, so once a renderer is cached any root, even null,
     * returns it. Otherwise root itself is used if its class is exactly GuiRenderer; failing that,
     * a field walk of depth 8 and at most 24000 objects is run.
     */
    public static Object findGuiRenderer(Object root) throws Exception {
        Object cached = cachedGuiRenderer;
        if (cached != null) {
            return cached;
        }
        if (root == null) {
            throw new IllegalArgumentException("root == null");
        }
        if (GUI_RENDERER.equals(root.getClass().getName())) {
            cachedGuiRenderer = root;
            return root;
        }
        Object found = findObjectByExactClassName(root, GUI_RENDERER, 8, 24000);
        if (found == null) {
            throw new IllegalStateException("Minecraft GuiRenderer unavailable after runtime graph search from " + root.getClass().getName());
        }
        cachedGuiRenderer = found;
        return found;
    }

    /**
     * Tries the cheapest sources first and returns null when all of them fail, leaving the caller
     * to force initialization.
     */
    private static Object locateAtlas(Object renderer, Object root) {
        // The renderer's own atlas field holds its current atlas, which replaces a recreated one.
        Object held = findFieldValueByTypeName(renderer, GUI_ITEM_ATLAS);
        if (held != null) {
            return held;
        }
        // The cached atlas is reused only when its class name still matches exactly.
        Object cached = cachedRealGuiItemAtlas;
        if (cached != null && GUI_ITEM_ATLAS.equals(cached.getClass().getName())) {
            return cached;
        }

        // The narrower walk from the renderer (depth 5, 8000 objects) runs first; the wider walk
        // from root is skipped when root is the renderer itself.
        Object real = findObjectByExactClassName(renderer, GUI_ITEM_ATLAS, 5, 8000);
        if (real == null && root != renderer) {
            real = findObjectByExactClassName(root, GUI_ITEM_ATLAS, 8, 24000);
        }
        return real;
    }

    private static Object invokePrepareItemAtlas(Object renderer) throws Exception {
        Method prepare = null;
        Class<?> owner = renderer.getClass();
        // The walk stops at the first class in the hierarchy that has any match, so superclasses
        // are not searched after that. Within that class, a method named prepareItemAtlas is taken
        // at once; otherwise the last match in declared order wins, e.g. matches a then b yields
        // b.
        while (owner != null && owner != Object.class && prepare == null) {
            for (Method m : owner.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 2
                        && Set.class.isAssignableFrom(p[0])
                        && (p[1] == int.class || p[1] == Integer.class)
                        && GUI_ITEM_ATLAS.equals(m.getReturnType().getName())) {
                    prepare = m;
                    if ("prepareItemAtlas".equals(m.getName())) {
                        break;
                    }
                }
            }
            owner = owner.getSuperclass();
        }
        if (prepare == null) {
            return null;
        }

        // Fallbacks if the render state or its identity set cannot be read: an empty set is
        // passed, and any failure while reading is swallowed so the call still goes ahead.
        Set<?> identities = Collections.emptySet();
        Object state = null;
        Field stateField = findFieldByTypeName(renderer.getClass(), GUI_RENDER_STATE);
        if (stateField != null) {
            try {
                stateField.setAccessible(true);
                state = stateField.get(renderer);
                if (state != null) {
                    Method m = findZeroArgMethod(state.getClass(), "getItemModelIdentities");
                    if (m != null) {
                        Object value = invoke0(m, state);
                        if (value instanceof Set) {
                            identities = (Set<?>) value;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // Defaults to 1 and is replaced only by a positive result: 3 is used, while 0 or -1 leaves
        // 1.
        int guiScale = 1;
        Method scaleMethod = findZeroArgNumeric(renderer.getClass(), "getGuiScaleInvalidatingItemAtlasIfChanged");
        if (scaleMethod != null) {
            try {
                Object value = invoke0(scaleMethod, renderer);
                if (value instanceof Number && ((Number) value).intValue() > 0) {
                    guiScale = ((Number) value).intValue();
                }
            } catch (Throwable ignored) {
            }
        }

        prepare.setAccessible(true);
        try {
            // guiScale is autoboxed to Integer, which Method.invoke accepts for either an int or
            // an Integer parameter.
            return prepare.invoke(renderer, identities, guiScale);
        } catch (InvocationTargetException e) {
            // Checked exceptions from the target are rethrown unwrapped, and an Error is wrapped
            // in RuntimeException; invoke0 and invokeSlot follow the same pattern.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * Throws NoSuchMethodException when the first zero-arg method with this name is absent or not
     * void; exceptions from the call itself propagate through invoke0.
     */
    private static void invokeNamedZeroArgVoid(Object target, String name) throws Exception {
        Method m = findZeroArgMethod(target.getClass(), name);
        if (m != null && m.getReturnType() == void.class) {
            invoke0(m, target);
            return;
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name + "() : void");
    }

    /**
     * Returns the first zero-argument method with this name, searching from the class toward its
     * supers and excluding Object, regardless of return type or access modifier.
     */
    private static Method findZeroArgMethod(Class<?> type, String name) {
        for (Class<?> owner = type; owner != null && owner != Object.class; owner = owner.getSuperclass()) {
            for (Method m : owner.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != 0) {
                    continue;
                }
                return m;
            }
        }
        return null;
    }

    /**
     * Only non-static fields are considered, compared by exact declared type name, so a field
     * declared as a supertype or interface does not match.
     */
    private static Field findFieldByTypeName(Class<?> type, String typeName) {
        for (Class<?> owner = type; owner != null && owner != Object.class; owner = owner.getSuperclass()) {
            for (Field f : owner.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                if (typeName.equals(f.getType().getName())) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Field findFieldAssignableFromValue(Class<?> type, Object value) {
        Class<?> wanted = value.getClass();
        for (Class<?> owner = type; owner != null && owner != Object.class; owner = owner.getSuperclass()) {
            for (Field f : owner.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                    continue;
                }
                if (f.getType().isAssignableFrom(wanted)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Pairs a queued object with its distance from the search root, which the walk uses to stop
     * expanding at maxDepth.
     */
    private static final class Node {
        final Object value;
        final int depth;
        Node(Object value, int depth) {
            this.value = value;
            this.depth = depth;
        }
    }

    /**
     * The helper is loaded by name at call time. Any failure, whether a missing class, a missing
     * method or an exception inside it, becomes IllegalStateException; the cause is attached only
     * when it is an Exception, so an Error appears only in the message text.
     */
    private static void enableReadback(Object atlas) throws Exception {
        try {
            Class<?> helper = Class.forName("ca.solsatra.droidbridge.dualscreen.FabricStackIconCapture");
            Method m = helper.getDeclaredMethod("makeAtlasCopyReadable", Object.class);
            m.setAccessible(true);
            m.invoke(null, atlas);
        } catch (Throwable t) {
            Throwable cause = unwrap(t);
            throw new IllegalStateException("Found Minecraft GuiItemAtlas but could not enable readback: " + describe(cause), cause instanceof Exception ? (Exception) cause : null);
        }
    }

    public static final class AtlasAdapter {
        /**
         * Replaced by setDelegate while other threads may be inside getOrUpdate or textureSize;
         * each of those reads it once into a local, so a single call works against a single atlas.
         */
        private volatile Object delegate;
        /**
         * Keyed by object identity; every access synchronizes on the map itself because
         * IdentityHashMap is not thread-safe.
         */
        private final IdentityHashMap<Object, Object> slotCache = new IdentityHashMap<>();
        private volatile Method slotMethod;
        private volatile Method sizeMethod;
        private volatile Integer cachedTextureSize;

        AtlasAdapter(Object delegate) {
            this.delegate = delegate;
        }

        /**
         * A null or identical delegate is ignored, so repeated lookups of an unchanged atlas keep
         * the cached slot method and texture size; a new one resets all of them and forces
         * rediscovery on the next call.
         */
        void setDelegate(Object newDelegate) {
            if (newDelegate == null || newDelegate == delegate) {
                return;
            }
            delegate = newDelegate;
            slotMethod = null;
            sizeMethod = null;
            cachedTextureSize = null;
            synchronized (slotCache) {
                slotCache.clear();
            }
            System.out.println("[DroidBridgeDualScreen] live hotbar 1.1.46 refreshed GuiItemAtlas delegate=" + newDelegate.getClass().getName());
        }

        public Object delegate() {
            return delegate;
        }

        /**
         * Finds the atlas slot for a render state by trying one-argument methods on the delegate
         * until one returns an object with slot shape (see isAtlasSlot), then caches the winning
         * method for later calls.
         */
        public Object getOrUpdate(Object renderState) throws Exception {
            if (renderState == null) {
                throw new IllegalArgumentException("renderState == null");
            }

            Object currentDelegate = delegate;
            Method cached = slotMethod;
            // Fast path: an exception from the cached method propagates to the caller rather than
            // starting a rescan; only a result without slot shape falls through to the search.
            if (cached != null) {
                Object slot = invokeSlot(cached, currentDelegate, renderState);
                if (isAtlasSlot(slot)) {
                    return slot;
                }
            }

            // The candidate list is rebuilt each time the fast path misses; candidates are tried
            // in score order, and each failure is recorded in last.
            List<Method> candidates = slotCandidates(currentDelegate.getClass(), renderState.getClass());
            Throwable last = null;
            for (Method m : candidates) {
                try {
                    Object slot = invokeSlot(m, currentDelegate, renderState);
                    if (isAtlasSlot(slot)) {
                        slotMethod = m;
                        if (ADAPTER_LOGGED.compareAndSet(false, true)) {
                            System.out.println("[DroidBridgeDualScreen] live hotbar 1.1.46 atlas adapter selected "
                                    + currentDelegate.getClass().getName() + '.' + m.getName() + '(' + m.getParameterTypes()[0].getName() + ") -> " + slot.getClass().getName());
                        }
                        return slot;
                    }
                } catch (Throwable t) {
                    last = unwrap(t);
                }
            }
            // Lists every candidate and the last failure; when there are no candidates, last stays
            // null and is shown as "none".
            throw new IllegalStateException("No GuiItemAtlas slot method accepted " + renderState.getClass().getName()
                    + "; candidates=" + candidateNames(candidates)
                    + "; last=" + describe(last), last instanceof Exception ? (Exception) last : null);
        }

        public int textureSize() throws Exception {
            Integer cached = cachedTextureSize;
            // Only a positive cached value is trusted.
            if (cached != null && cached.intValue() > 0) {
                return cached.intValue();
            }
            Object currentDelegate = delegate;
            Method sm = sizeMethod;
            if (sm != null) {
                Object v = invoke0(sm, currentDelegate);
                if (v instanceof Number && ((Number) v).intValue() > 0) {
                    int n = ((Number) v).intValue();
                    cachedTextureSize = Integer.valueOf(n);
                    return n;
                }
            }
            // Discovery by name accepts only values from 16 to 16384: a size() returning 4 is
            // skipped and the next name is tried, while 1024 is kept and its method cached.
            // Exceptions from these calls propagate.
            for (String name : new String[] {"textureSize", "getTextureSize", "size"}) {
                Method m = findZeroArgNumeric(currentDelegate.getClass(), name);
                if (m == null) {
                    continue;
                }
                Object v = invoke0(m, currentDelegate);
                if (v instanceof Number) {
                    int n = ((Number) v).intValue();
                    if (n >= 16 && n <= 16384) {
                        sizeMethod = m;
                        cachedTextureSize = Integer.valueOf(n);
                        return n;
                    }
                }
            }
            // Fallback to the width of the delegate's first non-null GpuTexture field; this route
            // caches the size but no method, so after setDelegate it is read again.
            Object texture = findFieldValueByTypeName(currentDelegate, "com.mojang.blaze3d.textures.GpuTexture");
            if (texture != null) {
                for (String name : new String[] {"getWidth", "width"}) {
                    Method m = findZeroArgNumeric(texture.getClass(), name);
                    if (m == null) {
                        continue;
                    }
                    Object v = invoke0(m, texture);
                    if (v instanceof Number && ((Number) v).intValue() > 0) {
                        int n = ((Number) v).intValue();
                        cachedTextureSize = Integer.valueOf(n);
                        return n;
                    }
                }
            }
            throw new IllegalStateException("GuiItemAtlas texture size unavailable; methods=" + methodSummary(currentDelegate.getClass()));
        }

        private Object invokeSlot(Method m, Object currentDelegate, Object renderState) throws Exception {
            m.setAccessible(true);
            try {
                return m.invoke(currentDelegate, renderState);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw new RuntimeException(cause);
            }
        }

        private void remember(Object renderState, Object slot) {
            synchronized (slotCache) {
                slotCache.put(renderState, slot);
            }
        }
    }

    /**
     * Collects, from the delegate class and its supers, every one-parameter non-void method
     * (including private ones) whose parameter type accepts the state class, then orders them by
     * slotMethodScore.
     */
    private static List<Method> slotCandidates(Class<?> delegateType, Class<?> stateType) {
        List<Method> out = new ArrayList<>();
        for (Class<?> owner = delegateType; owner != null && owner != Object.class; owner = owner.getSuperclass()) {
            for (Method m : owner.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (p.length != 1 || m.getReturnType() == void.class) {
                    continue;
                }
                if (p[0].isAssignableFrom(stateType)) {
                    out.add(m);
                }
            }
        }
        out.sort(Comparator.comparingInt(LiveHotbarBridgePatch::slotMethodScore));
        return out;
    }

    /**
     * Lower scores are tried first, and the tests run in order: "getOrUpdate" gives 0,
     * "updateSlot" 1, "getItem" 2 because "item" is tested before "get", and "lookup" 10.
     */
    private static int slotMethodScore(Method m) {
        String name = m.getName();
        if ("getOrUpdate".equals(name)) return 0;
        if (name.toLowerCase().contains("update")) return 1;
        if (name.toLowerCase().contains("item")) return 2;
        if (name.toLowerCase().contains("get")) return 3;
        return 10;
    }

    /**
     * Checks shape, not type: all four of u0, v0, u1, v1 must exist as zero-arg methods, or all
     * four as fields, plus textureView as either one. Return and field types are not checked.
     */
    private static boolean isAtlasSlot(Object slot) {
        if (slot == null) {
            return false;
        }
        Class<?> c = slot.getClass();
        boolean uv = hasZeroArg(c, "u0") && hasZeroArg(c, "v0") && hasZeroArg(c, "u1") && hasZeroArg(c, "v1");
        boolean tex = hasZeroArg(c, "textureView") || hasField(c, "textureView");
        return (uv || (hasField(c, "u0") && hasField(c, "v0") && hasField(c, "u1") && hasField(c, "v1"))) && tex;
    }

    // Breadth-first search over instance fields; fields declared with the exact type are checked first.
    private static Object findObjectByExactClassName(Object root, String className, int maxDepth, int visitLimit) {
        if (root == null) {
            return null;
        }
        // FIFO queue for breadth-first order; the seen set uses identity, so distinct objects that
        // are equal are each visited and reference cycles cannot loop.
        ArrayDeque<Node> q = new ArrayDeque<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        q.add(new Node(root, 0));
        seen.add(root);
        int visited = 0;

        // visited grows on every dequeue, so a limit of 8000 inspects at most 8000 objects; the
        // loop ends with null when the queue drains or the cap is reached.
        while (!q.isEmpty() && visited++ < visitLimit) {
            Node node = q.removeFirst();
            Object value = node.value;
            Class<?> type = value.getClass();
            if (className.equals(type.getName())) {
                return value;
            }
            // Nodes at maxDepth are still matched but not expanded; since children are matched on
            // discovery, the deepest possible match sits at depth maxDepth, e.g. 5 for the
            // renderer walk.
            if (node.depth >= maxDepth) {
                continue;
            }

            for (Class<?> owner = type; owner != null && owner != Object.class; owner = owner.getSuperclass()) {
                Field[] fields;
                // If a class's fields cannot be listed, only that class is skipped and its
                // superclass is still walked.
                try {
                    fields = owner.getDeclaredFields();
                } catch (Throwable ignored) {
                    continue;
                }
                // Two passes over each class's fields: pass 0 takes only fields declared with the
                // exact target type and pass 1 the rest, so a directly typed field is reached
                // before any indirect path is queued.
                for (int pass = 0; pass < 2; pass++) {
                    for (Field f : fields) {
                        try {
                            if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                                continue;
                            }
                            boolean exactType = className.equals(f.getType().getName());
                            if (pass == 0 && !exactType) {
                                continue;
                            }
                            if (pass == 1 && exactType) {
                                continue;
                            }
                            String typeName = f.getType().getName();
                            // Fields under the skipped package prefixes are not followed unless
                            // declared with the target type, which keeps strings, atomics and
                            // logging or auth objects out of the walk.
                            if (!exactType && shouldSkipType(typeName)) {
                                continue;
                            }
                            f.setAccessible(true);
                            Object child = f.get(value);
                            if (child == null || seen.contains(child)) {
                                continue;
                            }
                            // A match is returned on discovery, without waiting for it to be
                            // dequeued or counted against visitLimit.
                            if (className.equals(child.getClass().getName())) {
                                return child;
                            }
                            seen.add(child);
                            q.addLast(new Node(child, node.depth + 1));
                        } catch (Throwable ignored2) {
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean shouldSkipType(String typeName) {
        return typeName.startsWith("java.lang.")
                || typeName.startsWith("java.util.concurrent.atomic.")
                || typeName.startsWith("org.slf4j.")
                || typeName.startsWith("org.apache.logging.")
                || typeName.startsWith("com.mojang.authlib.");
    }

    /**
     * An adapter argument is unwrapped to its delegate first. Returns the first non-null value
     * among non-static fields with the exact declared type; null fields are passed over, so a
     * later field may be returned.
     */
    private static Object findFieldValueByTypeName(Object root, String typeName) {
        Object delegate = root;
        if (delegate instanceof AtlasAdapter) {
            delegate = ((AtlasAdapter) delegate).delegate();
        }
        if (delegate == null) {
            return null;
        }
        for (Class<?> owner = delegate.getClass(); owner != null && owner != Object.class; owner = owner.getSuperclass()) {
            for (Field f : owner.getDeclaredFields()) {
                try {
                    if (Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    if (!typeName.equals(f.getType().getName())) {
                        continue;
                    }
                    f.setAccessible(true);
                    Object value = f.get(delegate);
                    if (value != null) {
                        return value;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * getDeclaredMethod(name) finds only a no-parameter method declared on each class. A
     * same-named method whose return type is not numeric does not stop the search of the
     * superclasses; e.g. an int return boxes to Integer and is accepted.
     */
    private static Method findZeroArgNumeric(Class<?> type, String name) {
        for (Class<?> owner = type; owner != null && owner != Object.class; owner = owner.getSuperclass()) {
            try {
                Method m = owner.getDeclaredMethod(name);
                if (m.getParameterCount() == 0 && Number.class.isAssignableFrom(box(m.getReturnType()))) {
                    return m;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * char, boolean and void come back unchanged, so they never count as Number for
     * findZeroArgNumeric.
     */
    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return c;
    }

    /**
     * Calls setAccessible before invoking so private members can be called; an unwrapped checked
     * exception keeps its own type for the caller.
     */
    private static Object invoke0(Method m, Object target) throws Exception {
        m.setAccessible(true);
        try {
            return m.invoke(target);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    private static boolean hasZeroArg(Class<?> type, String name) {
        return findZeroArgMethod(type, name) != null;
    }

    private static boolean hasField(Class<?> type, String name) {
        for (Class<?> owner = type; owner != null && owner != Object.class; owner = owner.getSuperclass()) {
            try {
                owner.getDeclaredField(name);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Lists at most 40 entries as "name(paramCount):ReturnType" joined by " | ", e.g. "size(0):int
     * | width(0):int".
     */
    private static String methodSummary(Class<?> type) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Class<?> owner = type; owner != null && owner != Object.class && n < 40; owner = owner.getSuperclass()) {
            for (Method m : owner.getDeclaredMethods()) {
                if (n++ > 0) {
                    sb.append(" | ");
                }
                sb.append(m.getName()).append('(').append(m.getParameterCount()).append("):")
                        .append(m.getReturnType().getSimpleName());
                if (n >= 40) {
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Same 40-entry cap and separator as methodSummary, but each entry is
     * "name:fully.qualified.Type".
     */
    private static String fieldSummary(Class<?> type) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Class<?> owner = type; owner != null && owner != Object.class && n < 40; owner = owner.getSuperclass()) {
            for (Field f : owner.getDeclaredFields()) {
                if (n++ > 0) {
                    sb.append(" | ");
                }
                sb.append(f.getName()).append(':').append(f.getType().getName());
                if (n >= 40) {
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Writes "name(ParamSimpleName)" entries joined by commas, or an empty string for no methods;
     * every method from slotCandidates has one parameter, so index 0 exists.
     */
    private static String candidateNames(List<Method> methods) {
        StringBuilder sb = new StringBuilder();
        for (Method m : methods) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(m.getName()).append('(').append(m.getParameterTypes()[0].getSimpleName()).append(')');
        }
        return sb.toString();
    }

    /**
     * Strips every nested InvocationTargetException layer, stopping at one whose cause is null.
     */
    private static Throwable unwrap(Throwable t) {
        while (t instanceof InvocationTargetException && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    /**
     * Gives "none" for null, otherwise the simple class name plus message, e.g.
     * "IllegalStateException: boom" or just "NullPointerException" when there is no message.
     */
    private static String describe(Throwable t) {
        if (t == null) {
            return "none";
        }
        String msg = t.getMessage();
        return t.getClass().getSimpleName() + (msg == null ? "" : ": " + msg);
    }
}
