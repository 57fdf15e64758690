// Stand-in for the 1.7.10/1.12.2 HUD overlay event (field type for 1.7.10, getType() for 1.12.2).
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class RenderGameOverlayEvent extends Event {
    public enum ElementType { ALL, HELMET, PORTAL, CROSSHAIRS, BOSSHEALTH, ARMOR, HEALTH, FOOD, AIR, HOTBAR, EXPERIENCE, TEXT, HEALTHMOUNT, JUMPBAR, CHAT, PLAYER_LIST, DEBUG }

    public final ElementType type;

    public RenderGameOverlayEvent(ElementType type) {
        this.type = type;
    }

    public ElementType getType() {
        return type;
    }

    public static class Pre extends RenderGameOverlayEvent {
        public Pre(ElementType type) {
            super(type);
        }
    }

    /**
     * Unlike Forge, setCanceled works here; Forge throws since Post is not cancelable.
     */
    public static class Post extends RenderGameOverlayEvent {
        public Post(ElementType type) {
            super(type);
        }
    }
}
