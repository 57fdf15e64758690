/*
 * Turns an ItemStack into a short key by hashing a text made of the caller's base string, the item
 * id, name, count, damage, NBT text and the stack's own string form. enrich gathers these values
 * through DroidBridgeForge1201Compat and stableTag, then sha hashes the result. Two flags print a
 * notice the first time a key is built and the first time an NBT tag is found.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Item-aware keys for Minecraft 1.20.1 Forge ItemStacks. */
public final class DroidBridgeForge1201StackKey {
    private static volatile boolean logged;
    private static volatile boolean loggedTag;

    private DroidBridgeForge1201StackKey() {
    }

    /**
     * A null stack returns the base unchanged (or an empty string for a null base) without
     * hashing, so that result lacks the mc116: prefix.
     */
    public static String enrich(String base, Object stack) {
        String prefix = base == null ? "" : base;
        if (stack == null) {
            return prefix;
        }
        String id = DroidBridgeForge1201Compat.itemId(stack);
        String name = DroidBridgeForge1201Compat.itemName(stack);
        int count = DroidBridgeForge1201Compat.count(stack);
        int damage = DroidBridgeForge1201Compat.damage(stack);
        String tag = stableTag(stack);
        // The forge1201-v6 marker is part of the hashed text, so changing it changes every key.
        String payload = prefix + "|forge1201-v6|id=" + id + "|name=" + name + "|count=" + count + "|damage=" + damage + "|tag=" + tag + "|stack=" + String.valueOf(stack);
        if (!logged) {
            logged = true;
            System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 SRG-aware component/NBT ItemStack keys active");
        }
        // Keeps the first 24 hex characters; SHA-256 gives 64 and the fallback in sha gives at
        // least 33, so the substring never runs short.
        return "mc116:" + sha(payload).substring(0, 24);
    }

    /**
     * Looks up the tag getter by known names first, then by any declared no-argument method whose
     * return type name ends in CompoundTag. No getter, a null tag, or any error yields an empty
     * string, so stacks without NBT still get a key.
     */
    private static String stableTag(Object stack) {
        if (stack == null) return "";
        try {
            Method method = findNoArg(stack.getClass(), "getTag", "m_41783_", "getNbt", "method_7969");
            if (method == null) {
                for (Class<?> type = stack.getClass(); type != null && method == null; type = type.getSuperclass()) {
                    for (Method source : type.getDeclaredMethods()) {
                        if (source.getParameterCount() != 0) continue;
                        Class<?> returns = source.getReturnType();
                        String name = returns == null ? "" : returns.getName();
                        if ("net.minecraft.nbt.CompoundTag".equals(name) || name.endsWith(".CompoundTag")) {
                            method = source;
                            break;
                        }
                    }
                }
            }
            if (method == null) return "";
            method.setAccessible(true);
            Object tag = method.invoke(stack);
            if (tag == null) return "";
            if (!loggedTag) {
                loggedTag = true;
                System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 live ItemStack NBT identity active");
            }
            // Lowercased with Locale.ROOT so the text does not vary with the default locale.
            return String.valueOf(tag).toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * For each class from the given one upward, tries every name before moving to the superclass,
     * so a subclass match on any name wins over a superclass match.
     */
    private static Method findNoArg(Class<?> type, String... names) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (String name : names) {
                try {
                    Method method = current.getDeclaredMethod(name);
                    if (method.getParameterCount() == 0) return method;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    private static String sha(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return builder.toString();
        } catch (Throwable ignored) {
            // Fallback key text is the hex hash code padded with 32 zeros, which is long enough
            // for enrich's 24-character cut.
            return Integer.toHexString(value.hashCode()) + "00000000000000000000000000000000";
        }
    }
}
