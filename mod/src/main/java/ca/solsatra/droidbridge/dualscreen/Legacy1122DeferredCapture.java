package ca.solsatra.droidbridge.dualscreen;

import java.io.File;

/**
 * Compatibility hook that never defers a capture.
 */
final class Legacy1122DeferredCapture {
    private Legacy1122DeferredCapture() {}

    /**
     * Always returns false, so every capture runs immediately.
     */
    static boolean defer(File out) {
        return false;
    }
}
