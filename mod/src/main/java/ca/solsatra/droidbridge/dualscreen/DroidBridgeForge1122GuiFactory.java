/*
 * Supplies the Forge config GUI hook: it reports that a config screen exists, creates a
 * DroidBridgeForge1122ConfigScreen wrapping the given parent screen, and offers no runtime option
 * categories.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.util.Collections;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.client.IModGuiFactory;

public final class DroidBridgeForge1122GuiFactory implements IModGuiFactory {
    @Override
    public void initialize(Minecraft minecraftInstance) {
    }

    @Override
    public boolean hasConfigGui() {
        return true;
    }

    @Override
    public GuiScreen createConfigGui(GuiScreen parentScreen) {
        return new DroidBridgeForge1122ConfigScreen(parentScreen);
    }

    @Override
    public Set<IModGuiFactory.RuntimeOptionCategoryElement> runtimeGuiCategories() {
        return Collections.emptySet();
    }
}
