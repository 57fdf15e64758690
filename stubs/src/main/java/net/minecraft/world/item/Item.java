// Stand-in for Minecraft's Item: an id and nothing else.
package net.minecraft.world.item;

public class Item {
    private final String id;

    public Item(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return id.substring(id.indexOf(':') + 1);
    }
}
