// Stand-in for Forge 1.20.1's config screen extension point.
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ConfigScreenHandler {
    private ConfigScreenHandler() {
    }

    /**
     * Forge's is a record; this class's equals compares identity.
     */
    public static final class ConfigScreenFactory {
        private final BiFunction<Minecraft, Screen, Screen> screenFunction;

        public ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
            this.screenFunction = screenFunction;
        }

        public BiFunction<Minecraft, Screen, Screen> screenFunction() {
            return screenFunction;
        }
    }
}
