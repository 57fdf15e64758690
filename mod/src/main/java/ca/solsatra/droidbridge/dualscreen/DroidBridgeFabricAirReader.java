/*
 * Finds the player's current breathing air through reflection, trying three sources in order and
 * returning the caller's fallback when none of them yields a value. readAir first calls a numeric
 * getter with no arguments, chosen from a fixed list of names. It then reads a value from a
 * tracker object held by the player; the field, key and getter for that read are discovered once
 * per player class and cached in static fields. Last, it watches every numeric no-argument getter
 * until one changes by a small step. Both caches reset when the player's class differs from the
 * one they were built for, and readMaxAir works independently of them.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the player's current air value through reflection.
 *
 * Tries named getters first, then a runtime DataTracker scan, then a dynamic
 * integer getter fallback. The dynamic fallback is deliberately conservative:
 * it only adopts a getter after it observes an in-range value change.
 */
final class DroidBridgeFabricAirReader {
    /**
     * Cached tracker lookup: the instance field that holds the tracker, the static key passed to
     * it, and the one-argument getter. resolveTracker sets all three together, and they are valid
     * only for trackerPlayerClass.
     */
    private static volatile Field trackerField;
    private static volatile Object airKey;
    private static volatile Method trackerGetter;
    private static volatile Class<?> trackerPlayerClass;

    /**
     * Confirmed dynamic getter, valid only for dynamicPlayerClass; it is cleared once it returns a
     * value outside the air range.
     */
    private static volatile Method dynamicAirMethod;
    private static volatile Class<?> dynamicPlayerClass;
    /**
     * Probes for the current dynamic player class; it is read and filled only from the
     * synchronized readDynamicAir.
     */
    private static final List<MethodProbe> dynamicProbes = new ArrayList<>();

    /**
     * Each flag flips to true after its first log line, so later reads skip printing that message.
     */
    private static volatile boolean loggedNamed;
    private static volatile boolean loggedTracker;
    private static volatile boolean loggedDynamic;
    private static volatile boolean loggedProbe;
    private static volatile boolean loggedMaxFallback;

    private DroidBridgeFabricAirReader() {
    }

    /**
     * A null player returns fallback without touching any cache. Each candidate must pass
     * isAirRange (-20..300) before it is accepted, so a named getter returning 400 falls through
     * to the tracker read. The dynamic result is already range-checked inside readDynamicAir.
     */
    static int readAir(Object player, int fallback, String[] likelyMethods) {
        if (player == null) {
            return fallback;
        }

        // Candidate 0: named getter for breathing air.
        Integer named = invokeInt(player, "method_5669", "getAir", "getAirSupply");
        if (named != null && isAirRange(named.intValue())) {
            if (!loggedNamed) {
                loggedNamed = true;
                System.out.println("[DroidBridgeDualScreen] Fabric air bridge resolved by Entity#getAir; currentAir="
                        + named.intValue() + "; live breathing HUD active");
            }
            return named.intValue();
        }

        // Candidate 1: runtime DataTracker value.
        Integer tracked = readTrackedAir(player);
        if (tracked != null && isAirRange(tracked.intValue())) {
            if (!loggedTracker) {
                loggedTracker = true;
                System.out.println("[DroidBridgeDualScreen] Fabric air bridge resolved from Entity DataTracker; currentAir="
                        + tracked.intValue() + "; live breathing HUD active");
            }
            return tracked.intValue();
        }

        // Candidate 2: conservative dynamic integer-method fallback.
        Integer dynamic = readDynamicAir(player);
        if (dynamic != null) {
            return dynamic.intValue();
        }

        return fallback;
    }

    /**
     * A named getter result is accepted only in 1..10000; a null player, a missing getter or a
     * result such as 0 or 20000 yields the constant 300.
     */
    static int readMaxAir(Object player, int fallback, String[] likelyMethods) {
        if (player != null) {
            Integer named = invokeInt(player, "method_5748", "getMaxAir", "getMaxAirSupply");
            if (named != null && named.intValue() > 0 && named.intValue() <= 10000) {
                return named.intValue();
            }
        }
        if (!loggedMaxFallback) {
            loggedMaxFallback = true;
            System.out.println("[DroidBridgeDualScreen] Fabric max-air getter unavailable; using player maxAir=300");
        }
        return 300;
    }

    /**
     * Inclusive bounds of -20..300, applied to every candidate source; small negative values are
     * accepted.
     */
    private static boolean isAirRange(int value) {
        return value >= -20 && value <= 300;
    }

    /**
     * Walks from the runtime class up through each superclass and tries the names in order at each
     * level. It returns the first non-static, no-argument, numeric-returning method whose result
     * is a Number, truncated by intValue. A missing method or any invocation failure is swallowed
     * and the search goes on; null means nothing matched at any level.
     */
    private static Integer invokeInt(Object player, String... names) {
        for (Class<?> type = player.getClass(); type != null; type = type.getSuperclass()) {
            for (String name : names) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0) {
                        continue;
                    }
                    Class<?> returnType = method.getReturnType();
                    // Number.class.isAssignableFrom covers Integer but not primitive int, hence
                    // the Integer.TYPE check; other primitive returns such as long are skipped.
                    if (returnType != Integer.TYPE && returnType != Integer.class && !Number.class.isAssignableFrom(returnType)) {
                        continue;
                    }
                    method.setAccessible(true);
                    Object value = method.invoke(player);
                    if (value instanceof Number) {
                        return Integer.valueOf(((Number) value).intValue());
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Re-resolves when the player class changed or any cached part is null. When no tracker is
     * ever found, the full scan therefore runs again on every call.
     */
    private static Integer readTrackedAir(Object player) {
        try {
            if (trackerPlayerClass != player.getClass() || trackerField == null || airKey == null || trackerGetter == null) {
                resolveTracker(player);
            }

            // Copied into locals so the values checked for null are the same ones used below, even
            // if a concurrent resolveTracker clears the fields meanwhile.
            Field fld = trackerField;
            Object key = airKey;
            Method getter = trackerGetter;
            if (fld == null || key == null || getter == null) {
                return null;
            }

            Object tracker = fld.get(player);
            if (tracker == null) {
                return null;
            }
            Object value = getter.invoke(tracker, key);
            if (value instanceof Number) {
                return Integer.valueOf(((Number) value).intValue());
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Brute-force search over each non-static field of the player and its superclasses. It takes
     * the object a field holds and tries every one-argument, non-void method on that object's
     * class hierarchy as a getter, pairing each with static keys through findAirTrackedKey. The
     * highest score wins and ties keep the first found. All three fields are cleared up front, so
     * a failed search leaves them null while trackerPlayerClass still records the class.
     */
    private static synchronized void resolveTracker(Object player) {
        trackerPlayerClass = player.getClass();
        trackerField = null;
        airKey = null;
        trackerGetter = null;

        Candidate best = null;
        try {
            for (Class<?> entity = player.getClass(); entity != null; entity = entity.getSuperclass()) {
                Field[] fields;
                try {
                    fields = entity.getDeclaredFields();
                } catch (Throwable ignored) {
                    continue;
                }
                for (Field fld : fields) {
                    if (Modifier.isStatic(fld.getModifiers())) {
                        continue;
                    }
                    Object tracker;
                    try {
                        fld.setAccessible(true);
                        tracker = fld.get(player);
                    } catch (Throwable ignored) {
                        continue;
                    }
                    if (tracker == null) {
                        continue;
                    }

                    for (Class<?> trackerType = tracker.getClass(); trackerType != null; trackerType = trackerType.getSuperclass()) {
                        Method[] methods;
                        try {
                            methods = trackerType.getDeclaredMethods();
                        } catch (Throwable ignored) {
                            continue;
                        }
                        for (Method getter : methods) {
                            if (getter.getParameterTypes().length != 1) {
                                continue;
                            }
                            Class<?> keyType = getter.getParameterTypes()[0];
                            if (getter.getReturnType() == Void.TYPE) {
                                continue;
                            }
                            try {
                                getter.setAccessible(true);
                            } catch (Throwable ignored) {
                                continue;
                            }

                            Candidate c = findAirTrackedKey(player.getClass(), tracker, fld, getter, keyType);
                            if (c != null) {
                                if (best == null || score(c.initialValue) > score(best.initialValue)) {
                                    best = c;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        if (best != null) {
            trackerField = best.trackerField;
            airKey = best.key;
            trackerGetter = best.getter;
        }
    }

    /**
     * Ranks a value by how much it looks like full air. Exactly 300 scores 10000; 200..299 scores
     * 5000 plus the value, so 250 gives 5250; 50..199 scores 1000 plus the value. Anything else
     * scores -1, which findAirTrackedKey rejects.
     */
    private static int score(int value) {
        if (value == 300) return 10000;
        if (value >= 200 && value <= 300) return 5000 + value;
        if (value >= 50 && value < 200) return 1000 + value;
        return -1;
    }

    /**
     * Uses as a key every non-null static field on the entity hierarchy whose value fits the
     * getter's parameter type, calls getter(tracker, key), and keeps the result with the highest
     * score. Values such as 10 or -5 pass isAirRange but score -1, so only readings from 50 to 300
     * can become candidates.
     */
    private static Candidate findAirTrackedKey(Class<?> entityClass, Object tracker, Field trackerField, Method getter, Class<?> keyType) {
        Candidate best = null;
        for (Class<?> cls = entityClass; cls != null; cls = cls.getSuperclass()) {
            Field[] fields;
            try {
                fields = cls.getDeclaredFields();
            } catch (Throwable ignored) {
                continue;
            }
            for (Field fld : fields) {
                if (!Modifier.isStatic(fld.getModifiers())) {
                    continue;
                }
                Object key;
                try {
                    fld.setAccessible(true);
                    key = fld.get(null);
                } catch (Throwable ignored) {
                    continue;
                }
                // A primitive keyType never matches here, because a boxed key's class is not
                // assignable to a primitive class.
                if (key == null || !keyType.isAssignableFrom(key.getClass())) {
                    continue;
                }
                try {
                    Object value = getter.invoke(tracker, key);
                    if (!(value instanceof Number)) {
                        continue;
                    }
                    int air = ((Number) value).intValue();
                    if (!isAirRange(air)) {
                        continue;
                    }
                    int score = score(air);
                    if (score < 0) {
                        continue;
                    }
                    Candidate candidate = new Candidate(trackerField, key, getter, air);
                    if (best == null || score(candidate.initialValue) > score(best.initialValue)) {
                        best = candidate;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return best;
    }

    /**
     * Synchronized because it changes the shared probe list and probe counters. A confirmed getter
     * is reused while it stays in range; when it leaves the range it is dropped and probing
     * resumes on the same call. Each call reads every probe once, so motion is detected across
     * calls, not within one.
     */
    private static synchronized Integer readDynamicAir(Object player) {
        try {
            if (dynamicPlayerClass != player.getClass()) {
                dynamicPlayerClass = player.getClass();
                dynamicAirMethod = null;
                dynamicProbes.clear();
            }

            Method confirmed = dynamicAirMethod;
            if (confirmed != null) {
                Object value = confirmed.invoke(player);
                if (value instanceof Number) {
                    int air = ((Number) value).intValue();
                    if (isAirRange(air)) {
                        return Integer.valueOf(air);
                    }
                }
                dynamicAirMethod = null;
            }

            // The list is empty after a class change or when the last scan found nothing, so a
            // player with no qualifying getter is rescanned on each call.
            if (dynamicProbes.isEmpty()) {
                initializeDynamicProbes(player);
            }

            MethodProbe best = null;
            int bestAir = -1;
            for (MethodProbe probe : dynamicProbes) {
                Object value;
                try {
                    value = probe.method.invoke(player);
                } catch (Throwable ignored) {
                    continue;
                }
                if (!(value instanceof Number)) {
                    continue;
                }
                int air = ((Number) value).intValue();
                if (!isAirRange(air)) {
                    continue;
                }

                // Example: a probe that started at 300 and now reads 296 has a delta of -4 with
                // maxObserved 300, so motionScore becomes 1 and the probe is adopted on this call.
                // A jump of 100 earns nothing.
                int previous = probe.lastValue;
                int delta = air - previous;
                // Only a small, non-zero change counts as motion.
                if (delta != 0 && Math.abs(delta) <= 20) {
                    // Only probes whose observed maximum looks like full air earn motion score;
                    // a getter whose value never changes never gets adopted.
                    if (probe.maxObserved >= 100 && probe.maxObserved <= 300) {
                        probe.motionScore++;
                    }
                }
                // Updated after the motion test: a probe that starts at 90 and reads 100 has
                // maxObserved 90 at the test, so it earns no score for that step, and only then
                // does maxObserved become 100.
                if (air > probe.maxObserved && air <= 300) {
                    probe.maxObserved = air;
                }
                probe.lastValue = air;

                // Strict greater-than keeps the earliest probe on ties; bestAir is that probe's
                // reading from this same pass.
                if (probe.motionScore > 0 && (best == null || probe.motionScore > best.motionScore)) {
                    best = probe;
                    bestAir = air;
                }
            }

            if (best != null) {
                dynamicAirMethod = best.method;
                if (!loggedDynamic) {
                    loggedDynamic = true;
                    System.out.println("[DroidBridgeDualScreen] Fabric air bridge dynamically resolved "
                            + best.method.getDeclaringClass().getName()
                            + "." + best.method.getName()
                            + " currentAir=" + bestAir
                            + "; live breathing HUD active");
                }
                return Integer.valueOf(bestAir);
            }

            if (!loggedProbe) {
                loggedProbe = true;
                System.out.println("[DroidBridgeDualScreen] Fabric air bridge probing "
                        + dynamicProbes.size() + " runtime integer getter candidate(s); waiting for first air change");
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Snapshots every non-static, no-argument numeric getter on the class hierarchy whose current
     * value is 50..300. A getter that is overridden is found at each level that declares it, and
     * invoking either Method dispatches to the override, so it becomes several probes.
     */
    private static void initializeDynamicProbes(Object player) {
        for (Class<?> type = player.getClass(); type != null; type = type.getSuperclass()) {
            Method[] methods;
            try {
                methods = type.getDeclaredMethods();
            } catch (Throwable ignored) {
                continue;
            }
            for (Method method : methods) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0) {
                    continue;
                }
                Class<?> returnType = method.getReturnType();
                if (returnType != Integer.TYPE && returnType != Integer.class && !Number.class.isAssignableFrom(returnType)) {
                    continue;
                }
                Object value;
                try {
                    method.setAccessible(true);
                    value = method.invoke(player);
                } catch (Throwable ignored) {
                    continue;
                }
                if (!(value instanceof Number)) {
                    continue;
                }
                int initial = ((Number) value).intValue();
                // Only watch getters whose starting value is in the 50..300 range.
                if (initial >= 50 && initial <= 300) {
                    dynamicProbes.add(new MethodProbe(method, initial));
                }
            }
        }
    }

    /**
     * Result of findAirTrackedKey; initialValue is the reading at discovery time and is used only
     * for scoring.
     */
    private static final class Candidate {
        final Field trackerField;
        final Object key;
        final Method getter;
        final int initialValue;

        Candidate(Field trackerField, Object key, Method getter, int initialValue) {
            this.trackerField = trackerField;
            this.key = key;
            this.getter = getter;
            this.initialValue = initialValue;
        }
    }

    /**
     * Per-getter state changed only under readDynamicAir's lock: lastValue is the previous
     * reading, maxObserved the highest reading up to 300, and motionScore the count of qualifying
     * small changes.
     */
    private static final class MethodProbe {
        final Method method;
        int lastValue;
        int maxObserved;
        int motionScore;

        MethodProbe(Method method, int initialValue) {
            this.method = method;
            this.lastValue = initialValue;
            this.maxObserved = initialValue;
        }
    }
}
