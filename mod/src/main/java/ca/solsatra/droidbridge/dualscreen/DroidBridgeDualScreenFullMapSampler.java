/*
 * Keeps a full 128x128 map page that a background thread fills and then swaps in whole. sample is
 * called with the current world and page centre; a change in either starts a fresh page and a
 * worker. A finished page is rebuilt after 30 seconds, or after 120 ms if some pixels were left
 * unresolved. The generation counter, page world and centre are shared under the class lock, and a
 * worker that sees any of them change stops. displayPixels returns the page while Full Map is on,
 * otherwise the legacy pixels.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Method;

/** Builds a full 128x128 map page for the dual-screen display on a background worker. */
public final class DroidBridgeDualScreenFullMapSampler {
    private static final int SIZE = 128;
    private static final int PIXELS = SIZE * SIZE;
    /**
     * Pixels sampled between pauses: 1024 is eight map rows and 256 is two, so a page takes 16
     * batches normally and 64 while icon capture is pending.
     */
    private static final int NORMAL_BATCH = 1024;
    private static final int ICON_BUSY_BATCH = 256;
    private static final long COMPLETE_REFRESH_NS = 30_000_000_000L;
    private static final long INCOMPLETE_RETRY_NS = 120_000_000L;
    // Placeholder colours that count as "not yet resolved".
    private static final int UNKNOWN_FALLBACK_DARK = -11122114;
    private static final int UNKNOWN_FALLBACK_MID = -11050427;
    private static final int UNKNOWN_FALLBACK_FULL = -9872565;
    private static final int LEGACY_FALLBACK_DARK = -9799852;
    private static final int LEGACY_FALLBACK_MID = -8754600;
    private static final int LEGACY_FALLBACK_FULL = -8615070;
    private static volatile int[] fullPixels;
    private static Object pageWorld;
    private static int pageCenterX = Integer.MIN_VALUE;
    private static int pageCenterZ = Integer.MIN_VALUE;
    /**
     * Bumped on every new page or clear; a worker compares its captured value with this one to
     * learn it is obsolete.
     */
    private static int generation;
    private static boolean workerRunning;
    private static boolean lastEnabled;
    private static boolean logged;
    private static long nextRefreshNs;

    private DroidBridgeDualScreenFullMapSampler() {}

    static synchronized void modeChanged(boolean enabled) {
        lastEnabled = enabled;
        clearPageLocked();
        invalidateEncodedMap();
    }

    /**
     * Callers must hold the class lock. Bumping generation stops any running worker at its next
     * batch check, and a zero nextRefreshNs lets a new worker start at once.
     */
    private static void clearPageLocked() {
        generation++;
        fullPixels = null;
        pageWorld = null;
        pageCenterX = Integer.MIN_VALUE;
        pageCenterZ = Integer.MIN_VALUE;
        workerRunning = false;
        nextRefreshNs = 0L;
    }

    /**
     * Returns true when the displayed page changed, meaning a new page was started or Full Map was
     * just switched off. A null world, or a legacy array shorter than 128*128, returns false
     * without touching the page.
     */
    public static synchronized boolean sample(final Object world, final int[] legacyPixels, final int centerX, final int centerZ, final int centerSurfaceY) {
        if (!DroidBridgeDualScreenFullMapConfig.showEntireMap()) {
            if (lastEnabled) {
                lastEnabled = false;
                clearPageLocked();
                invalidateEncodedMap();
                return true;
            }
            return false;
        }
        lastEnabled = true;
        if (world == null || legacyPixels == null || legacyPixels.length < PIXELS) return false;

        final long now = System.nanoTime();
        final boolean newPage = fullPixels == null
                || pageWorld != world
                || pageCenterX != centerX
                || pageCenterZ != centerZ;
        // A new page is all zeros until its worker finishes, and displayPixels shows it instead of
        // the legacy pixels, so nothing from an earlier page carries over.
        if (newPage) {
            generation++;
            pageWorld = world;
            pageCenterX = centerX;
            pageCenterZ = centerZ;
            fullPixels = new int[PIXELS];
            workerRunning = false;
            nextRefreshNs = 0L;
            invalidateEncodedMap();
            if (!logged) {
                logged = true;
                System.out.println("[DroidBridgeDualScreen] 26.2 Full Map clean-page fast worker active; startup stale-map carryover disabled");
            }
        }

        // A new page starts a worker immediately; an existing page starts one only when none is
        // running and nextRefreshNs has passed.
        final boolean shouldStartWorker = !workerRunning && (newPage || now >= nextRefreshNs);
        if (shouldStartWorker) {
            workerRunning = true;
            final int myGeneration = generation;
            // The worker fills a copy, so the displayed page stays intact until the finished copy
            // is swapped in.
            final int[] starting = fullPixels.clone();
            Thread worker = new Thread(new Runnable() {
                @Override public void run() {
                    buildPage(myGeneration, world, starting, centerX, centerZ, centerSurfaceY);
                }
            }, "DroidBridge-FullMap-26.2");
            worker.setDaemon(true);
            try { worker.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1)); } catch (Throwable ignored) {}
            worker.start();
        }
        return newPage;
    }

    /**
     * Runs on the worker thread. If the starting copy is partly usable, pixels that are already
     * usable are kept and only the rest are sampled; a copy with none or all usable is resampled
     * in full.
     */
    private static void buildPage(int myGeneration, Object world, int[] page, int centerX, int centerZ, int centerSurfaceY) {
        long startedNs = System.nanoTime();
        try {
            try { Thread.sleep(75L); } catch (InterruptedException ignored) {}
            final int startingPixels = countUsable(page);
            final boolean resumePartial = startingPixels > 0 && startingPixels < PIXELS;
            for (int index = 0; index < PIXELS; ) {
                synchronized (DroidBridgeDualScreenFullMapSampler.class) {
                    // Checked under the lock before each batch. Only a worker of the current
                    // generation clears workerRunning, so an obsolete worker cannot clear the flag
                    // of the worker that replaced it.
                    if (myGeneration != generation || pageWorld != world || pageCenterX != centerX || pageCenterZ != centerZ) {
                        if (myGeneration == generation) workerRunning = false;
                        return;
                    }
                }
                final boolean iconBusy = hasPendingIconCapture();
                final int target = Math.min(PIXELS, index + (iconBusy ? ICON_BUSY_BATCH : NORMAL_BATCH));
                for (; index < target; index++) {
                    if (resumePartial && usable(page[index])) continue;
                    int pixel = 0;
                    // Row-major layout: index 300 gives x = 44 and z = 2, which is sampled at
                    // world column centerX - 20, row centerZ - 62.
                    int x = index & 127;
                    int z = index >>> 7;
                    try {
                        pixel = Legacy1216MapSampler.sampleSurfaceColor(world,
                                centerX + x - SIZE / 2, centerZ + z - SIZE / 2, centerSurfaceY);
                    } catch (Throwable ignored) {}
                    // A failed or placeholder sample leaves the earlier value in place.
                    if (usable(pixel)) page[index] = pixel;
                }
                try { Thread.sleep(iconBusy ? 3L : 1L); } catch (InterruptedException ignored) {}
            }
            int resolved = countUsable(page);
            synchronized (DroidBridgeDualScreenFullMapSampler.class) {
                if (myGeneration != generation || pageWorld != world || pageCenterX != centerX || pageCenterZ != centerZ) {
                    if (myGeneration == generation) workerRunning = false;
                    return;
                }
                fullPixels = page;
                workerRunning = false;
                // A fully resolved page is rebuilt after 30 s. A page with gaps is retried after
                // 120 ms, and that retry starts from this page, so it samples only the gaps.
                nextRefreshNs = System.nanoTime() + (resolved >= PIXELS ? COMPLETE_REFRESH_NS : INCOMPLETE_RETRY_NS);
            }
            invalidateEncodedMap();
            long elapsedMs = (System.nanoTime() - startedNs) / 1_000_000L;
            System.out.println("[DroidBridgeDualScreen] 26.2 Full Map page ready; resolved=" + resolved + "/" + PIXELS + " elapsed=" + elapsedMs + "ms" + (resolved < PIXELS ? "; quick missing-pixel retry armed" : ""));
        } finally {
            // Also runs on the early returns and on any exception, so a current-generation worker
            // never leaves workerRunning set.
            synchronized (DroidBridgeDualScreenFullMapSampler.class) {
                if (myGeneration == generation) workerRunning = false;
            }
        }
    }

    public static synchronized int[] displayPixels(int[] legacyPixels) {
        if (!DroidBridgeDualScreenFullMapConfig.showEntireMap()) return legacyPixels;
        int[] page = fullPixels;
        return page != null && page.length == PIXELS ? page : legacyPixels;
    }

    private static int countUsable(int[] pixels) {
        int count = 0;
        if (pixels != null) for (int pixel : pixels) if (usable(pixel)) count++;
        return count;
    }

    /**
     * The method is looked up by name on every call; any failure, such as the class being absent,
     * counts as no pending capture.
     */
    private static boolean hasPendingIconCapture() {
        try {
            Class<?> mailbox = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeLiveIconMailbox");
            Method pending = mailbox.getDeclaredMethod("hasPendingRequests");
            pending.setAccessible(true);
            return Boolean.TRUE.equals(pending.invoke(null));
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Zero and the six placeholder colours count as unresolved; every other value is kept.
     */
    private static boolean usable(int pixel) {
        if (pixel == 0) return false;
        return pixel != UNKNOWN_FALLBACK_DARK && pixel != UNKNOWN_FALLBACK_MID && pixel != UNKNOWN_FALLBACK_FULL
                && pixel != LEGACY_FALLBACK_DARK && pixel != LEGACY_FALLBACK_MID && pixel != LEGACY_FALLBACK_FULL;
    }

    private static void invalidateEncodedMap() {
        try { DroidBridgeDualScreenExtraState.droidbridgeInvalidateMapEncoding(); } catch (Throwable ignored) {}
    }
}
