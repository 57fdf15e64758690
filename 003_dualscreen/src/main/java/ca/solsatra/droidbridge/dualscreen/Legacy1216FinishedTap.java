package ca.solsatra.droidbridge.dualscreen;

/** Legacy bundled Minecraft 1.21.6 bridge. */
public final class Legacy1216FinishedTap {
    private Legacy1216FinishedTap() {}

    /** No pre-render heuristic is used; this never handles the candidate. */
    public static boolean onCandidate(Object dispatcher, Object state, Object poseStack) {
        return false;
    }

    public static boolean onCandidateArgs(Object dispatcher, Object[] args) {
        // Hands the render arguments to the private-state capture; never cancels.
        try {
            Legacy1216PrivateStateCapture.beforeGuiRender(dispatcher, args);
        } catch (Throwable t) {
            System.out.println("[DroidBridgeDualScreen] 1.21.6 consumer callback failed safely: " + root(t));
        }
        return false;
    }

    private static Throwable root(Throwable t) { while (t != null && t.getCause() != null) t = t.getCause(); return t; }
}
