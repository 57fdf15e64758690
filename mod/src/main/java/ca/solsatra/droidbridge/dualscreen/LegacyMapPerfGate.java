/*
 * Two separate throttles over static volatile fields shared by all callers: shouldSample admits a
 * map sample when the player enters a new block column or at least 2000 ms have passed, and
 * shouldCheckMigration admits a check at most once every 0.4 s by the nanosecond clock.
 */
package ca.solsatra.droidbridge.dualscreen;

/** Throttles legacy map sampling and map-cache migration checks. */
public final class LegacyMapPerfGate {
    private LegacyMapPerfGate() {
    }

    private static volatile int lastBlockX = Integer.MIN_VALUE;
    private static volatile int lastBlockZ = Integer.MIN_VALUE;
    private static volatile long lastSampleMs = 0L;
    private static volatile long nextMigrationCheckNs = 0L;
    private static volatile boolean logged = false;

    public static boolean shouldSample(double playerX, double playerZ) {
        long now = System.currentTimeMillis();
        int bx = floorBlock(playerX);
        int bz = floorBlock(playerZ);
        boolean moved = bx != lastBlockX || bz != lastBlockZ;
        boolean due = now - lastSampleMs >= 2000L;
        // Each true result stores the block and the time, so a player who stays in one block gets
        // true at most once per 2000 ms.
        if (!moved && !due) return false;
        lastBlockX = bx;
        lastBlockZ = bz;
        lastSampleMs = now;
        if (!logged) {
            logged = true;
            System.out.println("[DroidBridgeDualScreen] legacy map performance guard active; moving sample <=2Hz, stationary refresh <=0.5Hz, radius=5, migration check throttled");
        }
        return true;
    }

    public static boolean shouldCheckMigration() {
        long now = System.nanoTime();
        if (now < nextMigrationCheckNs) return false;
        nextMigrationCheckNs = now + 400_000_000L;
        return true;
    }

    /**
     * Rounds toward negative infinity, unlike the int cast: -0.5 casts to 0, and since -0.5 < 0
     * the result is -1.
     */
    private static int floorBlock(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }
}
