/*
 * Decides whether a legacy UI-atlas path is in use and, when it is, builds cache keys for item
 * stacks and paces icon capture attempts. Every public method checks active() first, which is
 * false whenever the named GuiRenderer class can be loaded and otherwise follows a system
 * property; when it is false, each method returns its input key or false. augmentStackKey reads a
 * stack's display name and component data by reflection and turns them into text that does not
 * depend on object addresses, using appendStableObject. It then returns either a fixed key for
 * ominous banners or the key with a truncated SHA-256 of that text appended. shouldProbe keeps
 * per-key timing state in PROBES and, for heads and skulls, records a one-shot permission in
 * ALLOW_CACHED_ONCE that allowCachedRecapture consumes.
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
 * All state is static and shared by every caller, so per-key data lives in concurrent collections
 * and timing fields are volatile.
 */
public final class Legacy1216Compatibility {
    /**
     * Read on each active() call when the named renderer is absent; only the text "true", in any
     * case, enables the legacy path, and a missing value counts as false.
     */
    private static final String PROP = "droidbridge.dualscreen.legacy1216RealAtlas";

    /**
     * Latches that stop each informational log line from being printed again once it has been
     * written.
     */
    private static volatile boolean loggedFingerprint;
    private static volatile boolean loggedOminousKey;
    private static volatile boolean loggedAnvil;
    private static volatile boolean loggedPacing;
    private static volatile boolean loggedModernBypass;
    /**
     * Tri-state cache for the renderer lookup: -1 not yet checked, 0 absent, 1 present.
     */
    private static volatile int modernNamedRenderer = -1;

    /**
     * Per-key pacing for shouldProbe: nextAttemptMs gates retries while no icon data exists, while
     * nextRefreshMs and refreshIndex step through DYNAMIC_REFRESH_DELAYS once data exists.
     */
    private static final class ProbeState {
        volatile long firstSeenMs;
        volatile long nextAttemptMs;
        volatile long nextRefreshMs;
        volatile int refreshIndex;
        /**
         * A new state allows an attempt at once and schedules the first dynamic refresh 16ms after
         * the key was first seen.
         */
        ProbeState(long now) { this.firstSeenMs = now; this.nextAttemptMs = now; this.nextRefreshMs = now + 16L; }
    }

    /**
     * Keyed by the exact key string given to shouldProbe, without trimming or lower-casing.
     */
    private static final ConcurrentHashMap<String, ProbeState> PROBES = new ConcurrentHashMap<>();
    /**
     * Holds trimmed, lower-cased keys granted one cached reuse; as a set, repeated grants before
     * consumption collapse into a single permission.
     */
    private static final Set<String> ALLOW_CACHED_ONCE = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Wait after each dynamic refresh; the array length caps refreshes per key at five.
     */
    private static final long[] DYNAMIC_REFRESH_DELAYS = new long[] { 16L, 32L, 64L, 128L, 256L };

    private Legacy1216Compatibility() {}

    public static boolean active() {
        // Runtimes that ship the named GuiRenderer stay on the modern atlas
        // path; the legacy feeder is only enabled through a system property.
        if (hasModernNamedGuiRenderer()) {
            if (!loggedModernBypass) {
                loggedModernBypass = true;
                System.out.println("[DroidBridgeDualScreen] legacy UI-atlas feeder disabled: named GuiRenderer present; using proven modern atlas path only");
            }
            // PROP is not read here, so the property cannot turn the legacy path on while the
            // renderer exists.
            return false;
        }
        return Boolean.parseBoolean(System.getProperty(PROP, "false"));
    }

    private static boolean hasModernNamedGuiRenderer() {
        int cached = modernNamedRenderer;
        // The lookup result is reused, so later calls skip class loading.
        if (cached >= 0) return cached == 1;
        try {
            // initialize=false loads the class without running its static initializers; any
            // Throwable, not only ClassNotFoundException, counts as absent.
            Class.forName("net.minecraft.client.gui.render.GuiRenderer", false, Legacy1216Compatibility.class.getClassLoader());
            modernNamedRenderer = 1;
            return true;
        } catch (Throwable ignored) {
            modernNamedRenderer = 0;
            return false;
        }
    }

    public static boolean requiresNativeExtra(String itemId) {
        if (!active() || itemId == null) return false;
        // Example: " NS:Chipped_Anvil " becomes "ns:chipped_anvil", the namespace is cut to
        // "chipped_anvil", and the "_anvil" suffix makes the result true.
        String id = itemId.trim().toLowerCase(Locale.ROOT);
        int colon = id.indexOf(':');
        if (colon >= 0) id = id.substring(colon + 1);
        boolean anvil = "anvil".equals(id) || id.endsWith("_anvil");
        if (anvil && !loggedAnvil) {
            loggedAnvil = true;
            System.out.println("[DroidBridgeDualScreen] legacy anvils routed through Minecraft REAL UI item atlas; modern path untouched");
        }
        return anvil;
    }

    public static String augmentStackKey(Object stack, String baseKey) {
        if (!active() || stack == null || baseKey == null) return baseKey;
        String raw = baseKey.toLowerCase(Locale.ROOT);
        // An earlier "#db-" suffix is dropped so the family test and the ominous key use the bare
        // id; a sentinel at index 0 is left in place.
        int sentinel = raw.indexOf("#db-");
        if (sentinel > 0) raw = raw.substring(0, sentinel);
        // Only banners, heads and skulls are fingerprinted; any other key is returned unchanged.
        boolean candidate = raw.endsWith("_banner") || raw.endsWith("_head") || raw.endsWith("_skull")
                || raw.endsWith(":ominous_banner");
        if (!candidate) return baseKey;

        try {
            String plainName = readPlainDisplayName(stack);
            StringBuilder sb = new StringBuilder(768);
            if (plainName != null && !plainName.isEmpty()) {
                // The resolved display name does not depend on object addresses
                // or on whether the stack was copied.
                sb.append("|plain-name:").append(plainName);
            }
            // The order of these appends fixes the fingerprint text, so reordering them changes
            // every non-ominous key.
            appendDisplayIdentity(sb, stack);
            appendKnownComponentCalls(sb, stack);
            appendNestedComponentMaps(sb, stack);
            String lowerContent = sb.toString().toLowerCase(Locale.ROOT);
            String lowerNames = plainName == null ? "" : plainName.toLowerCase(Locale.ROOT);
            // A match in the bare id, the plain name or any gathered content selects the fixed
            // ominous key.
            boolean ominousBanner = raw.endsWith(":ominous_banner")
                    || lowerNames.contains("ominous banner")
                    || lowerNames.contains("ominous_banner")
                    || lowerContent.contains("ominous_banner")
                    || lowerContent.contains("ominous banner");
            if (ominousBanner) {
                if (!loggedOminousKey) {
                    loggedOminousKey = true;
                    System.out.println("[DroidBridgeDualScreen] legacy Ominous Banner canonical live-icon key v3 active via resolved Minecraft display text (copy-stable across 1.21.6/1.21.11)");
                }
                // No content hash for this family: rebuilding the displayed
                // stack must not change the key.
                return raw + "#db-legacy-ominous-banner-v3";
            }
            // Nothing readable was gathered, so there is nothing to tell this stack apart by.
            if (sb.length() == 0) return baseKey;
            // The first 20 hex digits keep 80 bits of the digest.
            String hash = hexSha256(sb.toString()).substring(0, 20);
            if (!loggedFingerprint) {
                loggedFingerprint = true;
                System.out.println("[DroidBridgeDualScreen] stable copied-stack component/display-name keys active; non-ominous dynamic stacks retain compatibility fingerprint");
            }
            // The suffix goes on baseKey, not raw, so its case and any existing "#db-" part are
            // kept, e.g. "ns:red_banner" becomes "ns:red_banner-c" plus 20 hex digits.
            return baseKey + "-c" + hash;
        } catch (Throwable ignored) {
            // Any reflection or digest failure falls back to the unmodified key instead of
            // propagating.
            return baseKey;
        }
    }

    /**
     * Returns the first non-blank text found, trying each accessor name over the whole class chain
     * before moving to the next name, or "" when none yields text.
     */
    private static String readPlainDisplayName(Object stack) {
        if (stack == null) return "";
        String[] names = { "method_7964", "getName", "getHoverName", "getDisplayName" };
        for (String name : names) {
            // getDeclaredMethod sees only methods declared on one class, so each superclass is
            // searched in turn.
            for (Class<?> c = stack.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(name);
                    if (m.getParameterCount() != 0) continue;
                    m.setAccessible(true);
                    Object value = m.invoke(stack);
                    if (value == null) continue;
                    if (value instanceof CharSequence) {
                        String s = value.toString().trim();
                        if (!s.isEmpty()) return s;
                    }
                    // A result that is not a string is asked for its text through these accessors
                    // before falling back to its toString.
                    String[] textMethods = { "method_10851", "getString", "getText" };
                    for (String textMethodName : textMethods) {
                        for (Class<?> tc = value.getClass(); tc != null && tc != Object.class; tc = tc.getSuperclass()) {
                            try {
                                Method tm = tc.getDeclaredMethod(textMethodName);
                                if (tm.getParameterCount() != 0) continue;
                                tm.setAccessible(true);
                                Object text = tm.invoke(value);
                                if (text != null) {
                                    String s = String.valueOf(text).trim();
                                    if (!s.isEmpty()) return s;
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                    String s = String.valueOf(value).trim();
                    if (!s.isEmpty()) return s;
                } catch (Throwable ignored) {}
            }
        }
        return "";
    }

    /**
     * Uses a different accessor order from readPlainDisplayName, writes the whole returned object
     * structurally rather than just its text, and stops after the first non-null value.
     */
    private static void appendDisplayIdentity(StringBuilder sb, Object stack) {
        // Identity hint from the first display-name accessor that yields a value.
        String[] names = { "getHoverName", "getName", "getDisplayName", "method_7964" };
        for (String name : names) {
            for (Class<?> c = stack.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(name);
                    if (m.getParameterCount() != 0) continue;
                    m.setAccessible(true);
                    Object value = m.invoke(stack);
                    if (value != null) {
                        sb.append("|name:");
                        appendStableObject(sb, value, 0, new IdentityHashMap<>());
                        return;
                    }
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Only the first accessor in list order that returns non-null is written, labelled with its
     * name, so results from different accessors never produce the same text.
     */
    private static void appendKnownComponentCalls(StringBuilder sb, Object stack) {
        // Component/tag accessors under the names used by the supported mappings.
        String[] methods = { "getComponentsPatch", "getComponents", "getNbt", "getTag", "method_57353", "method_57824", "method_7969", "m_41783_" };
        for (String name : methods) {
            for (Class<?> c = stack.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(name);
                    if (m.getParameterCount() != 0) continue;
                    m.setAccessible(true);
                    Object value = m.invoke(stack);
                    if (value != null) {
                        sb.append('|').append(name).append(':');
                        appendStableObject(sb, value, 0, new IdentityHashMap<>());
                        return;
                    }
                } catch (Throwable ignored) {}
            }
        }
    }

    private static void appendNestedComponentMaps(StringBuilder sb, Object stack) {
        // Walk map/collection/array fields nested one level inside the stack's
        // fields, in name order, without using object addresses.
        for (Class<?> sc = stack.getClass(); sc != null && sc != Object.class; sc = sc.getSuperclass()) {
            Field[] fields = sc.getDeclaredFields();
            Arrays.sort(fields, Comparator.comparing(Field::getName));
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                Object value;
                try { field.setAccessible(true); value = field.get(stack); } catch (Throwable ignored) { continue; }
                if (value == null) continue;
                boolean wrote = false;
                for (Class<?> vc = value.getClass(); vc != null && vc != Object.class; vc = vc.getSuperclass()) {
                    Field[] innerFields = vc.getDeclaredFields();
                    Arrays.sort(innerFields, Comparator.comparing(Field::getName));
                    for (Field inner : innerFields) {
                        if (Modifier.isStatic(inner.getModifiers())) continue;
                        Object innerValue;
                        try { inner.setAccessible(true); innerValue = inner.get(value); } catch (Throwable ignored) { continue; }
                        if (innerValue == null) continue;
                        // Only maps, iterables and arrays found one field down are written; other
                        // inner values are ignored.
                        if (!(innerValue instanceof Map) && !(innerValue instanceof Iterable) && !innerValue.getClass().isArray()) continue;
                        // The header is written once per outer field, before its first container,
                        // and not at all if it has none.
                        if (!wrote) { sb.append("|field:").append(field.getName()).append(':'); wrote = true; }
                        // Starting at depth 1 leaves these containers one fewer level of nesting
                        // than the top-level sections.
                        appendStableObject(sb, innerValue, 1, new IdentityHashMap<>());
                    }
                }
            }
        }
    }

    /**
     * Renders a value as text free of object addresses and hash iteration order; depth bounds
     * nesting and seen holds the objects on the current path.
     */
    private static void appendStableObject(StringBuilder sb, Object value, int depth, IdentityHashMap<Object, Boolean> seen) {
        if (value == null) { sb.append("null"); return; }
        // Past depth 4 only the class name is written, which bounds output on deep object graphs.
        if (depth > 4) { sb.append(value.getClass().getName()); return; }
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Character || value instanceof Enum<?>) {
            // Enum.toString is an enum constant name, not an object default toString.
            sb.append(String.valueOf(value));
            return;
        }
        // A value already on the current path is a cycle and gets a marker instead of recursion.
        if (seen.put(value, Boolean.TRUE) != null) {
            sb.append("<cycle:").append(value.getClass().getName()).append('>');
            return;
        }
        try {
            if (value instanceof Map<?, ?>) {
                ArrayList<String> entries = new ArrayList<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    StringBuilder ks = new StringBuilder(), vs = new StringBuilder();
                    // Each child gets a copy of seen, so an object shared by two siblings is
                    // rendered twice rather than reported as a cycle; only ancestors count.
                    appendStableObject(ks, e.getKey(), depth + 1, new IdentityHashMap<>(seen));
                    appendStableObject(vs, e.getValue(), depth + 1, new IdentityHashMap<>(seen));
                    entries.add(ks + "=" + vs);
                }
                // Entries are sorted as finished strings so hash order cannot change the result,
                // e.g. {b=2, a=1} gives "map{a=1;b=2;}".
                Collections.sort(entries);
                sb.append("map{");
                for (String s : entries) sb.append(s).append(';');
                sb.append('}');
                return;
            }
            // Iterables and arrays keep their own order, since order is part of their content.
            if (value instanceof Iterable<?>) {
                sb.append("iter[");
                for (Object v : (Iterable<?>) value) {
                    appendStableObject(sb, v, depth + 1, new IdentityHashMap<>(seen));
                    sb.append(';');
                }
                sb.append(']');
                return;
            }
            Class<?> c = value.getClass();
            if (c.isArray()) {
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
                if (optional.isPresent()) {
                    appendStableObject(sb, optional.get(), depth + 1, new IdentityHashMap<>(seen));
                }
                sb.append(']');
                return;
            }
            // Other objects write their toString form first, then their fields.
            sb.append(stable(value));
            Package pkg = c.getPackage();
            String packageName = pkg == null ? "" : pkg.getName();
            // JDK classes stop at their toString form, and so does any object at depth 4.
            if (depth >= 4 || packageName.startsWith("java.") || packageName.startsWith("jdk.") || packageName.startsWith("sun.")) return;
            ArrayList<Field> fields = new ArrayList<>();
            for (Class<?> sc = c; sc != null && sc != Object.class; sc = sc.getSuperclass()) {
                for (Field field : sc.getDeclaredFields()) {
                    int flags = field.getModifiers();
                    if (Modifier.isStatic(flags) || Modifier.isTransient(flags) || field.isSynthetic()) continue;
                    fields.add(field);
                }
            }
            // Fields from every class level are sorted together by name, so inherited and declared
            // fields interleave.
            fields.sort(Comparator.comparing(Field::getName));
            for (Field field : fields) {
                Object fieldValue;
                try { field.setAccessible(true); fieldValue = field.get(value); } catch (Throwable ignored) { continue; }
                // Null fields are left out, so a null field renders the same as a missing one.
                if (null == fieldValue) continue;
                sb.append('|').append(field.getName()).append('=');
                appendStableObject(sb, fieldValue, depth + 1, new IdentityHashMap<>(seen));
            }
        } catch (Throwable ignored) {
            // A failure partway appends the class name after whatever was already written.
            sb.append(value.getClass().getName());
        } finally {
            // Removing the value on exit keeps seen limited to the current path.
            seen.remove(value);
        }
    }

    /**
     * Returns toString unless it has the default Object.toString form, e.g. "a.B@1f2e" becomes
     * "a.B".
     */
    private static String stable(Object value) {
        if (value == null) return "null";
        try {
            String s = String.valueOf(value);
            // Object.toString() may contain a per-process address; use the class name instead.
            if (s.startsWith(value.getClass().getName() + "@")) return value.getClass().getName();
            return s;
        } catch (Throwable ignored) {
            return value.getClass().getName();
        }
    }

    /**
     * Updates pacing state as a side effect, so every call counts toward the schedule.
     */
    public static boolean shouldProbe(int slot, String itemId, String key, boolean hasIconData, long now) {
        if (!active() || key == null) return false;
        String name = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        // Matches head or skull anywhere in the item id, which is wider than the suffix test in
        // augmentStackKey.
        boolean dynamic = name.contains("head") || name.contains("skull");
        // The state keeps the time of the first call; later calls never reset it.
        ProbeState state = PROBES.computeIfAbsent(key, ignored -> new ProbeState(now));

        if (!hasIconData) {
            // Example: first seen at 1000, a call at 1000 returns true and moves the next attempt
            // to 1050; a call at 1020 returns false, one at 1050 returns true.
            if (now < state.nextAttemptMs) return false;
            // Retries for the same key are paced 50ms apart.
            state.nextAttemptMs = now + 50L;
            if (!loggedPacing) {
                loggedPacing = true;
                System.out.println("[DroidBridgeDualScreen] safe UI-atlas acquisition active; first probe delayed 00ms, retries paced 050ms, max two submissions per pass");
            }
            return true;
        }

        // Once icon data exists a non-dynamic key needs nothing more, and dropping its state makes
        // any later loss of data start pacing afresh.
        if (!dynamic) {
            PROBES.remove(key); // Only heads/skulls get dynamic refreshes.
            return false;
        }
        // Dynamic stacks are refreshed on a growing schedule; each refresh
        // allows one reuse of an existing cached build for this key.
        if (state.refreshIndex < DYNAMIC_REFRESH_DELAYS.length && now >= state.nextRefreshMs) {
            // Example with first sight at 0: refreshes fire at 16, 32, 64, 128 and 256, each
            // setting the next time to now plus that stage's delay; after the fifth, refreshIndex
            // is 5 and no more fire.
            int stage = state.refreshIndex++;
            state.nextRefreshMs = now + DYNAMIC_REFRESH_DELAYS[Math.min(stage, DYNAMIC_REFRESH_DELAYS.length - 1)];
            // The grant uses the normalized key, matching the lookup in allowCachedRecapture.
            ALLOW_CACHED_ONCE.add(key.trim().toLowerCase(Locale.ROOT));
            return true;
        }
        return false;
    }

    /**
     * Removal from the set succeeds only once, so a second call for the same key returns false
     * until shouldProbe grants again.
     */
    public static boolean allowCachedRecapture(String key) {
        return active() && key != null
                && ALLOW_CACHED_ONCE.remove(key.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Renders the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters.
     */
    private static String hexSha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        // b & 0xFF turns the signed byte into 0..255, so -1 becomes 255 and prints as "ff".
        for (byte b : digest) sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return sb.toString();
    }
}
