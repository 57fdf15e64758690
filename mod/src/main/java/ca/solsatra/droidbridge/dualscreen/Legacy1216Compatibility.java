/*
 * Decides whether a legacy UI-atlas path is on, and for that path builds item cache keys and paces
 * icon capture probes. The active() check gates every public method: it returns false when the
 * named GuiRenderer class can be loaded, and otherwise reads a system property. augmentStackKey
 * reads a stack reflectively, through its display name, component or tag getters and nested
 * collection fields, and turns these into deterministic text. It then maps Ominous Banners to one
 * fixed key or appends a SHA-256 prefix to the key. shouldProbe keeps per-key timing in a
 * concurrent map, and it marks each head refresh in a one-shot set that allowCachedRecapture
 * consumes.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Legacy UI-atlas compatibility, enabled only by a system property and never when a named GuiRenderer exists.
 */
public final class Legacy1216Compatibility {
    /**
     * System property that enables the legacy path; it is parsed with Boolean.parseBoolean, so
     * only "true" in any case enables it, and absence means off.
     */
    private static final String PROP = "droidbridge.dualscreen.legacy1216RealAtlas";
    /**
     * One-shot flags so that each diagnostic line is printed once per run rather than on every
     * frame.
     */
    private static volatile boolean loggedFingerprint;
    private static volatile boolean loggedOminousKey;
    private static volatile boolean loggedAnvil;
    private static volatile boolean loggedPacing;
    private static volatile boolean loggedModernBypass;
    /**
     * Tri-state cache of the renderer class lookup: -1 means not yet checked, 0 means absent, 1
     * means present.
     */
    private static volatile int modernNamedRenderer = -1;

    /**
     * Per-key timing in the caller's millisecond clock; nextAttemptMs paces probes without icon
     * data, and nextRefreshMs and refreshIndex step head recaptures through
     * DYNAMIC_REFRESH_DELAYS.
     */
    private static final class ProbeState {
        volatile long firstSeenMs;
        volatile long nextAttemptMs;
        volatile long nextRefreshMs;
        volatile int refreshIndex;

        /**
         * Example: with now=1000, the first probe is allowed at 1120 and the first head refresh at
         * 1180.
         */
        ProbeState(long now) {
            firstSeenMs = now;
            nextAttemptMs = now + 120L;
            nextRefreshMs = now + 180L;
        }
    }

    private static final ConcurrentHashMap<String, ProbeState> PROBES = new ConcurrentHashMap<>();
    /**
     * Holds trimmed, lowercased keys that shouldProbe grants a recapture; allowCachedRecapture
     * removes each one, so a grant is used at most once.
     */
    private static final Set<String> ALLOW_CACHED_ONCE = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Gaps between head or skull recaptures; with five entries a key gets at most five refreshes.
     */
    private static final long[] DYNAMIC_REFRESH_DELAYS = {180L, 350L, 700L, 1200L, 2200L};

    private Legacy1216Compatibility() {
    }

    public static boolean active() {
        // A named GuiRenderer means the modern atlas path is used; the legacy
        // feeder stays off there.
        if (hasModernNamedGuiRenderer()) {
            if (!loggedModernBypass) {
                loggedModernBypass = true;
                System.out.println("[DroidBridgeDualScreen] legacy UI-atlas feeder disabled: named GuiRenderer present; using proven modern atlas path only");
            }
            return false;
        }
        return Boolean.parseBoolean(System.getProperty(PROP, "false"));
    }

    /**
     * Loads without initializing (false flag), so only the class's presence is checked; any
     * Throwable counts as absent and is cached as 0.
     */
    private static boolean hasModernNamedGuiRenderer() {
        int cached = modernNamedRenderer;
        if (cached >= 0) return cached == 1;
        try {
            Class.forName("net.minecraft.client.gui.render.GuiRenderer", false, Legacy1216Compatibility.class.getClassLoader());
            modernNamedRenderer = 1;
            return true;
        } catch (Throwable ignored) {
            modernNamedRenderer = 0;
            return false;
        }
    }

    /**
     * Strips the namespace before matching: "minecraft:chipped_anvil" gives path "chipped_anvil"
     * and returns true, while "minecraft:anvil_cart" returns false.
     */
    public static boolean requiresNativeExtra(String stackKey) {
        if (!active() || stackKey == null) return false;
        String raw = stackKey.trim().toLowerCase(Locale.ROOT);
        int colon = raw.indexOf(':');
        String path = colon >= 0 ? raw.substring(colon + 1) : raw;
        boolean anvil = "anvil".equals(path) || path.endsWith("_anvil");
        if (anvil && !loggedAnvil) {
            loggedAnvil = true;
            System.out.println("[DroidBridgeDualScreen] legacy anvils routed through Minecraft REAL UI item atlas; modern path untouched");
        }
        return anvil;
    }

    /**
     * Returns the key unchanged unless the path is active, both arguments are non-null and the
     * key's base ends in a banner, head or skull suffix; the result always passes through
     * DroidBridgeRenderCompat.normalizeAugmentedKey with the original key.
     */
    public static String augmentStackKey(Object stack, String key) {
        String result = key;
        if (active() && stack != null && key != null) {
            String lower = key.toLowerCase(Locale.ROOT);
            // The base is the part before any "#db-" suffix; marker > 0 keeps a key that starts
            // with "#db-" whole.
            int marker = lower.indexOf("#db-");
            if (marker > 0) lower = lower.substring(0, marker);
            boolean headLike = lower.endsWith("_banner") || lower.endsWith("_head")
                    || lower.endsWith("_skull") || lower.endsWith(":ominous_banner");
            if (headLike) {
                // Any Throwable from reflection or hashing leaves result at its value so far,
                // usually the unchanged key.
                try {
                    final String displayName = readPlainDisplayName(stack);
                    // Material order is plain name, display identity, first component getter, then
                    // nested collections; changing the order changes every fingerprint.
                    StringBuilder material = new StringBuilder(768);
                    if (displayName != null && !displayName.isEmpty()) {
                        material.append("|plain-name:").append(displayName);
                    }
                    appendDisplayIdentity(material, stack);
                    appendKnownComponentCalls(material, stack);
                    appendNestedComponentMaps(material, stack);
                    String materialText = material.toString();
                    final String stackText = materialText.toLowerCase(Locale.ROOT);
                    final String nameText = displayName == null ? "" : displayName.toLowerCase(Locale.ROOT);
                    // Ominous detection looks at the key base, the plain display name and the
                    // whole serialized material, so a renamed or copied banner still matches
                    // through its component text.
                    final boolean ominous = lower.endsWith(":ominous_banner")
                            || nameText.contains("ominous banner") || nameText.contains("ominous_banner")
                            || stackText.contains("ominous_banner") || stackText.contains("ominous banner");
                    if (ominous) {
                        // The Ominous Banner material is never hashed; it gets one canonical key
                        // derived from the resolved display text.
                        if (!loggedOminousKey) {
                            loggedOminousKey = true;
                            System.out.println("[DroidBridgeDualScreen] legacy Ominous Banner canonical live-icon key v3 active via resolved Minecraft display text (copy-stable across 1.21.6/1.21.11)");
                        }
                        result = lower + "#db-legacy-ominous-banner-v3";
                    } else if (material.length() != 0) {
                        // Keeps the first 20 hex characters (80 bits) of the digest and appends
                        // them to the full original key; for example, "minecraft:player_head"
                        // becomes "minecraft:player_head-c" followed by 20 hex characters.
                        String fingerprint = hexSha256(material.toString()).substring(0, 20);
                        result = key + "-c" + fingerprint;
                        if (!loggedFingerprint) {
                            loggedFingerprint = true;
                            System.out.println("[DroidBridgeDualScreen] stable copied-stack component/display-name keys active; non-ominous dynamic stacks retain compatibility fingerprint");
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // Any v3 Ominous Banner key is replaced by the single v4 canonical key.
        if (result != null && result.indexOf("#db-legacy-ominous-banner-v3") >= 0) {
            // This runs outside the headLike branch, so a v3 key passed in from an earlier call is
            // also rewritten to the single fixed v4 key.
            result = "minecraft:ominous_banner#db-legacy-ominous-banner-v4";
        }
        return DroidBridgeRenderCompat.normalizeAugmentedKey(key, result);
    }

    /**
     * Tries each getter name in order, walking from the runtime class up to Object for each name;
     * the first non-blank text wins. A CharSequence result is used directly, and other results are
     * tried with text getters and then with toString. Returns "" rather than null when nothing is
     * found.
     */
    private static String readPlainDisplayName(Object stack) {
        if (stack == null) return "";
        final String[] methods = {"method_7964", "getName", "getHoverName", "getDisplayName"};
        for (String name : methods) {
            for (Class<?> type = stack.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    if (method.getParameterCount() != 0) continue;
                    method.setAccessible(true);
                    Object displayName = method.invoke(stack);
                    // A null result falls through to the same name on the superclass, then to the
                    // next name.
                    if (displayName == null) continue;
                    if (displayName instanceof CharSequence) {
                        String text = displayName.toString().trim();
                        if (!text.isEmpty()) return text;
                    }
                    final String[] textMethods = {"method_10851", "getString", "getText"};
                    for (String textName : textMethods) {
                        for (Class<?> textType = displayName.getClass(); textType != null && textType != Object.class; textType = textType.getSuperclass()) {
                            try {
                                Method text = textType.getDeclaredMethod(textName);
                                if (text.getParameterCount() != 0) continue;
                                text.setAccessible(true);
                                Object atom = text.invoke(displayName);
                                if (atom != null) {
                                    String value = String.valueOf(atom).trim();
                                    if (!value.isEmpty()) return value;
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    // Last resort when none of the text getters yields text: the display object's
                    // own toString.
                    String fallback = String.valueOf(displayName).trim();
                    if (!fallback.isEmpty()) return fallback;
                } catch (Throwable ignored) {
                }
            }
        }
        return "";
    }

    /**
     * Uses a different order from readPlainDisplayName, with getHoverName first, and serializes
     * the whole returned object structurally; only the first non-null result is appended, and
     * nothing is appended if there is none.
     */
    private static void appendDisplayIdentity(StringBuilder sb, Object stack) {
        final String[] methods = {"getHoverName", "getName", "getDisplayName", "method_7964"};
        for (String name : methods) {
            for (Class<?> type = stack.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    if (method.getParameterCount() != 0) continue;
                    method.setAccessible(true);
                    Object displayName = method.invoke(stack);
                    if (displayName == null) continue;
                    sb.append("|name:");
                    // Each top-level serialization starts with an empty cycle map.
                    appendStableObject(sb, displayName, 0, new IdentityHashMap<>());
                    return;
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Only the first non-null getter result contributes, and it is tagged with the method name, so
     * the same data reached through different getters gives different material.
     */
    private static void appendKnownComponentCalls(StringBuilder sb, Object stack) {
        final String[] methods = {
                "getComponentsPatch", "getComponents", "getNbt", "getTag", "method_57353",
                "method_57824", "method_7969", "m_41783_"
        };
        for (String name : methods) {
            for (Class<?> type = stack.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    if (method.getParameterCount() != 0) continue;
                    method.setAccessible(true);
                    Object value = method.invoke(stack);
                    if (value == null) continue;
                    sb.append('|').append(name).append(':');
                    appendStableObject(sb, value, 0, new IdentityHashMap<>());
                    return;
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * For each non-static, non-primitive field of the stack, scans the held object's instance
     * fields and serializes those that are maps, iterables or arrays at depth 1. Fields are sorted
     * by name at each class level because getDeclaredFields order is unspecified, which keeps the
     * output deterministic across runs.
     */
    private static void appendNestedComponentMaps(StringBuilder sb, Object stack) {
        for (Class<?> type = stack.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            Field[] fields = type.getDeclaredFields();
            Arrays.sort(fields, Comparator.comparing(Field::getName));
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                Object holder;
                try {
                    field.setAccessible(true);
                    holder = field.get(stack);
                } catch (Throwable ignored) {
                    continue;
                }
                if (holder == null) continue;
                boolean wrote = false;
                for (Class<?> holderType = holder.getClass(); holderType != null && holderType != Object.class; holderType = holderType.getSuperclass()) {
                    Field[] inner = holderType.getDeclaredFields();
                    Arrays.sort(inner, Comparator.comparing(Field::getName));
                    for (Field one : inner) {
                        if (Modifier.isStatic(one.getModifiers())) continue;
                        Object value;
                        try {
                            one.setAccessible(true);
                            value = one.get(holder);
                        } catch (Throwable ignored) {
                            continue;
                        }
                        if (value == null) continue;
                        if (!(value instanceof Map<?, ?>) && !(value instanceof Iterable<?>) && !value.getClass().isArray()) continue;
                        // The field header is written once per outer field, and only if at least
                        // one collection was found inside it.
                        if (!wrote) {
                            sb.append("|field:").append(field.getName()).append(':');
                            wrote = true;
                        }
                        appendStableObject(sb, value, 1, new IdentityHashMap<>());
                    }
                }
            }
        }
    }

    /**
     * Serializes an object into text that is stable across copies. Null becomes "null", depth
     * above 4 becomes the class name, and scalars and enums become their toString. Map entries are
     * sorted, while iterables and arrays keep their order. Other objects give stable(value)
     * followed, for non-JDK packages below depth 4, by their non-static, non-transient,
     * non-synthetic fields in name order.
     */
    private static void appendStableObject(StringBuilder sb, Object value, int depth, IdentityHashMap<Object, Boolean> seen) {
        if (value == null) {
            sb.append("null");
            return;
        }
        if (depth > 4) {
            sb.append(value.getClass().getName());
            return;
        }
        if (value instanceof CharSequence || value instanceof Number
                || value instanceof Boolean || value instanceof Character || value instanceof Enum<?>) {
            sb.append(String.valueOf(value));
            return;
        }
        // The seen map holds only the ancestors on the current path, because each child gets a
        // copy and the finally block removes the value. An object reached twice through sibling
        // branches is written twice; only an object that repeats as its own ancestor yields the
        // cycle marker.
        if (seen.put(value, Boolean.TRUE) != null) {
            sb.append("<cycle:").append(value.getClass().getName()).append('>');
            return;
        }
        try {
            if (value instanceof Map<?, ?>) {
                ArrayList<String> entries = new ArrayList<>();
                for (Map.Entry<?, ?> one : ((Map<?, ?>) value).entrySet()) {
                    StringBuilder key = new StringBuilder();
                    StringBuilder entry = new StringBuilder();
                    appendStableObject(key, one.getKey(), depth + 1, new IdentityHashMap<>(seen));
                    appendStableObject(entry, one.getValue(), depth + 1, new IdentityHashMap<>(seen));
                    entries.add(key + "=" + entry);
                }
                // Sorting makes the output independent of map iteration order: entries "b=2" and
                // "a=1" give "map{a=1;b=2;}".
                Collections.sort(entries);
                sb.append("map{");
                for (String one : entries) sb.append(one).append(';');
                sb.append('}');
                return;
            }
            if (value instanceof Iterable<?>) {
                sb.append("iter[");
                for (Object one : (Iterable<?>) value) {
                    appendStableObject(sb, one, depth + 1, new IdentityHashMap<>(seen));
                    sb.append(';');
                }
                sb.append(']');
                return;
            }
            Class<?> type = value.getClass();
            if (type.isArray()) {
                sb.append("array[");
                int length = Array.getLength(value);
                for (int i = 0; i < length; i++) {
                    appendStableObject(sb, Array.get(value, i), depth + 1, new IdentityHashMap<>(seen));
                    sb.append(';');
                }
                sb.append(']');
                return;
            }
            if (value instanceof Optional<?>) {
                Optional<?> optional = (Optional<?>) value;
                sb.append("optional[");
                if (optional.isPresent()) appendStableObject(sb, optional.get(), depth + 1, new IdentityHashMap<>(seen));
                sb.append(']');
                return;
            }
            sb.append(stable(value));
            Package container = type.getPackage();
            String packageName = container == null ? "" : container.getName();
            // JDK classes and objects at depth 4 contribute only their stable text, so recursion
            // stays bounded and platform internals are not walked.
            if (depth >= 4 || packageName.startsWith("java.") || packageName.startsWith("jdk.") || packageName.startsWith("sun.")) {
                return;
            }
            ArrayList<Field> fields = new ArrayList<>();
            for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    int mods = field.getModifiers();
                    if (Modifier.isStatic(mods) || Modifier.isTransient(mods)
                            || field.isSynthetic()) continue;
                    fields.add(field);
                }
            }
            fields.sort(Comparator.comparing(Field::getName));
            for (Field field : fields) {
                Object one;
                try {
                    field.setAccessible(true);
                    one = field.get(value);
                } catch (Throwable ignored) {
                    continue;
                }
                if (one == null) continue;
                sb.append('|').append(field.getName()).append('=');
                appendStableObject(sb, one, depth + 1, new IdentityHashMap<>(seen));
            }
        } catch (Throwable ignored) {
            // On failure partway through, whatever was already appended stays, followed by the
            // class name.
            sb.append(value.getClass().getName());
        } finally {
            seen.remove(value);
        }
    }

    /**
     * Drops the default identity form: a toString of "com.x.Foo@1a2b" becomes "com.x.Foo", while a
     * custom toString is kept as is.
     */
    private static String stable(Object value) {
        if (value == null) return "null";
        try {
            String text = String.valueOf(value);
            String type = value.getClass().getName();
            return text.startsWith(type + "@") ? type : text;
        } catch (Throwable ignored) {
            return value.getClass().getName();
        }
    }

    /**
     * Without icon data, returns true at most once per pacing window, the first time from 120 ms
     * after the key is first seen and then every 600 ms. With icon data, ordinary items drop their
     * state and return false. Items whose id contains "head" or "skull" return true on up to five
     * timed refreshes; the slot argument is not used.
     */
    public static boolean shouldProbe(int ignoredSlot, String itemId, String key,
                                      boolean hasIconData, long now) {
        if (!active() || key == null) return false;
        final String lower = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        final boolean headLike = lower.contains("head") || lower.contains("skull");
        // State is keyed by the exact key, while the recapture set uses the trimmed, lowercased
        // form.
        ProbeState state = PROBES.computeIfAbsent(key, ignoredKey -> new ProbeState(now));
        if (!hasIconData) {
            if (now < state.nextAttemptMs) return false;
            // Pace retries so an unresolved slot is not read back on every frame.
            state.nextAttemptMs = now + 600L;
            if (!loggedPacing) {
                loggedPacing = true;
                System.out.println("[DroidBridgeDualScreen] safe UI-atlas acquisition active; first probe delayed 120ms, retries paced 600ms, deferred readback 350ms, max two submissions per pass");
            }
            return true;
        }
        if (!headLike) {
            // Normal items are captured once.
            PROBES.remove(key);
            return false;
        }
        // Heads and skulls get a bounded series of delayed recaptures.
        if (state.refreshIndex < DYNAMIC_REFRESH_DELAYS.length && now >= state.nextRefreshMs) {
            int delayIndex = Math.min(state.refreshIndex, DYNAMIC_REFRESH_DELAYS.length - 1);
            state.refreshIndex++;
            state.nextRefreshMs = now + DYNAMIC_REFRESH_DELAYS[delayIndex];
            // Lowercased and trimmed so that allowCachedRecapture matches regardless of case or
            // surrounding spaces.
            ALLOW_CACHED_ONCE.add(key.trim().toLowerCase(Locale.ROOT));
            return true;
        }
        return false;
    }

    public static boolean allowCachedRecapture(String key) {
        if (!active() || key == null) return false;
        // Set.remove reports whether the key was present, so each grant is consumed once, and
        // several grants made before consumption collapse into one.
        return ALLOW_CACHED_ONCE.remove(key.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Produces 64 lowercase hex characters from the 32-byte digest; "& 0xff" keeps negative bytes
     * from sign-extending into "ffffff..".
     */
    private static String hexSha256(String input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte one : bytes) out.append(String.format(Locale.ROOT, "%02x", one & 0xff));
        return out.toString();
    }
}
