// Stand-in for Forge 1.7.10's init event.
package cpw.mods.fml.common.event;

public class FMLInitializationEvent {
}
