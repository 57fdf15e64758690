// Stand-in for Minecraft's FoodData.
package net.minecraft.world.food;

public class FoodData {
    private final int foodLevel;

    public FoodData(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public int getFoodLevel() {
        return foodLevel;
    }
}
