/*
 * Registers the options screen with Forge's mod-config hook. mainConfigGuiClass names
 * DroidBridgeForge1710ConfigScreen, whose constructor takes the parent screen, and no runtime
 * option categories are offered.
 */
package ca.solsatra.droidbridge.dualscreen;

import cpw.mods.fml.client.IModGuiFactory;

import java.util.Collections;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

public final class DroidBridgeForge1710GuiFactory implements IModGuiFactory {
	public DroidBridgeForge1710GuiFactory() { }
	@Override public void initialize(Minecraft minecraft) { }
	@Override public Class <? extends GuiScreen> mainConfigGuiClass() { return DroidBridgeForge1710ConfigScreen.class; }
	@Override public Set <RuntimeOptionCategoryElement> runtimeGuiCategories() { return Collections.emptySet(); }
	/**
	 * Returns null, which matches the empty category set above.
	 */
	@Override public RuntimeOptionGuiHandler getHandlerFor(RuntimeOptionCategoryElement element) { return null; }
}
