// Stand-in for 1.12.2's EnumHandSide.
package net.minecraft.util;

public enum EnumHandSide { LEFT, RIGHT }
