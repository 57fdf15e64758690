/*
 * Decides whether the viewport-safe atlas feed applies, and normalizes banner item ids before they
 * are used as keys. viewportSafeMode probes the Fabric loader only through reflection, so when
 * Fabric is absent the class still loads and the answer is false. It treats either of two mod ids,
 * or a 26.1 Minecraft version read by minecraftVersion and matched by is261, as a reason to enable
 * the feed. The two string helpers stand alone. The banner rewrite prints one line the first time
 * it fires.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;

public final class DroidBridgeRenderCompat {
    /**
     * Three-state cache: -1 means not yet decided, 1 means true, 0 means false. A probe that
     * throws leaves it at -1, so the next call probes again.
     */
    private static volatile int viewportSafe = -1;
    /**
     * Each flag is set just before its message is printed, so later calls skip that message.
     */
    private static volatile boolean logged261;
    private static volatile boolean loggedLegacy;
    private static volatile boolean loggedBanner;

    private DroidBridgeRenderCompat() {
    }

    /**
     * Maps ominous_banner ids onto white_banner, keeping any namespace prefix of the original id.
     */
    public static String canonicalBaseId(String baseId) {
        if (baseId == null) return null;
        // Matching uses the trimmed, lower-cased form, but non-banner ids are returned exactly as
        // passed, untrimmed.
        String normalized = baseId.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("ominous_banner")) {
            logBanner();
            return "white_banner";
        }
        // The namespace comes from the original string, so its case is kept:
        // "Minecraft:Ominous_Banner" becomes "Minecraft:white_banner".
        if (normalized.endsWith(":ominous_banner")) {
            int colon = baseId.lastIndexOf(':');
            String namespace = colon >= 0 ? baseId.substring(0, colon + 1) : "minecraft:";
            logBanner();
            return namespace + "white_banner";
        }
        return baseId;
    }

    /**
     * Keeps the key only when it is a white_banner "#db-" substitute identity; otherwise returns
     * the fallback.
     */
    public static String normalizeAugmentedKey(String key, String fallback) {
        if (key != null) {
            String lower = key.trim().toLowerCase(Locale.ROOT);
            // The prefix test ignores case and surrounding spaces, but the original untrimmed key
            // is what is returned. A null key yields the fallback.
            if (lower.startsWith("minecraft:white_banner#db-")
                    || lower.startsWith("white_banner#db-")) return key;
        }
        return fallback;
    }

    public static boolean viewportSafeMode() {
        int cached = viewportSafe;
        // After the first successful probe, the answer comes from the cache with no reflection.
        if (cached >= 0) return cached == 1;
        try {
            // Passing false for initialize avoids running Fabric's static initializers. A missing
            // class throws and ends in the catch, which returns false.
            Class<?> fabricClass = Class.forName("net.fabricmc.loader.api.FabricLoader", false,
                    DroidBridgeRenderCompat.class.getClassLoader());
            Object loader = fabricClass.getMethod("getInstance").invoke(null);
            Method isModLoaded = fabricClass.getMethod("isModLoaded", String.class);
            // Boolean.TRUE.equals gives false for a null or non-Boolean result instead of
            // throwing.
            boolean legacy = Boolean.TRUE.equals(isModLoaded.invoke(loader, "legacy"))
                    || Boolean.TRUE.equals(isModLoaded.invoke(loader, "legacy4j"));
            boolean vanilla261 = is261(minecraftVersion(fabricClass, loader));
            boolean safe = legacy || vanilla261;
            viewportSafe = safe ? 1 : 0;
            if (vanilla261 && !legacy && !logged261) {
                logged261 = true;
                System.out.println("[DroidBridgeDualScreen] 26.1.x vanilla GuiRenderer detected; viewport-safe natural GuiItemAtlas feed enabled (Legacy4J not required)");
            }
            if (legacy && !loggedLegacy) {
                loggedLegacy = true;
                System.out.println("[DroidBridgeDualScreen] Legacy4J detected; viewport-safe natural GuiItemAtlas feed enabled");
            }
            return safe;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String minecraftVersion(Class<?> fabricClass, Object loader) {
        try {
            Object container = fabricClass.getMethod("getModContainer", String.class).invoke(loader, "minecraft");
            // getModContainer yields an Optional. An empty one becomes null, and that leads to "".
            if (container instanceof Optional<?> optional) container = optional.orElse(null);
            else if (container != null) {
                try {
                    container = container.getClass().getMethod("orElse", Object.class)
                            .invoke(container, new Object[]{null});
                } catch (Throwable ignored) { }
            }
            if (container == null) return "";
            Object metadata = container.getClass().getMethod("getMetadata").invoke(container);
            Object version = metadata.getClass().getMethod("getVersion").invoke(metadata);
            // Prefers getFriendlyString and falls back to the version object's toString. Any
            // failure gives "", which is261 rejects.
            try {
                Object friendly = version.getClass().getMethod("getFriendlyString").invoke(version);
                return friendly == null ? "" : String.valueOf(friendly);
            } catch (Throwable ignored) {
                return String.valueOf(version);
            }
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean is261(String version) {
        if (version == null) return false;
        String v = version.trim().toLowerCase(Locale.ROOT);
        // "26.1.2" and "26.1+build" match, while "26.1.3" and "26.10" do not, because only these
        // exact strings or the "26.1-" and "26.1+" prefixes count.
        return v.equals("26.1") || v.equals("26.1.1") || v.equals("26.1.2")
                || v.startsWith("26.1-") || v.startsWith("26.1+");
    }

    private static void logBanner() {
        if (!loggedBanner) {
            loggedBanner = true;
            System.out.println("[DroidBridgeDualScreen] white/Ominous Banner component-key canonicalization active before stack hashing");
        }
    }
}
