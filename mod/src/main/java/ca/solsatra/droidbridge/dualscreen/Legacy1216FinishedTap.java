/*
 * Passes GUI render arguments to Legacy1216PrivateStateCapture from callback entry points that
 * return false, so the caller's normal rendering continues. It also holds small immutable holders
 * for a texture, a slot's UV rectangle and an atlas size.
 */
package ca.solsatra.droidbridge.dualscreen;

/**
 * Callback entry points that hand GUI render arguments to the private-state capture.
 */
public final class Legacy1216FinishedTap {
    private Legacy1216FinishedTap() {}

    /**
     * All three arguments are ignored.
     */
    public static boolean onCandidate(Object context, Object gui, Object position) {
        // Always declines.
        return false;
    }

    /** Forwards the render arguments to the private-state capture; never consumes the call. */
    public static boolean onCandidateArgs(Object context, Object[] args) {
        // A failure in the capture is caught and logged by its deepest cause, so the render call
        // that triggered it still proceeds.
        try {
            Legacy1216PrivateStateCapture.beforeGuiRender(context, args);
        } catch (Throwable error) {
            System.out.println("[DroidBridgeDualScreen] 1.21.6 consumer callback failed safely: " + root(error));
        }
        return false;
    }

    /**
     * Follows the getCause chain to the innermost throwable; it returns null only when given null.
     */
    private static Throwable root(Throwable error) {
        Throwable current = error;
        while (current != null && current.getCause() != null) current = current.getCause();
        return current;
    }

    /**
     * Constructors are package-private, so only code in this package creates these holders; each
     * one exposes its values through accessors.
     */
    public static final class TextureViewAdapter {
        private final Object texture;
        TextureViewAdapter(Object texture) { this.texture = texture; }
        public Object texture() { return texture; }
    }
    public static final class SlotAdapter {
        private final Object textureView;
        private final float u0, v0, u1, v1;
        /**
         * The UV coordinates are stored as given, with no range or ordering check.
         */
        SlotAdapter(Object textureView, float u0, float v0, float u1, float v1) {
            this.textureView = textureView; this.u0 = u0; this.v0 = v0; this.u1 = u1; this.v1 = v1;
        }
        public Object textureView() { return textureView; }
        public float u0() { return u0; }
        public float v0() { return v0; }
        public float u1() { return u1; }
        public float v1() { return v1; }
    }

    public static final class AtlasAdapter {
        private final int size;
        AtlasAdapter(int size) { this.size = size; }
        public int textureSize() { return size; }
    }

    private static final class SlotShape {
        final Object texture;
        final float u0, v0, u1, v1;
        final int textureSize;
        SlotShape(Object texture, float u0, float v0, float u1, float v1, int textureSize) {
            this.texture = texture; this.u0 = u0; this.v0 = v0; this.u1 = u1; this.v1 = v1;
            this.textureSize = textureSize;
        }
    }
}
