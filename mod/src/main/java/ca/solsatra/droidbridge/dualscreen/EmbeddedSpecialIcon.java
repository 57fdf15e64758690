/*
 * Maps a block or item id to a bundled reference PNG for a fixed set of names (scaffolding, any
 * banner, pots, skulls, heads and a few blocks) and returns its bytes. It returns null when the id
 * has no mapping or when the resource is missing, unreadable or does not start as a PNG.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Resolves the small number of model previews which cannot be represented by
 * a simple cube or plate atlas, using bundled reference icons.
 */
public final class EmbeddedSpecialIcon {
    private static final String ROOT = "assets/droidbridge_dualscreen/reference_icons/";

    /**
     * Holds only static methods and is never instantiated.
     */
    private EmbeddedSpecialIcon() {}

    public static byte[] resolve(String id) {
        String resource = resourceName(id);
        if (resource == null) return null;
        // Uses this class's own loader only, and try-with-resources closes the stream on every
        // path.
        try (InputStream in = EmbeddedSpecialIcon.class.getClassLoader()
                .getResourceAsStream(ROOT + resource)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            byte[] buf = new byte[4096];
            int read;
            // Reads until end of stream; zero-length reads add nothing.
            while ((read = in.read(buf)) >= 0) {
                if (read > 0) out.write(buf, 0, read);
            }
            byte[] png = out.toByteArray();
            // Only accept data that starts with the PNG signature.
            if (png.length <= 8 || png[0] != (byte) 0x89 || png[1] != 0x50
                    || png[2] != 0x4E || png[3] != 0x47) return null;
            return png;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String resourceName(String id) {
        if (id == null) return null;
        String clean = id.trim().toLowerCase(Locale.ROOT);
        int colon = clean.indexOf(':');
        // The namespace is ignored, so "minecraft:white_banner", "other:white_banner" and
        // "white_banner" all map to "white_banner.png".
        String path = colon >= 0 ? clean.substring(colon + 1) : clean;
        if ("scaffolding".equals(path)) return "scaffolding.png";
        // Any banner id maps to a file named after it; resolve returns null if that file is not
        // bundled.
        if (path.endsWith("_banner")) return path + ".png";
        if ("decorated_pot".equals(path) || "stonecutter".equals(path)
                || "lectern".equals(path) || "sculk_sensor".equals(path)
                || "flower_pot".equals(path) || "dragon_head".equals(path)
                || "wither_skeleton_skull".equals(path) || "skeleton_skull".equals(path)
                || "creeper_head".equals(path) || "piglin_head".equals(path)
                || "zombie_head".equals(path) || "player_head".equals(path)) return path + ".png";
        return null;
    }
}
