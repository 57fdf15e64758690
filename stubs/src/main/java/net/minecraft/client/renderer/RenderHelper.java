// Stand-in for the 1.7.10/1.12.2 RenderHelper; item lighting has no effect on the stand-in squares.
package net.minecraft.client.renderer;

public final class RenderHelper {
    private RenderHelper() {
    }

    public static void enableGUIStandardItemLighting() {
    }

    public static void disableStandardItemLighting() {
    }
}
