// Stand-in for Minecraft's built-in registries: only the item registry's key lookup.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final ItemRegistry ITEM = new ItemRegistry();

    private BuiltInRegistries() {
    }

    public static final class ItemRegistry {
        public ResourceLocation getKey(Item item) {
            return new ResourceLocation(item.id());
        }
    }
}
