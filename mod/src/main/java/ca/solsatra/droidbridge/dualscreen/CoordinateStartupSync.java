/*
 * Turns coordinates on at startup when the stored flag reads true. It never turns them off: a
 * stored OFF leaves the current state untouched. Any failure while reading or applying the flag is
 * swallowed, so prime cannot throw.
 */
package ca.solsatra.droidbridge.dualscreen;

/**
 * Re-applies a persisted ON coordinates state at startup: once immediately and
 * once more from a daemon thread after a short delay.
 */
public final class CoordinateStartupSync {
    private static volatile boolean started;

    private CoordinateStartupSync() {}

    public static void prime() {
        try {
            if (DroidBridgeDualScreenCoordinateConfig.readStoredCoordinatesEnabled()) {
                DroidBridgeDualScreenCoordinateConfig.setCoordinatesEnabled(true);
                System.out.println("[DroidBridgeDualScreen] coordinates startup sync applied stored ON state before writer first pass");
            }
        } catch (Throwable ignored) {}

        // The immediate re-apply above runs on every call to prime. Once started is set, later
        // calls return before creating another delayed thread.
        if (started) return;
        started = true;
        Thread sync = new Thread(() -> {
            try {
                Thread.sleep(1500L);
                if (DroidBridgeDualScreenCoordinateConfig.readStoredCoordinatesEnabled()) {
                    DroidBridgeDualScreenCoordinateConfig.setCoordinatesEnabled(true);
                    System.out.println("[DroidBridgeDualScreen] coordinates delayed startup sync re-applied stored ON state");
                }
            } catch (Throwable ignored) {}
        }, "DroidBridge-Coordinate-StartupSync");
        // As a daemon thread, it does not keep the JVM alive during its 1500 ms sleep.
        sync.setDaemon(true);
        sync.start();
    }
}
