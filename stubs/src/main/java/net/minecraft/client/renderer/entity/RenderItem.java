// Stand-in for the 1.7.10/1.12.2 item renderer: draws the item as a coloured square through real GL.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.item.ItemStack;
import standin.host.Gl;

public class RenderItem {
    private static final RenderItem INSTANCE = new RenderItem();

    public static RenderItem getInstance() {
        return INSTANCE;
    }

    /** 1.12.2 form. */
    public void renderItemAndEffectIntoGUI(ItemStack stack, int x, int y) {
        Gl.drawGuiSquare(x, y, stack.color());
    }

    /** 1.7.10 form. */
    public void renderItemAndEffectIntoGUI(FontRenderer font, TextureManager textures, ItemStack stack, int x, int y) {
        Gl.drawGuiSquare(x, y, stack.color());
    }
}
