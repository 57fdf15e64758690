package ca.solsatra.droidbridge.dualscreen;

/** Confined-viewport compatibility switch for Legacy4J. */
public final class Legacy4JCompat {
    private static volatile int loaded = -1;
    private static volatile boolean loggedDetected;
    private static volatile boolean loggedNormalized;

    private Legacy4JCompat() {}

    /**
     * Follows DroidBridgeRenderCompat's viewport-safe mode; no separate Legacy4J check is made
     * here.
     */
    public static boolean active() { return DroidBridgeRenderCompat.viewportSafeMode(); }

    /** Logs once that synthetic item state was normalized to the vanilla atlas path. */
    public static void normalizedSyntheticState() {
        // The flag is set before printing, so later calls stay silent.
        if (!loggedNormalized) {
            loggedNormalized = true;
            System.out.println("[DroidBridgeDualScreen] Legacy4J synthetic item state normalized to vanilla 16px/opaque atlas path");
        }
    }
}
