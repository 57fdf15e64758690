package ca.solsatra.droidbridge.dualscreen;

public final class Legacy4JSyntheticFeed {
    private static final ThreadLocal<Integer> DEPTH = new ThreadLocal<Integer>();

    private Legacy4JSyntheticFeed() { }

    /**
     * Per-thread nesting counter: two enter calls need two exit calls before active() turns false.
     */
    public static void enter() { DEPTH.set(DEPTH.get() == null ? 1 : DEPTH.get() + 1); }
    /**
     * Depth zero clears the ThreadLocal instead of storing 0; an exit without enter just clears
     * it.
     */
    public static void exit() { int depth = DEPTH.get() == null ? 0 : DEPTH.get(); if (--depth <= 0) DEPTH.remove(); else DEPTH.set(depth); }
    /** True while the current thread is inside an enter/exit pair and compatibility is active. */
    public static boolean active() { return Legacy4JCompat.active() && DEPTH.get() != null && DEPTH.get() > 0; }
}
