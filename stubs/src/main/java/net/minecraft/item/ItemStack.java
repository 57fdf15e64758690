// Stand-in for the 1.7.10/1.12.2 ItemStack (fields of 1.7.10, methods of both), from one world-file item.
package net.minecraft.item;

import standin.host.World;

public class ItemStack {
    private final World.ItemLine line;
    public int stackSize;
    public int itemDamage;

    public ItemStack(World.ItemLine line) {
        this.line = line;
        this.stackSize = line == null ? 0 : line.count;
        this.itemDamage = line == null ? 0 : line.damage;
    }

    public boolean isEmpty() { return line == null || stackSize <= 0; }
    public int getCount() { return stackSize; }
    public int getItemDamage() { return itemDamage; }
    public int getMaxDamage() { return line == null ? 0 : line.maxDamage; }
    /**
     * Rebuilds from the world-file line, so changed stackSize or itemDamage is not carried over,
     * unlike the game's copy.
     */
    public ItemStack copy() { return new ItemStack(line); }
    public Item getItem() { return line == null ? null : new Item(line.id); }
    public String getDisplayName() { return line == null ? "Air" : line.name; }
    public String getUnlocalizedName() { return line == null ? "tile.air" : getItem().getUnlocalizedName(); }
    public Object getTagCompound() { return null; }
    public int color() { return line == null ? 0 : line.color(); }
}
