// Stand-in for Minecraft's BlockState: a block id and its map colour.
package net.minecraft.world.level.block.state;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.level.material.MapColor;

public class BlockState {
    private final String id;

    public BlockState(String id) {
        this.id = id;
    }

    public MapColor getMapColor(ClientLevel level, BlockPos pos) {
        return MapColor.forBlock(id);
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
