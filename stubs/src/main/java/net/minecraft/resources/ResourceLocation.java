// Stand-in for Minecraft's ResourceLocation ("namespace:path").
package net.minecraft.resources;

public class ResourceLocation {
    private final String value;

    /**
     * Stores the string unparsed and unchecked.
     */
    public ResourceLocation(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
