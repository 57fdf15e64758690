/*
 * Re-applies a stored coordinates-enabled setting at startup, once immediately and again from a
 * background daemon thread after a 1.5 second delay. The volatile flag is set before that thread
 * starts, so later calls skip it. Errors in either pass are swallowed.
 */
package ca.solsatra.droidbridge.dualscreen;

public final class CoordinateStartupSync {
    private static volatile boolean started = false;

    private CoordinateStartupSync() {}

    public static void prime() {
        try {
            if (DroidBridgeDualScreenCoordinateConfig.readStoredCoordinatesEnabled()) {
                DroidBridgeDualScreenCoordinateConfig.setCoordinatesEnabled(true);
            }
        } catch (Throwable ignored) {
            // Startup sync is best-effort; failures are ignored.
        }

        // The flag is checked after the immediate sync, so repeated calls still re-apply the
        // stored setting without spawning another thread.
        if (started) return;
        started = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500L);
                    if (DroidBridgeDualScreenCoordinateConfig.readStoredCoordinatesEnabled()) {
                        DroidBridgeDualScreenCoordinateConfig.setCoordinatesEnabled(true);
                    }
                } catch (Throwable ignored) {
                    // Intentionally quiet: backup guard sync is best-effort only.
                }
            }
        }, "DroidBridge-Coordinate-StartupSync");
        // As a daemon, the sleeping thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }
}
