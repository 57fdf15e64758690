/*
 * Reads a player's experience progress and level by reflection from an object of unknown type,
 * caching the fields it finds in static volatile fields. Each public method first calls
 * ensureClass, which clears the cached fields and log flags whenever the runtime class of the
 * player changes. experienceProgress tries a cached or resolved floating field, then getter names,
 * then the fallback, and always clamps to [0, 1]. experienceLevel tries the cached level field,
 * getters, named integral fields, then a smallest-value heuristic over candidate integral fields;
 * a value it reads is never returned negative, while the fallback is returned unchanged.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class DroidBridgeForge1201XpCompat {
    /**
     * Runtime class that the cached fields below belong to, compared by identity in ensureClass.
     */
    private static volatile Class<?> cachedPlayerClass;
    private static volatile Field progressField;
    private static volatile Field levelField;
    /**
     * Recorded next to levelField and only passed to logLevel for its log line; no value is read
     * from it here.
     */
    private static volatile Field totalField;
    /**
     * Keep each field log line from printing on every call; ensureClass resets them for a new
     * class.
     */
    private static volatile boolean loggedProgress;
    private static volatile boolean loggedLevel;

    private DroidBridgeForge1201XpCompat() {
    }

    /** Reads the player's XP bar progress via a cached field or getter, clamped to [0, 1]. */
    public static float experienceProgress(Object player, float fallback) {
        // Without a player the fallback is still clamped, e.g. a fallback of 1.5 returns 1.0.
        if (player == null) {
            return clampProgress(fallback);
        }
        ensureClass(player);

        Field field = progressField;
        // A null result is not cached, so resolution runs again on every call until a field is
        // found.
        if (field == null) {
            field = resolveProgressField(player);
            if (field != null) {
                progressField = field;
            }
        }

        // readFloat gives null for a null field, a non-number value or an access failure, and only
        // then are the getter names tried in the listed order.
        Float value = readFloat(field, player);
        if (value == null) {
            Float methodValue = invokeFloat(
                    player,
                    "getExperienceProgress",
                    "getXpProgress",
                    "experienceProgress"
            );
            if (methodValue != null) {
                value = methodValue;
            }
        }

        if (field != null && !loggedProgress) {
            loggedProgress = true;
            System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 exact XP progress field="
                    + field.getDeclaringClass().getSimpleName() + '.'
                    + field.getName() + " type=" + field.getType().getSimpleName());
        }
        // Example: a field holding 0.42 returns 0.42; a getter returning NaN returns 0.
        return clampProgress(value == null ? fallback : value.floatValue());
    }

    /** Reads the player's XP level via a cached field, a getter, or a heuristic over integral XP fields. */
    public static int experienceLevel(Object player, int fallback) {
        if (player == null) {
            return fallback;
        }
        ensureClass(player);

        // The cached field is used only while it still reads a number; otherwise the lookup steps
        // below run again.
        Field knownLevel = levelField;
        if (knownLevel != null) {
            Integer value = readInt(knownLevel, player);
            if (value != null) {
                return Math.max(0, value);
            }
        }

        Integer methodValue = invokeInt(
                player,
                "getExperienceLevel",
                "getXpLevel",
                "experienceLevel"
        );
        if (methodValue != null) {
            return Math.max(0, methodValue);
        }

        // The field must also be integral; the first name that matches is cached directly,
        // skipping the heuristic.
        Field namedLevel = findNamedIntegral(player.getClass(), "experienceLevel");
        if (namedLevel == null) {
            namedLevel = findNamedIntegral(player.getClass(), "f_36078_"); // Player.experienceLevel (SRG)
        }
        if (namedLevel != null) {
            levelField = namedLevel;
            Integer value = readInt(namedLevel, player);
            // totalField is whatever an earlier call cached, and null after a class change.
            logLevel(namedLevel, totalField);
            return value == null ? fallback : Math.max(0, value);
        }

        List<Field> fields = findSrgXpIntegralFields(player.getClass());
        if (fields.isEmpty()) {
            return fallback;
        }
        // With one candidate there is nothing to compare, so it is cached as the level whatever
        // its value.
        if (fields.size() == 1) {
            Field field = fields.get(0);
            levelField = field;
            Integer value = readInt(field, player);
            logLevel(field, null);
            return value == null ? fallback : Math.max(0, value);
        }

        // The smallest non-negative value is taken as the level and the largest other as the total;
        // ties leave the choice uncached.
        Field level = null;
        Field total = null;
        int bestLevel = Integer.MAX_VALUE;
        int bestTotal = Integer.MIN_VALUE;
        // Counts candidates with a readable non-negative value; with fewer than two the result is
        // returned but not cached.
        int populated = 0;

        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            Integer value = readInt(field, player);
            if (value == null || value < 0) {
                continue;
            }
            populated++;
            // Strict less-than keeps the earlier field on equal values; the second pass detects
            // the tie.
            if (value < bestLevel) {
                bestLevel = value;
                level = field;
            }
        }

        // Every candidate was unreadable or negative.
        if (level == null) {
            return fallback;
        }

        boolean ambiguousTie = false;
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            if (field == level) {
                continue;
            }
            Integer value = readInt(field, player);
            if (value == null || value < 0) {
                continue;
            }
            // value is an Integer and bestLevel an int, so == unboxes and compares the numbers.
            if (value == bestLevel) {
                ambiguousTie = true;
            }
            if (value > bestTotal) {
                bestTotal = value;
                total = field;
            }
        }

        // Example: candidates reading 30, 1250, 7 give level 7 (third field) and total 1250, both
        // cached; 30, 1250, 30 tie on 30, which is returned uncached.
        if (!ambiguousTie && populated >= 2) {
            levelField = level;
            totalField = total;
            logLevel(level, total);
        }
        return Math.max(0, bestLevel);
    }

    /**
     * The unsynchronized check skips the lock when the class matches; the recheck under the lock
     * stops two threads from both resetting.
     */
    private static void ensureClass(Object player) {
        Class<?> type = player.getClass();
        if (cachedPlayerClass == type) {
            return;
        }
        synchronized (DroidBridgeForge1201XpCompat.class) {
            if (cachedPlayerClass == type) {
                return;
            }
            // A new class drops every cached field and log flag, so the next calls resolve and log
            // again.
            cachedPlayerClass = type;
            progressField = null;
            levelField = null;
            totalField = null;
            loggedProgress = false;
            loggedLevel = false;
        }
    }

    /**
     * Tries a floating field named experienceProgress, then the three listed names if floating,
     * then a hierarchy scan; null when nothing matches.
     */
    private static Field resolveProgressField(Object player) {
        Class<?> owner = player.getClass();

        Field named = findNamedFloating(owner, "experienceProgress");
        if (named != null) {
            return named;
        }

        // Checked in array order; a name whose field is integral is skipped here.
        for (String srgName : new String[] {"f_36078_", "f_36079_", "f_36080_"}) {
            Field srgProgress = findField(owner, srgName);
            if (srgProgress != null && isFloating(srgProgress.getType())) {
                return accessible(srgProgress);
            }
        }

        // Fallback: any non-static floating field whose name mentions experience or xp.
        for (Class<?> cursor = owner; cursor != null; cursor = cursor.getSuperclass()) {
            for (Field field : cursor.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !isFloating(field.getType())) {
                    continue;
                }
                // Case-insensitive substring match over declared fields from the runtime class
                // upward, so the first match in the most derived class wins.
                String name = field.getName().toLowerCase();
                if (name.contains("experience") || name.contains("xp")) {
                    return accessible(field);
                }
            }
        }
        return null;
    }

    /**
     * Collects, in fixed order, up to three integral fields under the listed names; only when none
     * exist does it use fields named experienceLevel and totalExperience, level first. An empty
     * list means no candidate.
     */
    private static List<Field> findSrgXpIntegralFields(Class<?> owner) {
        ArrayList<Field> result = new ArrayList<Field>(3);
        Field experienceLevel = findField(owner, "f_36078_");
        if (experienceLevel != null && isIntegral(experienceLevel.getType())) {
            result.add(accessible(experienceLevel));
        }

        Field totalExperience = findField(owner, "f_36079_");
        if (totalExperience != null && isIntegral(totalExperience.getType())) {
            result.add(accessible(totalExperience));
        }

        Field experienceProgress = findField(owner, "f_36080_");
        if (experienceProgress != null && isIntegral(experienceProgress.getType())) {
            result.add(accessible(experienceProgress));
        }

        if (!result.isEmpty()) {
            return result;
        }

        Field namedTotal = findNamedIntegral(owner, "totalExperience");
        Field namedLevel = findNamedIntegral(owner, "experienceLevel");
        if (namedLevel != null) {
            result.add(namedLevel);
        }
        if (namedTotal != null && namedTotal != namedLevel) {
            result.add(namedTotal);
        }
        return result;
    }

    private static Field findNamedFloating(Class<?> owner, String name) {
        Field field = findField(owner, name);
        return field != null && isFloating(field.getType()) ? accessible(field) : null;
    }

    private static Field findNamedIntegral(Class<?> owner, String name) {
        Field field = findField(owner, name);
        return field != null && isIntegral(field.getType()) ? accessible(field) : null;
    }

    /**
     * Returns the first declared field with the name, private ones included, from the runtime
     * class upward; a lookup error moves on to the superclass.
     */
    private static Field findField(Class<?> owner, String name) {
        for (Class<?> cursor = owner; cursor != null; cursor = cursor.getSuperclass()) {
            try {
                return cursor.getDeclaredField(name);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * A failure to open access is ignored; a read that then fails becomes null in readFloat or
     * readInt.
     */
    private static Field accessible(Field field) {
        try {
            field.setAccessible(true);
        } catch (Throwable ignored) {
        }
        return field;
    }

    private static boolean isFloating(Class<?> type) {
        return type == float.class || type == double.class
                || type == Float.class || type == Double.class;
    }

    private static boolean isIntegral(Class<?> type) {
        return type == int.class || type == short.class || type == byte.class || type == long.class
                || type == Integer.class || type == Short.class || type == Byte.class || type == Long.class;
    }

    private static Float readFloat(Field field, Object player) {
        if (field == null) {
            return null;
        }
        try {
            Object value = field.get(player);
            return value instanceof Number ? Float.valueOf(((Number) value).floatValue()) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * intValue narrows long values, e.g. a long of 4294967297 reads as 1.
     */
    private static Integer readInt(Field field, Object player) {
        if (field == null) {
            return null;
        }
        try {
            Object value = field.get(player);
            return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Float invokeFloat(Object player, String... names) {
        for (String name : names) {
            Object value = invoke0(player, name);
            if (value instanceof Number) {
                return Float.valueOf(((Number) value).floatValue());
            }
        }
        return null;
    }

    private static Integer invokeInt(Object player, String... names) {
        for (String name : names) {
            Object value = invoke0(player, name);
            if (value instanceof Number) {
                return Integer.valueOf(((Number) value).intValue());
            }
        }
        return null;
    }

    /**
     * Tries a no-argument method on each class from the runtime class upward; an absent method,
     * access failure or exception thrown inside moves on, while the first successful call ends the
     * search even if it returns null.
     */
    private static Object invoke0(Object player, String name) {
        for (Class<?> cursor = player.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
            try {
                Method method = cursor.getDeclaredMethod(name);
                method.setAccessible(true);
                return method.invoke(player);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static float clampProgress(float value) {
        // NaN and both infinities map to 0, not to the nearest bound.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0.0F;
        }
        if (value < 0.0F) {
            return 0.0F;
        }
        if (value > 1.0F) {
            return 1.0F;
        }
        return value;
    }

    private static void logLevel(Field level, Field total) {
        // Prints only once per cached class, and only when a level field exists.
        if (loggedLevel || level == null) {
            return;
        }
        loggedLevel = true;

        StringBuilder builder = new StringBuilder(128);
        builder.append("[DroidBridgeDualScreen] Forge 1.20.1 exact XP level field=")
                .append(level.getDeclaringClass().getSimpleName())
                .append('.')
                .append(level.getName());
        if (total != null) {
            builder.append(" totalField=")
                    .append(total.getDeclaringClass().getSimpleName())
                    .append('.')
                    .append(total.getName());
        }
        System.out.println(builder.toString());
    }
}
