// Stand-in for Fabric API's ids of the vanilla HUD elements, in vanilla draw order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.ResourceLocation;

public final class VanillaHudElements {
    public static final ResourceLocation MISC_OVERLAYS = id("misc_overlays");
    public static final ResourceLocation CROSSHAIR = id("crosshair");
    public static final ResourceLocation SPECTATOR_MENU = id("spectator_menu");
    public static final ResourceLocation HOTBAR = id("hotbar");
    public static final ResourceLocation ARMOR_BAR = id("armor_bar");
    public static final ResourceLocation HEALTH_BAR = id("health_bar");
    public static final ResourceLocation FOOD_BAR = id("food_bar");
    public static final ResourceLocation AIR_BAR = id("air_bar");
    public static final ResourceLocation MOUNT_HEALTH = id("mount_health");
    public static final ResourceLocation INFO_BAR = id("info_bar");
    public static final ResourceLocation EXPERIENCE_LEVEL = id("experience_level");
    public static final ResourceLocation HELD_ITEM_TOOLTIP = id("held_item_tooltip");
    public static final ResourceLocation SPECTATOR_TOOLTIP = id("spectator_tooltip");
    public static final ResourceLocation STATUS_EFFECTS = id("status_effects");
    public static final ResourceLocation BOSS_BAR = id("boss_bar");
    public static final ResourceLocation SLEEP = id("sleep");
    public static final ResourceLocation DEMO_TIMER = id("demo_timer");
    public static final ResourceLocation DEBUG_HUD = id("debug_hud");
    public static final ResourceLocation SCOREBOARD = id("scoreboard");
    public static final ResourceLocation OVERLAY_MESSAGE = id("overlay_message");
    public static final ResourceLocation TITLE_AND_SUBTITLE = id("title_and_subtitle");
    public static final ResourceLocation CHAT = id("chat");
    public static final ResourceLocation PLAYER_LIST = id("player_list");
    public static final ResourceLocation SUBTITLES = id("subtitles");

    private VanillaHudElements() {
    }

    /**
     * Unlike Fabric API's constants, each id here also registers a placeholder element that only
     * records its name, so HudElementRegistry holds the vanilla elements in field order.
     */
    private static ResourceLocation id(String path) {
        ResourceLocation id = new ResourceLocation("minecraft:" + path);
        HudElementRegistry.addVanilla(id);
        return id;
    }
}
