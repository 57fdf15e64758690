// Stand-in for Minecraft's client level: block states and heights come from the world file's terrain.
package net.minecraft.client.multiplayer;

import net.minecraft.util.math.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import standin.host.World;

public class ClientLevel {
    private final World world;

    public ClientLevel(World world) {
        this.world = world;
    }

    public BlockState getBlockState(BlockPos pos) {
        return new BlockState(world.blockAt(pos.getX(), pos.getY(), pos.getZ()));
    }

    /**
     * The heightmap type is ignored here; each type gives topY plus one.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return world.topY(x, z) + 1;
    }

    public ResourceLocation dimension() {
        return new ResourceLocation(world.dimension);
    }
}
