/*
 * Hooks the start of several methods of the targeted HUD class: one first passes through
 * DroidBridge116HudCapture.captureAndShouldHide and is skipped when that returns true, while the
 * others are skipped whenever DroidBridgeDualScreenMod.shouldHideExternalHud returns true.
 */
package ca.solsatra.droidbridge.dualscreen.mixin116;

import ca.solsatra.droidbridge.dualscreen.DroidBridge116HudCapture;
import ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_329", remap = false)
public abstract class DroidBridge116InGameHudMixin {
    /**
     * With require = 0, a method name that matches nothing does not fail mixin loading, and remap
     * = false keeps the name exactly as written.
     */
    @Inject(method = "method_1759", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void droidBridge$captureAndHideTopHotbar(CallbackInfo ci) {
        if (DroidBridge116HudCapture.captureAndShouldHide()) {
            ci.cancel();
        }
    }

    /**
     * Cancelling at HEAD skips the whole method body, and the plain CallbackInfo treats each
     * listed target as a void method.
     */
    @Inject(method = {"method_1758", "method_1760", "method_1761", "method_1765", "method_1766"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void droidBridge$hideTopStatusAndExperienceHud(CallbackInfo ci) {
        if (DroidBridgeDualScreenMod.shouldHideExternalHud()) {
            ci.cancel();
        }
    }
}
