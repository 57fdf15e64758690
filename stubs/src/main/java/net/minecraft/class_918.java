// Stand-in for Minecraft 1.16.5's ItemRenderer under its intermediary name: draws the item as a coloured
// square through real GL (see standin.host.Gl).
package net.minecraft;

import net.minecraft.world.item.ItemStack;
import standin.host.Gl;

public class class_918 {
    /** renderInGuiWithOverrides(ItemStack, int, int) */
    public void method_4023(ItemStack stack, int x, int y) {
        Gl.drawGuiSquare(x, y, stack.color());
    }
}
