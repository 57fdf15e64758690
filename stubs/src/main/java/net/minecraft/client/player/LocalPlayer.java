// Stand-in for Minecraft's client player: every value comes from the world file.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import standin.host.World;

public class LocalPlayer {
    private final World world;
    private final ClientLevel level;
    private final Inventory inventory;
    public float experienceProgress;
    public int experienceLevel;

    public LocalPlayer(World world, ClientLevel level) {
        this.world = world;
        this.level = level;
        this.inventory = new Inventory(world);
        this.experienceProgress = world.xpProgress;
        this.experienceLevel = world.xpLevel;
    }

    public float getHealth() { return world.health; }
    public float getMaxHealth() { return world.maxHealth; }
    public float getAbsorptionAmount() { return world.absorption; }
    public int getArmorValue() { return world.armor; }
    /**
     * Builds a new FoodData on every call here, unlike Minecraft, which returns the player's
     * single persistent instance.
     */
    public FoodData getFoodData() { return new FoodData(world.food); }
    public int getAirSupply() { return world.air; }
    public int getMaxAirSupply() { return world.maxAir; }
    public Inventory getInventory() { return inventory; }
    public ItemStack getOffhandItem() { return inventory.offhand.get(0); }
    public HumanoidArm getMainArm() { return "left".equalsIgnoreCase(world.mainArm) ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }
    public double getX() { return world.x; }
    public double getY() { return world.y; }
    public double getZ() { return world.z; }
    public float getYRot() { return world.yaw; }
    public ClientLevel level() { return level; }
}
