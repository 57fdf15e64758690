// Stand-in for Minecraft's GuiGraphics: records what is drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public final List<String> drawn = new ArrayList<>();

    public int guiWidth() {
        return standin.host.World.current().guiWidth;
    }

    public int guiHeight() {
        return standin.host.World.current().guiHeight;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add("fill " + x1 + "," + y1 + "," + x2 + "," + y2);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        drawn.add(text);
        return x + text.length() * 6;
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawn.add(text);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawn.add(text.getString());
    }

    public void renderItem(ItemStack stack, int x, int y) {
        drawn.add("item " + stack.id() + " " + x + "," + y);
    }

    public void flush() {
    }
}
