// Stand-in for 1.12.2's block state (a class here; callers reach it by reflection only).
package net.minecraft.block.state;

import net.minecraft.block.Block;
import net.minecraft.block.material.MapColor;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.util.math.BlockPos;

public class IBlockState {
    private final Block block;

    public IBlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public MapColor getMapColor(WorldClient world, BlockPos pos) {
        return block.getMapColor(0);
    }
}
