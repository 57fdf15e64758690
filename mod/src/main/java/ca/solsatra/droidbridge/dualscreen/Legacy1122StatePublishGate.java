/*
 * Decides whether a state frame may be published by checking that icon PNGs exist for up to nine
 * main inventory slots and the first offhand slot. The missing slots form a signature. A new
 * signature starts a hold timer and returns false, and the same signature keeps holding until
 * MAX_HOLD_MS has passed, after which the call returns true. The waiting state is static and
 * shared, guarded by ready being synchronized, and reset clears it when nothing is missing or the
 * inputs are absent.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Small cold-cache guard for Forge 1.12.2 state frames.
 *
 * <p>Holds state publishing for a short bounded period while at least one hotbar/offhand
 * icon PNG is not on disk yet. A 1-second cap keeps the gate from waiting forever.</p>
 */
final class Legacy1122StatePublishGate {
    private static final long MAX_HOLD_MS = 1000L;

    private static String waitingSignature = "";
    private static long waitingSinceMs;
    private static boolean loggedHolding;

    private Legacy1122StatePublishGate() {
    }

    /**
     * Any thrown error returns true, so a failure while checking never blocks publishing.
     */
    static synchronized boolean ready(File bridgeDir, Object player) {
        try {
            if (bridgeDir == null || player == null) {
                reset();
                return true;
            }
            Object inventory = Legacy1122Reflect.get(player, "inventory", "field_71071_by");
            if (inventory == null) {
                reset();
                return true;
            }
            List<?> main = safeList(Legacy1122Reflect.asList(Legacy1122Reflect.get(inventory, "mainInventory", "field_70462_a")));
            List<?> offhand = safeList(Legacy1122Reflect.asList(Legacy1122Reflect.get(inventory, "offHandInventory", "field_184439_c")));
            StringBuilder missing = new StringBuilder();
            // Only the first nine main slots are checked, or fewer if the list is shorter.
            int mainMax = Math.min(9, main.size());
            for (int i = 0; i < mainMax; i += 1) appendMissing(bridgeDir, main.get(i), "h" + i, missing);
            if (!offhand.isEmpty()) appendMissing(bridgeDir, offhand.get(0), "o0", missing);
            if (missing.length() == 0) {
                if (loggedHolding) {
                    System.out.println("[DroidBridgeDualScreen] Forge 1.12.2 cold icon gate released; publishing only final RenderItem icons");
                }
                reset();
                return true;
            }
            String signature = missing.toString();
            long now = System.currentTimeMillis();
            // A change in the set of missing icons restarts the timer. For example, if h2 goes
            // missing at t=0 and h3 joins at t=600, holding lasts until t=1600 while that
            // signature stays unchanged.
            if (!signature.equals(waitingSignature)) {
                waitingSignature = signature;
                waitingSinceMs = now;
                loggedHolding = true;
                System.out.println("[DroidBridgeDualScreen] Forge 1.12.2 cold icon gate holding HUD publish until RenderItem PNGs are ready: " + signature);
                return false;
            }
            // After the timeout, every call with the same signature returns true. The log line
            // prints once because loggedHolding is cleared, and state is not reset, so the timer
            // does not restart.
            if (now - waitingSinceMs < MAX_HOLD_MS) return false;
            if (loggedHolding) {
                System.out.println("[DroidBridgeDualScreen] Forge 1.12.2 cold icon gate timed out after "
                        + MAX_HOLD_MS + " ms; allowing compatibility fallback for: " + signature);
                loggedHolding = false;
            }
            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static List<?> safeList(List<?> list) {
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * Appends "slot=id" entries separated by commas, for example "h0=x,o0=y". Empty stacks and
     * stacks without a key are skipped. An icon counts as present only if it is a regular file
     * larger than 64 bytes.
     */
    private static void appendMissing(File bridgeDir, Object stack, String slot, StringBuilder out) {
        if (stack == null || Legacy1122Reflect.isEmptyStack(stack)) return;
        String id = Legacy1122IconCapture.keyFor(stack);
        if (id == null || id.length() == 0) return;
        File png = Legacy1122IconCapture.iconFile(bridgeDir, id);
        if (png != null && png.isFile() && png.length() > 64L) return;
        if (out.length() > 0) out.append(',');
        out.append(slot).append('=').append(id);
    }

    private static void reset() {
        waitingSignature = "";
        waitingSinceMs = 0L;
        loggedHolding = false;
    }
}
