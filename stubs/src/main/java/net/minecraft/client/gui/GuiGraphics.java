// Stand-in for Minecraft's GuiGraphics: records the text it is given (with its position) and draws
// each item as a 16x16 square in the item's colour through real GL (see standin.host.Gl).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import standin.host.Gl;

public class GuiGraphics {
    /** Each drawn text as {text, x, y}. */
    public final List<Object[]> texts = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        texts.add(new Object[]{text, x, y});
        return x + font.width(text);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        Gl.drawGuiSquare(x, y, stack.color());
    }

    public void flush() {
    }
}
