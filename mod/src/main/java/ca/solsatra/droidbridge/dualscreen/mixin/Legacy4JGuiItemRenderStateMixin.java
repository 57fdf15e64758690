/*
 * When Legacy4J compatibility is active, each GUI item render state is checked right after
 * construction to see whether it sits on a hotbar slot position. Matching items, or any item while
 * the synthetic feed is active, get setSize and setOpacity called reflectively. Matching items
 * also get their slot index stored in a field. Legacy4JCompat is then notified, and every
 * exception is swallowed so construction never fails.
 */
package ca.solsatra.droidbridge.dualscreen.mixin;

import ca.solsatra.droidbridge.dualscreen.Legacy4JCompat;
import ca.solsatra.droidbridge.dualscreen.Legacy4JSyntheticFeed;

import java.lang.reflect.Field;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;

import org.joml.Matrix3x2f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Synthetic hotbar item: forced to 16px size and full opacity. */
@Mixin(targets = "net.minecraft.client.renderer.state.gui.GuiItemRenderState", priority = 500, remap = false)
public abstract class Legacy4JGuiItemRenderStateMixin {
    protected Legacy4JGuiItemRenderStateMixin() {}

    /**
     * Runs at constructor return so the constructor cannot overwrite these values; require = 0
     * lets loading continue if the target is not matched.
     */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
    private void droidbridge$normalizeLegacySyntheticItem(Matrix3x2f pose, TrackingItemStackRenderState itemStackRenderState,
                                                          int x, int y, ScreenRectangle scissorArea, CallbackInfo ci) {
        try {
            if (!Legacy4JCompat.active()) return;
            int syntheticSlot = -1;
            // Hotbar slots sit 19px apart, starting at x = 317 or x = 4, on row y = 3.
            if (y == 3) {
                int cx = x - 317;
                // For example, x = 355 gives cx = 38, which is slot 2, while x = 488 gives slot 9
                // and is rejected.
                if (cx >= 0 && cx % 19 == 0 && cx / 19 < 9) syntheticSlot = cx / 19;
                else {
                    int continuousHotbar = x - 4;
                    if (continuousHotbar >= 0 && continuousHotbar % 19 == 0 && continuousHotbar / 19 < 9) syntheticSlot = continuousHotbar / 19;
                }
            }
            // Off-row items are still normalized while the feed is active, but they get no slot
            // index.
            if (syntheticSlot < 0 && !Legacy4JSyntheticFeed.active()) return;

            Class<?> type = this.getClass();
            // These methods are looked up on the runtime class, and a missing one skips only its
            // own step.
            try { type.getMethod("setSize", int.class).invoke(this, 16); } catch (Throwable ignored) {}
            try { type.getMethod("setOpacity", float.class).invoke(this, 1.0f); } catch (Throwable ignored) {}

            if (syntheticSlot >= 0) try {
                // getDeclaredField searches only the runtime class itself, not its superclasses.
                Field slotField = type.getDeclaredField("droidBridge$syntheticSlot");
                slotField.setAccessible(true);
                slotField.setInt(this, syntheticSlot);
            } catch (Throwable ignored) {}
            // This runs even if every reflective step above failed.
            Legacy4JCompat.normalizedSyntheticState();
        } catch (Throwable ignored) {}
    }
}
