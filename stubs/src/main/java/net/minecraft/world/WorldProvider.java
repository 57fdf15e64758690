// Stand-in for the 1.7.10/1.12.2 WorldProvider: the dimension id.
package net.minecraft.world;

public class WorldProvider {
    public int dimensionId;

    public WorldProvider(String dimension) {
        dimensionId = dimension.endsWith("the_nether") ? -1 : dimension.endsWith("the_end") ? 1 : 0;
    }

    public int getDimension() {
        return dimensionId;
    }
}
