// Stand-in for the 1.7.10/1.12.2 GuiButton (SRG names): id and label.
package net.minecraft.client.gui;

public class GuiButton {
    public int field_146127_k;
    public String field_146126_j;

    /**
     * Position and size are dropped here; the game's button keeps them.
     */
    public GuiButton(int id, int x, int y, int width, int height, String text) {
        this.field_146127_k = id;
        this.field_146126_j = text;
    }
}
