/*
 * Builds a settings screen of nine stacked buttons, eight of which each flip one boolean setting
 * held by DroidBridgeLegacyHudConfig or DroidBridgeForge1122Mod, and one "Done" button that
 * reopens the parent screen. Button ids, not positions, tie each button to its setting in
 * func_146284_a. Every label is rebuilt from the live setting, so button text always reflects the
 * stored value rather than a cached copy.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

public final class DroidBridgeForge1122ConfigScreen extends GuiScreen {
    /**
     * Screen handed back on "Done"; may be null if the caller passed null.
     */
    private final GuiScreen parent;

    public DroidBridgeForge1122ConfigScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_() {
        // Clearing first keeps repeated calls from stacking duplicate buttons.
        field_146292_n.clear();
        // Offsetting by half of the 200-wide buttons centers them on field_146294_l / 2.
        int x = field_146294_l / 2 - 100;
        int spacing = 22;
        // Start a quarter down the screen, but move up so all nine rows fit; never above 40.
        int y = Math.max(40, Math.min(field_146295_m / 4, Math.max(40, field_146295_m - spacing * 9 - 2)));

        // Ids do not follow row order (101 and 102 sit in rows six and seven), so any new button
        // needs an unused id and a matching case below.
        field_146292_n.add(new GuiButton(100, x, y + spacing * 0, 200, 20, hudLabel()));
        field_146292_n.add(new GuiButton(103, x, y + spacing * 1, 200, 20, legacyHudLabel()));
        field_146292_n.add(new GuiButton(104, x, y + spacing * 2, 200, 20, healthLabel()));
        field_146292_n.add(new GuiButton(105, x, y + spacing * 3, 200, 20, hungerLabel()));
        field_146292_n.add(new GuiButton(106, x, y + spacing * 4, 200, 20, armorLabel()));
        field_146292_n.add(new GuiButton(107, x, y + spacing * 5, 200, 20, airLabel()));
        field_146292_n.add(new GuiButton(101, x, y + spacing * 6, 200, 20, mapLabel()));
        field_146292_n.add(new GuiButton(102, x, y + spacing * 7, 200, 20, coordinatesLabel()));
        field_146292_n.add(new GuiButton(200, x, y + spacing * 8, 200, 20, "Done"));
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        // A null button is ignored with no setting changed.
        if (button == null) return;
        // Each toggle case writes the inverse of the current value through the setter, then
        // rewrites only this button's text so the label matches without rebuilding the list;
        // unknown ids fall through and do nothing.
        switch (button.field_146127_k) {
            case 100:
                DroidBridgeLegacyHudConfig.setHideExternalHud(!DroidBridgeLegacyHudConfig.hideExternalHud());
                button.field_146126_j = hudLabel();
                break;
            case 101:
                DroidBridgeForge1122Mod.setMapEnabledSetting(!DroidBridgeForge1122Mod.isMapEnabledSetting());
                button.field_146126_j = mapLabel();
                break;
            case 102:
                DroidBridgeForge1122Mod.setCoordinatesEnabledSetting(!DroidBridgeForge1122Mod.isCoordinatesEnabledSetting());
                button.field_146126_j = coordinatesLabel();
                break;
            case 103:
                DroidBridgeLegacyHudConfig.setLegacyHud(!DroidBridgeLegacyHudConfig.legacyHud());
                button.field_146126_j = legacyHudLabel();
                break;
            case 104:
                DroidBridgeLegacyHudConfig.setShowHealth(!DroidBridgeLegacyHudConfig.showHealth());
                button.field_146126_j = healthLabel();
                break;
            case 105:
                DroidBridgeLegacyHudConfig.setShowHunger(!DroidBridgeLegacyHudConfig.showHunger());
                button.field_146126_j = hungerLabel();
                break;
            case 106:
                DroidBridgeLegacyHudConfig.setShowArmor(!DroidBridgeLegacyHudConfig.showArmor());
                button.field_146126_j = armorLabel();
                break;
            case 107:
                DroidBridgeLegacyHudConfig.setShowAir(!DroidBridgeLegacyHudConfig.showAir());
                button.field_146126_j = airLabel();
                break;
            case 200:
                // Skipped when field_146297_k is null, leaving this screen open.
                if (field_146297_k != null) field_146297_k.func_147108_a(parent);
                break;
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        // White title and grey subtitle, each centered horizontally at heights 18 and 31, above
        // the first button row, which starts no higher than 40.
        func_73732_a(field_146289_q, "DroidBridge Dual Screen HUD", field_146294_l / 2, 18, 0xFFFFFF);
        func_73732_a(field_146289_q, "Minecraft 1.12.2 Forge - 0.9.12", field_146294_l / 2, 31, 0xA0A0A0);
        // The super call runs after the text is drawn.
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    /**
     * Settings shown as "On"/"Off" use this helper, while the HUD, map and coordinates labels use
     * "Shown"/"Hidden".
     */
    private static String onOff(boolean value) { return value ? "On" : "Off"; }
    /**
     * Reads inverted: hideExternalHud() true yields "Hidden".
     */
    private static String hudLabel() { return "External Minecraft HUD: " + (DroidBridgeLegacyHudConfig.hideExternalHud() ? "Hidden" : "Shown"); }
    private static String legacyHudLabel() { return "Legacy HUD: " + onOff(DroidBridgeLegacyHudConfig.legacyHud()); }
    private static String healthLabel() { return "Health: " + onOff(DroidBridgeLegacyHudConfig.showHealth()); }
    private static String hungerLabel() { return "Hunger: " + onOff(DroidBridgeLegacyHudConfig.showHunger()); }
    private static String armorLabel() { return "Armor: " + onOff(DroidBridgeLegacyHudConfig.showArmor()); }
    private static String airLabel() { return "Air: " + onOff(DroidBridgeLegacyHudConfig.showAir()); }
    private static String mapLabel() { return "Exploration Map: " + (DroidBridgeForge1122Mod.isMapEnabledSetting() ? "Shown" : "Hidden"); }
    private static String coordinatesLabel() { return "Player Coordinates: " + (DroidBridgeForge1122Mod.isCoordinatesEnabledSetting() ? "Shown" : "Hidden"); }
}
