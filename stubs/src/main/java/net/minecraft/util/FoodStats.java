// Stand-in for the 1.7.10/1.12.2 FoodStats.
package net.minecraft.util;

public class FoodStats {
    /**
     * Fixed here, whereas the real food level changes with eating and hunger.
     */
    private final int foodLevel;

    public FoodStats(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public int getFoodLevel() {
        return foodLevel;
    }
}
