/*
 * Decides from an item identifier string whether the item needs GUI atlas capture, matching a
 * fixed set of vanilla item names and name suffixes.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.util.Locale;

/** Compact item identifiers that need GUI atlas capture. */
public final class DroidBridge26CompactItems {
    private DroidBridge26CompactItems() {
    }

    /**
     * Example: " Minecraft:Oak_Button" normalizes to oak_button and matches; any other namespace,
     * an empty id or air returns false.
     */
    public static boolean needsGuiAtlas(String rawItemId) {
        if (rawItemId == null)
            return false;
        String id = rawItemId.trim().toLowerCase(Locale.ROOT);
        if (id.startsWith("minecraft:"))
            id = id.substring("minecraft:".length());
        else if (id.indexOf(':') >= 0)
            return false;
        if (id.isEmpty() || id.equals("air"))
            return false;
        return id.endsWith("_button")
                || id.endsWith("_trapdoor")
                || id.endsWith("_pressure_plate")
                || id.endsWith("_torch")
                || id.equals("torch")
                || id.endsWith("_rail")
                || id.equals("rail")
                || id.equals("lever")
                || id.equals("tripwire_hook");
    }
}
