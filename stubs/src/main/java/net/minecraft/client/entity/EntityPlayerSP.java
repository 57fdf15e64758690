// Stand-in for the 1.7.10/1.12.2 client player (MCP names): every value comes from the world file.
package net.minecraft.client.entity;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.util.EnumHandSide;
import net.minecraft.util.FoodStats;
import standin.host.World;

public class EntityPlayerSP {
    private final World world;
    public double posX, posY, posZ;
    public float rotationYaw;
    public float experience;
    public int experienceLevel;
    public InventoryPlayer inventory;

    public EntityPlayerSP(World world) {
        this.world = world;
        this.inventory = new InventoryPlayer(world);
        this.rotationYaw = world.yaw;
        this.experience = world.xpProgress;
        this.experienceLevel = world.xpLevel;
        moved();
    }

    /** Host side: takes the world file's current position. */
    public void moved() {
        posX = world.x;
        posY = world.y;
        posZ = world.z;
    }

    public float getHealth() { return world.health; }
    public float getMaxHealth() { return world.maxHealth; }
    public float getAbsorptionAmount() { return world.absorption; }
    public int getTotalArmorValue() { return world.armor; }
    public int getAir() { return world.air; }
    /**
     * Builds a new FoodStats on each call, while the game's player returns the one it keeps.
     */
    public FoodStats getFoodStats() { return new FoodStats(world.food); }
    public EnumHandSide getPrimaryHand() { return "left".equalsIgnoreCase(world.mainArm) ? EnumHandSide.LEFT : EnumHandSide.RIGHT; }
}
