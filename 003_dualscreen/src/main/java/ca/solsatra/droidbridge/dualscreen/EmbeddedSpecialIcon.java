/*
 * Looks up a bundled PNG icon for a block id. resourceName lowercases the id, drops any namespace
 * prefix and maps only scaffolding, banner ids and a fixed list to file names; resolve reads that
 * classpath resource into bytes. A miss, a read failure or content that is not PNG yields null.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

public final class EmbeddedSpecialIcon {
    private EmbeddedSpecialIcon() { }

    public static byte[] resolve(String rawId) {
        final String entry = resourceName(rawId);
        if (entry == null) return null;
        InputStream input = null;
        try {
            input = EmbeddedSpecialIcon.class.getClassLoader().getResourceAsStream("assets/droidbridge_dualscreen/reference_icons/" + entry);
            if (input == null) return null;
            final ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
            final byte[] buffer = new byte[4096];
            // Reads until end of stream, which is signalled by -1, skipping zero-length reads.
            for (int read; (read = input.read(buffer)) >= 0;)
                if (read > 0) output.write(buffer, 0, read);
            final byte[] png = output.toByteArray();
            // The mask turns the signed byte into 0..255 so it can equal 0x89; together with "PNG"
            // this matches the first four bytes of the PNG signature.
            return png.length > 8 && (png[0] & 0xff) == 0x89 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G' ? png : null;
        } catch (Throwable error) {
            return null;
        } finally {
            // Close errors are swallowed so they cannot replace the value already returned.
            if (input != null) try { input.close(); } catch (Throwable ignored) { }
        }
    }

    private static String resourceName(String rawId) {
        if (rawId == null) return null;
        final String full = rawId.trim().toLowerCase(Locale.ROOT);
        final int colon = full.indexOf(':');
        // Only text after the first colon counts, so "ns:lectern" gives "lectern".
        final String block = colon >= 0 ? full.substring(colon + 1) : full;
        if ("scaffolding".equals(block)) return "scaffolding.png";
        // Any id ending in "_banner", such as "red_banner", maps straight to "red_banner.png"
        // without being checked against the list.
        if (block.endsWith("_banner")) return block + ".png";
        for (String proven : new String[]{
                "decorated_pot",
                "stonecutter",
                "lectern",
                "sculk_sensor",
                "flower_pot",
                "dragon_head",
                "wither_skeleton_skull",
                "skeleton_skull",
                "creeper_head",
                "piglin_head",
                "zombie_head",
                "player_head"
        }) {
            if (proven.equals(block)) return block + ".png";
        }
        return null;
    }
}
