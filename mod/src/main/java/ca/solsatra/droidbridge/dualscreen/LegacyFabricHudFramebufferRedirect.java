/*
 * Sends GL drawing made between begin and end into a private framebuffer sized to the current
 * viewport, then puts the saved bindings back. begin runs only when the mod's
 * shouldHideExternalHud check returns true; it snapshots framebuffer, texture, renderbuffer,
 * viewport, clear-color and scissor state into a per-thread State, makes the shared target match
 * the viewport size, binds it and clears it to transparent. end restores that snapshot, and
 * isRedirecting reports whether a begin is open on the calling thread. The framebuffer, its color
 * texture and its depth-stencil renderbuffer are static and shared, and are rebuilt only when the
 * size changes.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;

/**
 * Redirects HUD rendering into a private offscreen framebuffer and restores
 * the previously bound GL state afterwards.
 */
public final class LegacyFabricHudFramebufferRedirect {
    private static final int GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6;
    private static final int GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;
    private static final int GL_RENDERBUFFER_BINDING = 0x8CA7;
    private static final int GL_VIEWPORT = 0x0BA2;
    private static final int GL_COLOR_CLEAR_VALUE = 0x0C22;
    private static final int GL_ACTIVE_TEXTURE = 0x84E0;
    private static final int GL_TEXTURE_BINDING_2D = 0x8069;
    private static final int GL_SCISSOR_TEST = 0x0C11;

    /**
     * Non-null only between a successful begin and the matching end on the same thread; it both
     * marks redirection and holds what restore needs.
     */
    private static final ThreadLocal<State> STATE = new ThreadLocal<>();
    /**
     * GL names of the shared offscreen target; zero means not allocated.
     */
    private static int fbo;
    private static int colorTexture;
    private static int depthStencil;
    /**
     * Size the current target was allocated at, compared with the viewport to decide whether to
     * rebuild.
     */
    private static int width;
    private static int height;
    /**
     * One-shot flags so the success message and the failure message each print once.
     */
    private static boolean logged;
    private static boolean loggedFailure;

    private LegacyFabricHudFramebufferRedirect() {}

    /**
     * Calls do not nest: a begin on a thread that is already redirecting does nothing. If the mod
     * check is false or the viewport is out of range, nothing is changed and isRedirecting stays
     * false.
     */
    public static void begin() {
        if (STATE.get() != null) return;
        if (!shouldUseLegacyRedirect()) return;

        try {
            State state = new State();
            state.drawFramebuffer = GL11C.glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
            state.readFramebuffer = GL11C.glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
            state.activeTexture = GL11C.glGetInteger(GL_ACTIVE_TEXTURE);
            state.texture2d = GL11C.glGetInteger(GL_TEXTURE_BINDING_2D);
            state.renderbuffer = GL11C.glGetInteger(GL_RENDERBUFFER_BINDING);
            state.scissor = GL11C.glIsEnabled(GL_SCISSOR_TEST);
            state.viewport = int4(GL_VIEWPORT);
            state.clearColor = float4(GL_COLOR_CLEAR_VALUE);

            int viewWidth = state.viewport[2];
            int viewHeight = state.viewport[3];
            // Rejects empty viewports and any side above 8192 before allocating; a viewport of
            // width 0, for example, leaves drawing on the previously bound target.
            if (viewWidth <= 0 || viewHeight <= 0 || viewWidth > 8192 || viewHeight > 8192) return;

            // The target is built before the binds below; ensureFramebuffer puts back whatever was
            // bound, so these explicit binds are what switch drawing over.
            ensureFramebuffer(viewWidth, viewHeight, state);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, fbo);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, fbo);
            GL11C.glViewport(0, 0, viewWidth, viewHeight);

            // Clear the private target to transparent with scissoring temporarily off.
            if (state.scissor) GL11C.glDisable(GL_SCISSOR_TEST);
            GL11C.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GL11C.glClearDepth(1.0d);
            GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT | GL11C.GL_STENCIL_BUFFER_BIT);
            GL11C.glClearColor(state.clearColor[0], state.clearColor[1], state.clearColor[2], state.clearColor[3]);
            if (state.scissor) GL11C.glEnable(GL_SCISSOR_TEST);

            // State is stored only after every GL step has run, which is what makes isRedirecting
            // and end see a finished redirect.
            STATE.set(state);
            if (!logged) {
                logged = true;
                System.out.println("[DroidBridgeDualScreen] Fabric 1.16.5-1.21.4 HUD redirect active; vanilla HUD renders privately for exact icon capture");
            }
        } catch (Throwable t) {
            // restore runs here only if the state had already been stored; the failure message
            // names the innermost cause and prints once.
            State state = STATE.get();
            STATE.remove();
            if (state != null) restore(state);
            if (!loggedFailure) {
                loggedFailure = true;
                System.out.println("[DroidBridgeDualScreen] Legacy HUD redirect unavailable; leaving Minecraft HUD path untouched: " + root(t));
            }
        }
    }

    /**
     * Does nothing when begin did not redirect on this thread; the state is cleared before
     * restoring, so a second end is a no-op.
     */
    public static void end() {
        State state = STATE.get();
        STATE.remove();
        if (state == null) return;
        restore(state);
    }

    public static boolean isRedirecting() {
        return STATE.get() != null;
    }

    /**
     * Looks up the mod class by name without initializing it and calls its static
     * shouldHideExternalHud; a missing class or method, an exception or a non-Boolean result all
     * mean no redirect.
     */
    private static boolean shouldUseLegacyRedirect() {
        try {
            // Redirect only while the mod reports that the external HUD should be hidden.
            Method enabled = Class.forName(
                "ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenMod",
                false,
                LegacyFabricHudFramebufferRedirect.class.getClassLoader()
            ).getMethod("shouldHideExternalHud");
            return Boolean.TRUE.equals(enabled.invoke(null));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name, false, LegacyFabricHudFramebufferRedirect.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reuses the target when the size matches, otherwise deletes and rebuilds it. Bindings touched
     * while building are put back in finally, even when the completeness check throws. width and
     * height are set only after a complete build, so a failure leaves them at zero and forces a
     * rebuild on the next call.
     */
    private static synchronized void ensureFramebuffer(int requiredWidth, int requiredHeight, State defaults) {
        if (fbo != 0 && width == requiredWidth && height == requiredHeight) return;
        deleteFramebuffer();

        int priorDraw = GL11C.glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        int priorRead = GL11C.glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        int priorActiveTexture = GL11C.glGetInteger(GL_ACTIVE_TEXTURE);
        int priorTexture2D = GL11C.glGetInteger(GL_TEXTURE_BINDING_2D);
        int priorRenderbuffer = GL11C.glGetInteger(GL_RENDERBUFFER_BINDING);
        try {
            fbo = GL30C.glGenFramebuffers();
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);

            colorTexture = GL11C.glGenTextures();
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, colorTexture);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL13C.GL_CLAMP_TO_EDGE);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL13C.GL_CLAMP_TO_EDGE);
            // Null data allocates uninitialized RGBA8 storage; nearest filtering and edge clamping
            // keep sampled pixels unblended.
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, requiredWidth, requiredHeight, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, colorTexture, 0);

            depthStencil = GL30C.glGenRenderbuffers();
            GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, depthStencil);
            // Combined depth and stencil storage backs the depth and stencil bits that begin
            // clears.
            GL30C.glRenderbufferStorage(GL30C.GL_RENDERBUFFER, GL30C.GL_DEPTH24_STENCIL8, requiredWidth, requiredHeight);
            GL30C.glFramebufferRenderbuffer(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_STENCIL_ATTACHMENT, GL30C.GL_RENDERBUFFER, depthStencil);
            int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
            if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("legacy HUD FBO incomplete: 0x" + Integer.toHexString(status));
            }
            width = requiredWidth;
            height = requiredHeight;
        } finally {
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, priorDraw);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, priorRead);
            GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, priorRenderbuffer);
            GL13C.glActiveTexture(priorActiveTexture);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, priorTexture2D);
        }
    }

    /**
     * Each delete is attempted on its own, and the names and size are zeroed regardless of
     * failures.
     */
    private static synchronized void deleteFramebuffer() {
        try { if (depthStencil != 0) GL30C.glDeleteRenderbuffers(depthStencil); } catch (Throwable ignored) {}
        try { if (colorTexture != 0) GL11C.glDeleteTextures(colorTexture); } catch (Throwable ignored) {}
        try { if (fbo != 0) GL30C.glDeleteFramebuffers(fbo); } catch (Throwable ignored) {}
        fbo = 0;
        colorTexture = 0;
        depthStencil = 0;
        width = 0;
        height = 0;
    }

    /**
     * Each piece of state is restored in its own try so one GL error does not stop the rest; the
     * active unit is reset before the 2D texture bind so the texture goes back on the original
     * unit.
     */
    private static void restore(State state) {
        try { GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, state.drawFramebuffer); } catch (Throwable ignored) {}
        try { GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, state.readFramebuffer); } catch (Throwable ignored) {}
        try { GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, state.renderbuffer); } catch (Throwable ignored) {}
        try { GL13C.glActiveTexture(state.activeTexture); } catch (Throwable ignored) {}
        try { GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, state.texture2d); } catch (Throwable ignored) {}
        try { GL11C.glViewport(state.viewport[0], state.viewport[1], state.viewport[2], state.viewport[3]); } catch (Throwable ignored) {}
        try { GL11C.glClearColor(state.clearColor[0], state.clearColor[1], state.clearColor[2], state.clearColor[3]); } catch (Throwable ignored) {}
        try { if (state.scissor) GL11C.glEnable(GL_SCISSOR_TEST); else GL11C.glDisable(GL_SCISSOR_TEST); } catch (Throwable ignored) {}
    }

    /**
     * Reads four values of a GL query into a 16-byte direct buffer in native order, as LWJGL's
     * buffer-based getters need.
     */
    private static int[] int4(int pname) {
        IntBuffer buffer = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asIntBuffer();
        GL11C.glGetIntegerv(pname, buffer);
        return new int[] { buffer.get(0), buffer.get(1), buffer.get(2), buffer.get(3) };
    }

    /**
     * Float counterpart of int4, used for the four clear-color components.
     */
    private static float[] float4(int pname) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asFloatBuffer();
        GL11C.glGetFloatv(pname, buffer);
        return new float[] { buffer.get(0), buffer.get(1), buffer.get(2), buffer.get(3) };
    }

    /**
     * Follows the cause chain to its deepest throwable, stopping at a self-cause; returns t
     * unchanged when t is null.
     */
    private static Throwable root(Throwable t) {
        Throwable cursor = t;
        while (cursor != null && cursor.getCause() != null && cursor.getCause() != cursor) cursor = cursor.getCause();
        return cursor == null ? t : cursor;
    }

    /**
     * Snapshot of the GL state that begin changes, put back field by field by restore.
     */
    private static final class State {
        int drawFramebuffer;
        int readFramebuffer;
        int activeTexture;
        int texture2d;
        int renderbuffer;
        boolean scissor;
        int[] viewport;
        float[] clearColor;
    }
}
