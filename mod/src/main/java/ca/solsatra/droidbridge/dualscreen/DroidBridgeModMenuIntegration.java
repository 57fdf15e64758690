/*
 * Gives ModMenu a factory that builds the DroidBridge options screen over the given parent through
 * DroidBridgeDualScreenOptionsRuntime. If building or casting that screen throws, the factory logs
 * the exception and returns the parent itself, so the config button leaves the player on the
 * screen they came from.
 */
package ca.solsatra.droidbridge.dualscreen;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.minecraft.client.gui.screens.Screen;

/** ModMenu entrypoint: its config button opens the DroidBridge options screen over the mod list. */
public final class DroidBridgeModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> {
            try {
                return (Screen) DroidBridgeDualScreenOptionsRuntime.createScreen(parent);
            } catch (Exception e) {
                System.out.println("[DroidBridgeDualScreen] options screen could not open: " + e);
                return parent;
            }
        };
    }
}
