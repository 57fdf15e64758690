// Stand-in for Forge 1.7.10's FML handler: its bus carries the tick events.
package cpw.mods.fml.common;

import net.minecraftforge.common.MinecraftForge;

public final class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();
    private final MinecraftForge.Bus bus = new MinecraftForge.Bus();

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    public MinecraftForge.Bus bus() {
        return bus;
    }
}
