// Stand-in for the 1.7.10/1.12.2 TextureManager; only a type here.
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
