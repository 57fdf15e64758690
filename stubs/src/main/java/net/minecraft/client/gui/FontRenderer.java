// Stand-in for the 1.7.10/1.12.2 FontRenderer; only a type here.
package net.minecraft.client.gui;

public class FontRenderer {
}
