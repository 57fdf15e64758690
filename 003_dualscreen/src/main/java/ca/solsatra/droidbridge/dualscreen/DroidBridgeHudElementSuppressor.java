package ca.solsatra.droidbridge.dualscreen;

import net.fabricmc.api.ClientModInitializer;

/**
 * Legacy Fabric entrypoint; only logs a startup notice.
 */
public final class DroidBridgeHudElementSuppressor implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        System.out.println("[DroidBridgeDualScreen] Fabric legacy HUD suppression active in mod: top hotbar + survival status bars");
    }
}
