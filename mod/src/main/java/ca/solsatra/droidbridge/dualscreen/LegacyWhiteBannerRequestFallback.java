/*
 * Looks up a cached PNG for a request id by reading the static PNG map of FabricStackIconCapture
 * through reflection. The id is trimmed, lowercased and stripped of a leading "live_stack:" tag,
 * so " LIVE_STACK:abc " and "abc" hit the same entry. A null id, a non-map field, a missing key or
 * a non-byte-array value all yield null.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

public final class LegacyWhiteBannerRequestFallback {
    private LegacyWhiteBannerRequestFallback() {
    }

    public static byte[] resolve(String requestId) {
        if (requestId == null) {
            return null;
        }
        String key = requestId.trim().toLowerCase(Locale.ROOT);
        String prefix = "live_stack:";
        if (key.startsWith(prefix)) {
            // Trimming again after the cut lets "live_stack: abc" still match "abc".
            key = key.substring(prefix.length()).trim();
        }
        try {
            Field field = FabricStackIconCapture.class.getDeclaredField("PNG");
            field.setAccessible(true);
            Object value = field.get(null);
            if (!(value instanceof Map<?, ?>)) {
                return null;
            }
            Object bytes = ((Map<?, ?>) value).get(key);
            if (bytes instanceof byte[]) {
                return (byte[]) bytes;
            }
        } catch (Throwable ignored) {
            // Any reflection failure simply means no cached image is available.
        }
        return null;
    }
}
