// Stand-in for the 1.7.10/1.12.2 player inventory (MCP names): hotbar and offhand from the world file.
package net.minecraft.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import standin.host.World;

public class InventoryPlayer {
    public final List<ItemStack> mainInventory = new ArrayList<ItemStack>();
    public final List<ItemStack> offHandInventory = new ArrayList<ItemStack>();
    public int currentItem;

    public InventoryPlayer(World world) {
        currentItem = world.selected;
        for (int i = 0; i < 36; i++) {
            mainInventory.add(new ItemStack(i < world.hotbar.length ? world.hotbar[i] : null));
        }
        offHandInventory.add(new ItemStack(world.offhand));
    }
}
