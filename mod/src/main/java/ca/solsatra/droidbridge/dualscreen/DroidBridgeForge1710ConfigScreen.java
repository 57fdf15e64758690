/*
 * Builds an in-game options screen whose buttons each flip one dual-screen setting and then
 * relabel themselves from the value read back. Button IDs link the layout to the click handler, so
 * an ID added in one place needs its matching entry in the other. The six HUD flags go straight to
 * DroidBridge1710Config, while the map and coordinates toggles go through
 * DroidBridgeForge1710Mod's setting methods. The Done button hands control back to the screen
 * passed to the constructor.
 */
package ca.solsatra.droidbridge.dualscreen;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

public final class DroidBridgeForge1710ConfigScreen extends GuiScreen {
    private final GuiScreen parent;
    public DroidBridgeForge1710ConfigScreen(GuiScreen parent) { this.parent = parent; }

	@Override
	public void func_73866_w_() {
		this.field_146292_n.clear();
		// Subtracting 100 from half of field_146294_l centres the 200-wide buttons on that
		// midpoint.
		int x = this.field_146294_l / 2 - 100;
		int step = 22;
		int y0 = this.field_146295_m / 4;
		int minimumTop = 40;
		int rows = 9;
		int topInset = 2;
		// The top row starts at field_146295_m / 4, pulled up so that nine 22-pixel rows plus 2
		// fit, but never above 40, which keeps buttons under the text lines at 18 and 31. With
		// 240: min(60, 40) gives 40; with 480: min(120, 280) gives 120; with 200 the floor of 40
		// wins.
		int y = Math.max(minimumTop, Math.min(y0, this.field_146295_m - rows * step - topInset));

		// Screen order differs from ID order: map and coordinates use 101 and 102 but sit in rows
		// seven and eight.
		this.field_146292_n.add(new GuiButton(100, x, y + 0 * step, 200, 20, hudLabel()));
		this.field_146292_n.add(new GuiButton(103, x, y + 1 * step, 200, 20, legacyHudLabel()));
		this.field_146292_n.add(new GuiButton(104, x, y + 2 * step, 200, 20, healthLabel()));
		this.field_146292_n.add(new GuiButton(105, x, y + 3 * step, 200, 20, hungerLabel()));
		this.field_146292_n.add(new GuiButton(106, x, y + 4 * step, 200, 20, armorLabel()));
		this.field_146292_n.add(new GuiButton(107, x, y + 5 * step, 200, 20, airLabel()));
		this.field_146292_n.add(new GuiButton(101, x, y + 6 * step, 200, 20, mapLabel()));
		this.field_146292_n.add(new GuiButton(102, x, y + 7 * step, 200, 20, coordinatesLabel()));
		this.field_146292_n.add(new GuiButton(200, x, y + 8 * step, 200, 20, "Done"));
	}

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button == null) return;
        // Cases match the IDs given to the buttons in func_73866_w_. Each case reads the current
        // value, writes its negation and then rebuilds the label by reading again, so a write that
        // failed silently leaves the label unchanged.
        switch (button.field_146127_k) {
            case 100: DroidBridge1710Config.setHideExternalHud(!DroidBridge1710Config.hideExternalHud()); button.field_146126_j = hudLabel(); break;
			case 101: DroidBridgeForge1710Mod.setMapEnabledSetting(!DroidBridgeForge1710Mod.isMapEnabledSetting()); button.field_146126_j = mapLabel(); break;
			case 102: DroidBridgeForge1710Mod.setCoordinatesEnabledSetting(!DroidBridgeForge1710Mod.isCoordinatesEnabledSetting()); button.field_146126_j = coordinatesLabel(); break;
            case 103: DroidBridge1710Config.setLegacyHud(!DroidBridge1710Config.legacyHud()); button.field_146126_j = legacyHudLabel(); break;
            case 104: DroidBridge1710Config.setShowHealth(!DroidBridge1710Config.showHealth()); button.field_146126_j = healthLabel(); break;
            case 105: DroidBridge1710Config.setShowHunger(!DroidBridge1710Config.showHunger()); button.field_146126_j = hungerLabel(); break;
            case 106: DroidBridge1710Config.setShowArmor(!DroidBridge1710Config.showArmor()); button.field_146126_j = armorLabel(); break;
            case 107: DroidBridge1710Config.setShowAir(!DroidBridge1710Config.showAir()); button.field_146126_j = airLabel(); break;
            case 200: if (this.field_146297_k != null) this.field_146297_k.func_147108_a(parent); break;
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        this.func_146276_q_();
        this.func_73732_a(this.field_146289_q, "DroidBridge Dual Screen HUD", this.field_146294_l / 2, 18, 0xFFFFFF);
        this.func_73732_a(this.field_146289_q, "Minecraft 1.7.10 Forge - 0.9.11", this.field_146294_l / 2, 31, 0xA0A0A0);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    private static String onOff(boolean value) { return value ? "On" : "Off"; }
    /**
     * Labels reread the config on every call. The wording is reversed here: hideExternalHud true
     * shows "Hidden", whereas for map and coordinates true shows "Shown".
     */
    private static String hudLabel() { return "External Minecraft HUD: " + (DroidBridge1710Config.hideExternalHud() ? "Hidden" : "Shown"); }
    private static String legacyHudLabel() { return "Legacy HUD: " + onOff(DroidBridge1710Config.legacyHud()); }
    private static String healthLabel() { return "Health: " + onOff(DroidBridge1710Config.showHealth()); }
    private static String hungerLabel() { return "Hunger: " + onOff(DroidBridge1710Config.showHunger()); }
    private static String armorLabel() { return "Armor: " + onOff(DroidBridge1710Config.showArmor()); }
    private static String airLabel() { return "Air: " + onOff(DroidBridge1710Config.showAir()); }
	private static String mapLabel() { return "Exploration Map: " + (DroidBridgeForge1710Mod.isMapEnabledSetting() ? "Shown" : "Hidden"); }
	private static String coordinatesLabel() { return "Player Coordinates: " + (DroidBridgeForge1710Mod.isCoordinatesEnabledSetting() ? "Shown" : "Hidden"); }
}
