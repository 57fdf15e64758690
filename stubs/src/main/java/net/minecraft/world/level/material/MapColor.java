// Stand-in for Minecraft's MapColor: a small table of vanilla map colours by block id.
package net.minecraft.world.level.material;

public class MapColor {
    /** The map's shades, declared in the game's order, each scaling the colour by modifier/255. */
    public enum Brightness {
        /**
         * The game also has LOWEST (135); it is left out here.
         */
        LOW(180), NORMAL(220), HIGH(255);

        final int modifier;

        Brightness(int modifier) {
            this.modifier = modifier;
        }
    }

    public final int col;

    private MapColor(int col) {
        this.col = col;
    }

    public static MapColor forBlock(String id) {
        String path = id.substring(id.indexOf(':') + 1);
        if (path.endsWith("air")) return new MapColor(0);
        if (path.contains("water")) return new MapColor(0x4040FF);
        if (path.contains("grass")) return new MapColor(0x7FB238);
        if (path.contains("sand")) return new MapColor(0xF7E9A3);
        if (path.contains("stone") || path.contains("stairs")) return new MapColor(0x707070);
        if (path.contains("plank") || path.contains("log")) return new MapColor(0x8F7748);
        if (path.contains("dirt")) return new MapColor(0x976D4D);
        return new MapColor(0xA7A7A7);
    }

    public int calculateRGBColor(Brightness brightness) {
        int m = brightness.modifier;
        return (((col >> 16) & 255) * m / 255) << 16 | (((col >> 8) & 255) * m / 255) << 8 | (col & 255) * m / 255;
    }
}
