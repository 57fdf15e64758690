// Stand-in for Minecraft's ItemStack, built from one world-file item line.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import standin.host.World;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);
    private final World.ItemLine line;

    private ItemStack(World.ItemLine line) {
        this.line = line;
    }

    public static ItemStack of(World.ItemLine line) {
        return line == null ? EMPTY : new ItemStack(line);
    }

    public boolean isEmpty() { return line == null || line.count <= 0; }
    /**
     * Each call makes a new Item, so == checks fail; Minecraft returns one shared instance per
     * item.
     */
    public Item getItem() { return new Item(line == null ? "minecraft:air" : line.id); }
    public int getCount() { return line == null ? 0 : line.count; }
    public int getDamageValue() { return line == null ? 0 : line.damage; }
    public int getMaxDamage() { return line == null ? 0 : line.maxDamage; }
    public Component getHoverName() { return Component.literal(line == null ? "Air" : line.name); }
    public int color() { return line == null ? 0 : line.color(); }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
