/*
 * Temporarily replaces the render system's projection with a fixed orthographic one, reaching
 * every game and math class by reflection through the screen's class loader, then undoes the
 * change. begin backs up the current projection, builds a Matrix4f over a 128 by 128 area with
 * depth 1000 to 21000, and installs it with the ORTHOGRAPHIC projection constant. It then tries,
 * without failing on error, to push the model-view stack, reset it and shift it to z -11000. A
 * per-thread State records which steps took effect so that restore undoes only those, and each
 * begin on a thread is meant to be paired with end on the same thread.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public final class LegacyGuiProjectionBridge {

    /**
     * Holds the active State for the calling thread; non-null means a projection is installed and
     * end still has to run.
     */
    private static final ThreadLocal<State> STATE = new ThreadLocal<State>();
    /**
     * These flags make the success and failure messages print only once each, however often begin
     * runs.
     */
    private static volatile boolean loggedSuccess;
    private static volatile boolean loggedFailure;

    private LegacyGuiProjectionBridge() {
    }

    private static final class State {
        Class<?> renderSystem;
        Object modelViewStack;
        boolean projectionBackedUp;
        boolean modelViewPushed;
    }

    public static void begin(Object screen) {
        // A second begin while State is present returns without changing anything or throwing.
        if (screen == null || STATE.get() != null) return;
        State s = new State();
        try {
            ClassLoader cl = screen.getClass().getClassLoader();
            Class<?> rs = Class.forName("com.mojang.blaze3d.systems.RenderSystem", true, cl);
            s.renderSystem = rs;

            // The backup comes first and its flag is set at once, so restore can put the
            // projection back even if a later step throws.
            Method backup = findStatic(rs, "backupProjectionMatrix", 0);
            if (backup == null) throw new NoSuchMethodException("RenderSystem.backupProjectionMatrix()");
            backup.invoke(null);
            s.projectionBackedUp = true;

            Method getType = findStatic(rs, "getProjectionType", 0);
            if (getType == null) throw new NoSuchMethodException("RenderSystem.getProjectionType()");
            Object projectionType = getType.invoke(null);
            if (projectionType == null) throw new IllegalStateException("RenderSystem.getProjectionType() returned null");

            Class<?> projectionTypeClass = projectionType.getClass();
            // Accepts either constant name, whether the type is an enum or a class with static
            // fields.
            Object ortho = enumOrStatic(projectionTypeClass, "ORTHOGRAPHIC", "ORTHOGRAPHIC_Z");
            if (ortho == null) {
                throw new IllegalStateException("No ORTHOGRAPHIC value in " + projectionTypeClass.getName());
            }

            Class<?> matrixClass = Class.forName("org.joml.Matrix4f", true, cl);
            Object matrix = matrixClass.getDeclaredConstructor().newInstance();
            Method setOrtho = findInstance(matrixClass, "setOrtho", 6);
            if (setOrtho == null) throw new NoSuchMethodException("Matrix4f.setOrtho(6)");
            // JOML's argument order is left, right, bottom, top, near, far, so bottom 128 and top
            // 0 make y grow downward across the 128 units.
            setOrtho.invoke(matrix,
                    0.0f, 128.0f, 128.0f, 0.0f,
                    1000.0f, 21000.0f);

            // Matched by parameter assignability rather than exact types; the first fit wins, with
            // the runtime class's own methods checked before its superclasses'.
            Method set = null;
            for (Method m : allMethods(rs)) {
                if (!Modifier.isStatic(m.getModifiers())) continue;
                if (!m.getName().equals("setProjectionMatrix")) continue;
                if (m.getParameterCount() != 2) continue;
                Class<?>[] ps = m.getParameterTypes();
                if (!ps[0].isAssignableFrom(matrixClass)) continue;
                if (!ps[1].isAssignableFrom(projectionTypeClass)) continue;
                set = m;
                break;
            }
            if (set == null) {
                throw new NoSuchMethodException("RenderSystem.setProjectionMatrix(Matrix4f,"
                        + projectionTypeClass.getName() + ") methods=" + projectionMethods(rs));
            }
            set.setAccessible(true);
            set.invoke(null, matrix, ortho);

            // Best-effort model-view translation; failures here never block projection setup.
            try {
                Method getStack = findStatic(rs, "getModelViewStack", 0);
                if (getStack != null) {
                    Object stack = getStack.invoke(null);
                    if (stack != null) {
                        Method push = firstInstance(stack.getClass(), new String[] {"pushPose", "push", "method_22903", "m_85836_"}, 0);
                        Method loadIdentity = firstInstance(stack.getClass(), new String[] {"setIdentity", "loadIdentity", "method_34426", "m_166856_"}, 0);
                        Method translate = firstInstance(stack.getClass(), new String[] {"translate", "method_22904", "m_85837_"}, 3);
                        Method apply = findStatic(rs, "applyModelViewMatrix", 0);
                        if (push != null && loadIdentity != null && translate != null && apply != null) {
                            push.invoke(stack);
                            // The flag and stack are recorded right after the push, so a later
                            // failure in this block still leaves end able to pop it.
                            s.modelViewPushed = true;
                            s.modelViewStack = stack;
                            loadIdentity.invoke(stack);
                            Class<?>[] tp = translate.getParameterTypes();
                            // Each argument is boxed to match the declared parameter type, float
                            // or double, because Method.invoke will not narrow a Double to a
                            // float.
                            Object z = (tp[2] == float.class || tp[2] == Float.class)
                                    ? (Object) Float.valueOf(-11000.0f) : (Object) Double.valueOf(-11000.0d);
                            Object x = (tp[0] == float.class || tp[0] == Float.class) ? (Object) Float.valueOf(0.0f) : (Object) Double.valueOf(0.0d);
                            Object y = (tp[1] == float.class || tp[1] == Float.class) ? (Object) Float.valueOf(0.0f) : (Object) Double.valueOf(0.0d);
                            translate.invoke(stack, x, y, z);
                            apply.invoke(null);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            // State is stored only after the projection is installed, so a failed begin leaves
            // nothing for end to restore.
            STATE.set(s);
            if (!loggedSuccess) {
                loggedSuccess = true;
                System.out.println("[DroidBridgeDualScreen] 1.21.6 runtime GUI projection installed; typeClass="
                        + projectionTypeClass.getName() + " ortho=" + ortho + " set=" + methodSig(set));
            }
        } catch (Throwable t) {
            // Undoes whatever partial work took effect, then rethrows so the caller can abort the
            // capture.
            restore(s);
            if (!loggedFailure) {
                loggedFailure = true;
                System.out.println("[DroidBridgeDualScreen] 1.21.6 runtime GUI projection unavailable; capture aborted safely: "
                        + root(t));
            }
            throw new RuntimeException("Unable to install 1.21.6 runtime GUI projection", t);
        }
    }

    public static void end() {
        // The entry is removed before restoring, so the thread is cleared even if restore fails;
        // with no State, restore does nothing.
        State s = STATE.get();
        STATE.remove();
        restore(s);
    }

    /**
     * Pops the model-view before restoring the projection, and each half has its own try so a
     * failed pop cannot skip the projection restore.
     */
    private static void restore(State s) {
        if (s == null || s.renderSystem == null) return;
        try {
            if (s.modelViewPushed && s.modelViewStack != null) {
                Method pop = firstInstance(s.modelViewStack.getClass(), new String[] {"popPose", "pop", "method_22909", "m_85849_"}, 0);
                if (pop != null) pop.invoke(s.modelViewStack);
                Method apply = findStatic(s.renderSystem, "applyModelViewMatrix", 0);
                if (apply != null) apply.invoke(null);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (s.projectionBackedUp) {
                Method restore = findStatic(s.renderSystem, "restoreProjectionMatrix", 0);
                if (restore != null) restore.invoke(null);
            }
        } catch (Throwable ignored) {
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object enumOrStatic(Class<?> type, String... names) {
        try {
            if (type.isEnum()) {
                Object[] constants = type.getEnumConstants();
                if (constants != null) {
                    for (Object c : constants) {
                        String n = ((Enum) c).name();
                        for (String want : names) if (want.equals(n)) return c;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        for (String name : names) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(null);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns the first static method with this name and parameter count in allMethods order,
     * already made accessible; otherwise null.
     */
    private static Method findStatic(Class<?> type, String name, int params) {
        for (Method m : allMethods(type)) {
            if (Modifier.isStatic(m.getModifiers()) && m.getName().equals(name) && m.getParameterCount() == params) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    private static Method findInstance(Class<?> type, String name, int params) {
        for (Method m : allMethods(type)) {
            if (!Modifier.isStatic(m.getModifiers()) && m.getName().equals(name) && m.getParameterCount() == params) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    /**
     * Tries the alternative names in priority order and returns the first zero-or-more-parameter
     * match found.
     */
    private static Method firstInstance(Class<?> type, String[] names, int params) {
        for (String name : names) {
            Method m = findInstance(type, name, params);
            if (m != null) return m;
        }
        return null;
    }

    /**
     * Collects declared methods from the class up through its superclasses, own class first; a
     * class whose methods cannot be listed is skipped.
     */
    private static Method[] allMethods(Class<?> type) {
        ArrayList<Method> out = new ArrayList<Method>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                for (Method m : c.getDeclaredMethods()) out.add(m);
            } catch (Throwable ignored) {
            }
        }
        return out.toArray(new Method[0]);
    }

    /**
     * Builds diagnostic text for the missing-method error, listing every method whose lowercased
     * name contains "projection", joined by " | ".
     */
    private static String projectionMethods(Class<?> c) {
        StringBuilder sb = new StringBuilder();
        for (Method m : allMethods(c)) {
            String n = m.getName().toLowerCase();
            if (n.contains("projection")) {
                if (sb.length() > 0) sb.append(" | ");
                sb.append(methodSig(m));
            }
        }
        return sb.toString();
    }

    /**
     * Formats a method as its name followed by fully qualified parameter type names, for example
     * setOrtho(float,float,float,float,float,float).
     */
    private static String methodSig(Method m) {
        StringBuilder sb = new StringBuilder(m.getName()).append('(');
        Class<?>[] ps = m.getParameterTypes();
        for (int i = 0; i < ps.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(ps[i].getName());
        }
        return sb.append(')').toString();
    }

    /**
     * Follows the cause chain to its deepest exception so the log names the underlying failure
     * rather than the reflection wrapper.
     */
    private static Throwable root(Throwable t) {
        Throwable r = t;
        while (r.getCause() != null && r.getCause() != r) r = r.getCause();
        return r;
    }
}
