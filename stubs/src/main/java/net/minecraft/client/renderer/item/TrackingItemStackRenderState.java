// Stand-in for Minecraft's TrackingItemStackRenderState (a parameter type of the Legacy4J mixin target).
package net.minecraft.client.renderer.item;

public class TrackingItemStackRenderState {
}
