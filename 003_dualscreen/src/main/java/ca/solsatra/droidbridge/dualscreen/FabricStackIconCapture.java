/*
 * Computes content-based keys for item stacks and keeps captured PNG icons in a shared concurrent
 * map under those keys. resolve turns a stack into an icon state whose mode is "live_stack:" plus
 * the key, and resolveRequest strips that prefix to look the bytes up, so both sides must agree on
 * the key form. putCaptured stores only arrays that begin like a PNG, and captureForBridge and
 * hasCaptured look up by the same stackKey. Stacks whose reflective readings give the same
 * descriptor share one entry.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FabricStackIconCapture {
    /**
     * Keys look like "mc116:" plus 24 lowercase hex digits. Legacy1216AtlasCapture reads this
     * field reflectively by the name PNG, so renaming it breaks that lookup.
     */
    private static final Map<String, byte[]> PNG = new ConcurrentHashMap<>();
    private static volatile Constructor<?> iconInfoConstructor;

    private FabricStackIconCapture() {}

    /**
     * Null stacks and air get an "asset" state with an empty path; null or blank ids count as air.
     * Any other stack gets mode "live_stack:" followed by its stackKey.
     */
    public static Object resolve(Object stack, String id) {
        String normalized = normalizeId(id);
        if (stack == null || "minecraft:air".equals(normalized)) {
            return newIconInfo("", "asset");
        }
        String key = stackKey(stack, normalized);
        return newIconInfo("", "live_stack:" + key);
    }

    /**
     * Case and surrounding spaces are ignored and an optional "live_stack:" prefix is dropped, so
     * "LIVE_STACK:MC116:<hash>" and "mc116:<hash>" find the same entry; unknown keys give null.
     */
    public static byte[] resolveRequest(String request) {
        if (request == null) return null;
        String key = request.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("live_stack:")) key = key.substring("live_stack:".length());
        return PNG.get(key);
    }

    public static boolean isStackRequest(String request) {
        if (request == null) return false;
        String key = request.trim().toLowerCase(Locale.ROOT);
        return key.startsWith("live_stack:") || key.startsWith("mc116:");
    }

    public static String pathForStack(Object stack) {
        return "";
    }

    public static boolean isCapturePass() {
        return false;
    }

    public static boolean nativeCaptureEnabled() {
        return true;
    }

    public static boolean requiresNativeCapture(String modelId) {
        return !"minecraft:air".equals(normalizeId(modelId));
    }

    /**
     * Only looks up a PNG stored earlier by putCaptured for this stack's key; null when none
     * exists.
     */
    public static byte[] captureForBridge(Object hostView, Object stack) throws Exception {
        if (stack == null) return null;
        return PNG.get(stackKey(stack, ""));
    }

    /**
     * Null stacks and non-PNG data are dropped silently; a later put for the same key replaces the
     * earlier bytes.
     */
    static void putCaptured(Object stack, byte[] png) {
        if (stack == null || !isPng(png)) return;
        PNG.put(stackKey(stack, ""), png);
    }

    static boolean hasCaptured(Object stack) {
        return stack != null && PNG.containsKey(stackKey(stack, ""));
    }

    /**
     * The descriptor is a version tag, the stack's toString, and then tag, damage, count and item
     * values, each from the first accessor name in its group that resolves. Its SHA-256 hex is cut
     * to 24 characters.
     */
    public static String stackKey(Object stack, String modelId) {
        StringBuilder sb = new StringBuilder(192);
        sb.append("mc116:live-v2|");
        appendStable(sb, stack);
        if (stack != null) {
            appendCall(sb, stack, new String[]{"method_7969", "getTag", "getNbt"});
            appendCall(sb, stack, new String[]{"method_7919", "getDamage", "getDamageValue"});
            appendCall(sb, stack, new String[]{"method_7947", "getCount"});
            appendCall(sb, stack, new String[]{"method_7909", "getItem"});
        }
        // digest returns at least 25 characters even on its fallback path, because it pads the
        // hashCode hex with 24 zeros, so substring(0, 24) cannot fail.
        String digest = digest(sb.toString());
        return "mc116:" + digest.substring(0, 24);
    }

    /**
     * Names are tried in order, and the first one that is found and invoked ends the loop.
     */
    private static void appendCall(StringBuilder sb, Object target, String[] names) {
        if (target == null) return;
        for (String name : names) {
            try {
                Method m = findNoArg(target.getClass(), name);
                if (m == null) continue;
                m.setAccessible(true);
                sb.append('|').append(name).append('=');
                appendStable(sb, m.invoke(target));
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    private static Method findNoArg(Class<?> type, String name) {
        Class<?> c = type;
        while (c != null) {
            try {
                return c.getDeclaredMethod(name);
            } catch (Throwable ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    private static void appendStable(StringBuilder sb, Object value) {
        if (value == null) sb.append("null");
        else {
            try { sb.append(String.valueOf(value)); } catch (Throwable t) { sb.append(value.getClass().getName()); }
        }
    }

    private static String digest(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return sb.toString();
        } catch (Throwable t) {
            return Integer.toHexString(value.hashCode()) + "000000000000000000000000";
        }
    }

    private static boolean isPng(byte[] bytes) {
        return bytes != null && bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4e && bytes[3] == 0x47;
    }

    /**
     * Example: " Stone " becomes "minecraft:stone", while "mod:gem" keeps its namespace.
     */
    private static String normalizeId(String id) {
        if (id == null || id.trim().isEmpty()) return "minecraft:air";
        String n = id.trim().toLowerCase(Locale.ROOT);
        return n.indexOf(':') >= 0 ? n : "minecraft:" + n;
    }

    /**
     * Builds a DroidBridgeDualScreenMod.IconInfo through its (String, String) constructor and
     * passes null arguments as empty strings. Any failure, including a missing class, becomes an
     * IllegalStateException.
     */
    private static Object newIconInfo(String path, String mode) {
        try {
            Constructor<?> ctor = iconInfoConstructor;
            if (ctor == null) {
                ctor = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenMod$IconInfo")
                        .getDeclaredConstructor(String.class, String.class);
                ctor.setAccessible(true);
                iconInfoConstructor = ctor;
            }
            return ctor.newInstance(path == null ? "" : path, mode == null ? "" : mode);
        } catch (Throwable t) {
            throw new IllegalStateException("Unable to create icon state", t);
        }
    }
}
