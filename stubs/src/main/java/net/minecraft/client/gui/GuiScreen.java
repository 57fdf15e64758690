// Stand-in for the 1.7.10/1.12.2 GuiScreen (SRG names): buttons, size, init/draw/action hooks;
// pressButton is the host's click.
package net.minecraft.client.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public class GuiScreen {
    protected List<GuiButton> field_146292_n = new ArrayList<GuiButton>();
    public int field_146294_l;
    public int field_146295_m;
    public Minecraft field_146297_k;
    protected FontRenderer field_146289_q = new FontRenderer();

    public void func_146280_a(Minecraft mc, int width, int height) {
        this.field_146297_k = mc;
        this.field_146294_l = width;
        this.field_146295_m = height;
        this.field_146292_n.clear();
        func_73866_w_();
    }

    public List<GuiButton> buttons() {
        return field_146292_n;
    }

    public void func_73866_w_() {
    }

    protected void func_146284_a(GuiButton button) throws IOException {
    }

    public void pressButton(GuiButton button) throws IOException {
        func_146284_a(button);
    }

    /**
     * Empty here, while the real drawScreen draws the screen's buttons and labels.
     */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    }

    public void func_146276_q_() {
    }

    /**
     * Draws nothing here, unlike the real drawCenteredString.
     */
    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {
    }
}
