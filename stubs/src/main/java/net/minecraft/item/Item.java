// Stand-in for the 1.7.10/1.12.2 Item: registry name (1.12.2) and numeric id (1.7.10).
package net.minecraft.item;

import net.minecraft.util.ResourceLocation;

public class Item {
    private static final String[] NUMERIC = {"minecraft:stone:1", "minecraft:torch:50", "minecraft:chest:54",
            "minecraft:apple:260", "minecraft:diamond_sword:276", "minecraft:stick:280", "minecraft:red_bed:355",
            "minecraft:white_banner:425", "minecraft:shield:442"};
    private final String id;

    public Item(String id) {
        this.id = id;
    }

    public static int getIdFromItem(Item item) {
        for (String entry : NUMERIC) {
            if (entry.startsWith(item.id + ":")) {
                return Integer.parseInt(entry.substring(item.id.length() + 1));
            }
        }
        // Unlisted items get 1000 plus the hash's low ten bits (1000 to 2023), not a registry id.
        return 1000 + (item.id.hashCode() & 1023);
    }

    public ResourceLocation getRegistryName() {
        return new ResourceLocation(id);
    }

    public String getUnlocalizedName() {
        return "item." + id.substring(id.indexOf(':') + 1);
    }
}
