// Stand-in for Minecraft's player inventory: hotbar and offhand from the world file.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import standin.host.World;

public class Inventory {
    public int selected;
    public final List<ItemStack> items = new ArrayList<>();
    public final List<ItemStack> offhand = new ArrayList<>();

    public Inventory(World world) {
        this.selected = world.selected;
        for (int i = 0; i < 36; i++) {
            items.add(ItemStack.of(i < world.hotbar.length ? world.hotbar[i] : null));
        }
        offhand.add(ItemStack.of(world.offhand));
    }

    /**
     * Past slot 35 gives EMPTY here; Minecraft maps armour and offhand too.
     */
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }
}
