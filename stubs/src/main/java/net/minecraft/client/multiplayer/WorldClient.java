// Stand-in for the 1.7.10/1.12.2 client world: blocks and heights from the world file's terrain.
package net.minecraft.client.multiplayer;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldProvider;
import standin.host.World;

public class WorldClient {
    private final World world;
    public WorldProvider provider;

    public WorldClient(World world) {
        this.world = world;
        this.provider = new WorldProvider(world.dimension);
    }

    public int getHeightValue(int x, int z) { return world.topY(x, z) + 1; }
    public Block getBlock(int x, int y, int z) { return new Block(world.blockAt(x, y, z)); }
    /**
     * Always 0 here, whatever block is there, unlike the game.
     */
    public int getBlockMetadata(int x, int y, int z) { return 0; }
    public int getHeight(int x, int z) { return getHeightValue(x, z); }
    public IBlockState getBlockState(BlockPos pos) { return new IBlockState(getBlock(pos.getX(), pos.getY(), pos.getZ())); }
}
