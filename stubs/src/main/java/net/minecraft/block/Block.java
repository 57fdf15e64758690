// Stand-in for the 1.7.10/1.12.2 Block: its name and map colour (the modern stand-in table).
package net.minecraft.block;

import net.minecraft.block.material.MapColor;
import net.minecraft.util.ResourceLocation;

public class Block {
    private final String id;

    public Block(String id) {
        this.id = id;
    }

    public ResourceLocation getRegistryName() {
        return new ResourceLocation(id);
    }

    public String getUnlocalizedName() {
        return "tile." + id.substring(id.indexOf(':') + 1);
    }

    public MapColor getMapColor(int meta) {
        return new MapColor(net.minecraft.world.level.material.MapColor.forBlock(id).col);
    }
}
