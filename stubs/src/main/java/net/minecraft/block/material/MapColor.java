// Stand-in for the 1.7.10/1.12.2 MapColor: the colour value and its shaded map colour.
package net.minecraft.block.material;

public class MapColor {
    public final int colorValue;

    public MapColor(int colorValue) {
        this.colorValue = colorValue;
    }

    public int getMapColor(int shade) {
        int b = shade == 3 ? 135 : shade == 2 ? 255 : shade == 0 ? 180 : 220;
        return 0xFF000000 | (((colorValue >> 16) & 255) * b / 255) << 16 | (((colorValue >> 8) & 255) * b / 255) << 8 | (colorValue & 255) * b / 255;
    }
}
