// Stand-in for Minecraft's ScreenRectangle (a parameter type of the Legacy4J mixin target).
package net.minecraft.client.gui.navigation;

public class ScreenRectangle {
}
