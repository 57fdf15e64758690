/*
 * Saves the real OpenGL state at begin and puts it back at end, so capture and blit work in
 * between can change state freely. begin reads capabilities and values through GL11 reflection
 * into a per-thread Snapshot and pushes those toggles through GlStateManager. It then sets a
 * drawing baseline. end re-applies the snapshot through GlStateManager. Methods are resolved once;
 * missing methods are skipped, and failed reads fall back to fixed values. begin and end must run
 * in pairs on the same thread, since the snapshot is thread-local.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Method;

/**
 * Captures and restores GlStateManager-visible toggles around capture and blit work.
 * The current state is read with glIsEnabled/glGet* and re-applied through GlStateManager.
 */
final class Legacy1122GlStateSync {
    /**
     * Capability and query names passed to glIsEnabled and the glGet methods. Only the toggles and
     * values listed here are saved and restored.
     */
    private static final int GL_TEXTURE_2D = 3553;
    private static final int GL_DEPTH_TEST = 2929;
    private static final int GL_BLEND = 3042;
    private static final int GL_ALPHA_TEST = 3008;
    private static final int GL_CULL_FACE = 2884;
    private static final int GL_LIGHTING = 2896;
    private static final int GL_RESCALE_NORMAL = 32826;
    private static final int GL_COLOR_MATERIAL = 2903;
    private static final int GL_DEPTH_WRITEMASK = 2930;
    private static final int GL_DEPTH_FUNC = 2932;
    private static final int GL_ALPHA_TEST_FUNC = 3009;
    private static final int GL_ALPHA_TEST_REF = 3010;
    private static final int GL_ACTIVE_TEXTURE = 34016;
    private static final int GL_BLEND_SRC_RGB = 32969;
    private static final int GL_BLEND_DST_RGB = 32968;
    private static final int GL_BLEND_SRC_ALPHA = 32971;
    private static final int GL_BLEND_DST_ALPHA = 32970;

    private static volatile boolean resolved;
    private static Class<?> gl11;
    private static Class<?> glStateManager;
    private static Method glIsEnabled;
    private static Method glGetInteger;
    private static Method glGetBoolean;
    private static Method glGetFloat;
    private static Method enableTexture2D;
    private static Method disableTexture2D;
    private static Method enableDepth;
    private static Method disableDepth;
    private static Method enableBlend;
    private static Method disableBlend;
    private static Method enableAlpha;
    private static Method disableAlpha;
    private static Method enableCull;
    private static Method disableCull;
    private static Method enableLighting;
    private static Method disableLighting;
    private static Method enableRescaleNormal;
    private static Method disableRescaleNormal;
    private static Method enableColorMaterial;
    private static Method disableColorMaterial;
    private static Method depthMask;
    private static Method depthFunc;
    private static Method alphaFunc;
    private static Method setActiveTexture;
    private static Method color;
    private static Method tryBlendFuncSeparate;
    /**
     * Holds one snapshot per thread. A second begin before end replaces the first, so begin and
     * end pair up rather than nest.
     */
    private static final ThreadLocal<Snapshot> SNAPSHOT = new ThreadLocal<Snapshot>();

    private Legacy1122GlStateSync() {}

    /**
     * Reads all state before changing anything, so the snapshot holds what the caller had. It must
     * run on the thread that will later call end.
     */
    static void begin(int width) {
        resolve();
        Snapshot snapshot = new Snapshot();
        // The second argument of each read is used when the GL11 method is missing or the call
        // fails. For example, depth test counts as enabled and blend as disabled if glIsEnabled
        // was not found.
        snapshot.texture = enabled(GL_TEXTURE_2D, true);
        snapshot.depth = enabled(GL_DEPTH_TEST, true);
        snapshot.blend = enabled(GL_BLEND, false);
        snapshot.alpha = enabled(GL_ALPHA_TEST, true);
        snapshot.cull = enabled(GL_CULL_FACE, true);
        snapshot.lighting = enabled(GL_LIGHTING, false);
        snapshot.rescale = enabled(GL_RESCALE_NORMAL, false);
        snapshot.colorMaterial = enabled(GL_COLOR_MATERIAL, false);
        snapshot.depthMask = boolValue(GL_DEPTH_WRITEMASK, true);
        snapshot.depthFunc = intValue(GL_DEPTH_FUNC, 515);
        snapshot.alphaFunc = intValue(GL_ALPHA_TEST_FUNC, 516);
        snapshot.alphaRef = floatValue(GL_ALPHA_TEST_REF, 0.10f);
        snapshot.activeTexture = intValue(GL_ACTIVE_TEXTURE, 33984);
        snapshot.blendSrcRgb = intValue(GL_BLEND_SRC_RGB, 770);
        snapshot.blendDstRgb = intValue(GL_BLEND_DST_RGB, 771);
        snapshot.blendSrcAlpha = intValue(GL_BLEND_SRC_ALPHA, 1);
        snapshot.blendDstAlpha = intValue(GL_BLEND_DST_ALPHA, 0);
        SNAPSHOT.set(snapshot);

        // Re-apply the captured toggles through GlStateManager so its cached state matches GL.
        force(enableTexture2D, disableTexture2D, snapshot.texture);
        force(enableDepth, disableDepth, snapshot.depth);
        force(enableBlend, disableBlend, snapshot.blend);
        force(enableAlpha, disableAlpha, snapshot.alpha);
        force(enableCull, disableCull, snapshot.cull);
        force(enableLighting, disableLighting, snapshot.lighting);
        force(enableRescaleNormal, disableRescaleNormal, snapshot.rescale);
        force(enableColorMaterial, disableColorMaterial, snapshot.colorMaterial);

        // Then set a known baseline for drawing.
        force(enableTexture2D, disableTexture2D, true);
        force(enableDepth, disableDepth, true);
        force(enableBlend, disableBlend, true);
        invoke(depthMask, Boolean.TRUE);
        invoke(setActiveTexture, 33984); // GL_TEXTURE0
        // Color is not part of the snapshot; end also sets opaque white rather than the caller's
        // color.
        invoke(color, 1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Removes the snapshot before restoring. A repeated end, or an end on a thread that never
     * called begin, therefore takes the default branch.
     */
    static void end() {
        resolve();
        Snapshot s = SNAPSHOT.get();
        SNAPSHOT.remove();
        // Without a snapshot, applies fixed defaults. Texture, depth, alpha test and cull are
        // turned on; blend, lighting, rescale and color material are turned off. Depth writes go
        // on, with texture unit GL_TEXTURE0 and white color. The depth, alpha and blend functions
        // are left as they are.
        if (s == null) {
            force(enableTexture2D, disableTexture2D, true);
            force(enableDepth, disableDepth, true);
            force(enableBlend, disableBlend, false);
            force(enableAlpha, disableAlpha, true);
            force(enableCull, disableCull, true);
            force(enableLighting, disableLighting, false);
            force(enableRescaleNormal, disableRescaleNormal, false);
            force(enableColorMaterial, disableColorMaterial, false);
            invoke(depthMask, Boolean.TRUE);
            invoke(setActiveTexture, 33984);
            invoke(color, 1.0f, 1.0f, 1.0f, 1.0f);
            return;
        }
        // Toggles are restored first. Then come the depth mask, the depth and alpha functions, the
        // blend factors and the active texture unit, all from the snapshot.
        force(enableTexture2D, disableTexture2D, s.texture);
        force(enableDepth, disableDepth, s.depth);
        force(enableBlend, disableBlend, s.blend);
        force(enableAlpha, disableAlpha, s.alpha);
        force(enableCull, disableCull, s.cull);
        force(enableLighting, disableLighting, s.lighting);
        force(enableRescaleNormal, disableRescaleNormal, s.rescale);
        force(enableColorMaterial, disableColorMaterial, s.colorMaterial);
        invoke(depthMask, s.depthMask);
        invoke(depthFunc, s.depthFunc);
        invoke(alphaFunc, s.alphaFunc, s.alphaRef);
        // Puts back the four blend factors read at begin, undoing any blend function set between
        // begin and end.
        invoke(tryBlendFuncSeparate, s.blendSrcRgb, s.blendDstRgb, s.blendSrcAlpha, s.blendDstAlpha);
        invoke(setActiveTexture, s.activeTexture);
        invoke(color, 1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Double-checked lookup that runs once, with the volatile flag publishing the Method fields to
     * other threads. Both classes are loaded before any method is looked up. If either class fails
     * to load, every method field stays null. resolved is set anyway, so from then on every read
     * falls back and every call is skipped.
     */
    private static void resolve() {
        if (resolved) return;
        synchronized (Legacy1122GlStateSync.class) {
            if (resolved) return;
            try {
                gl11 = Class.forName("org.lwjgl.opengl.GL11");
                glStateManager = Class.forName("net.minecraft.client.renderer.GlStateManager");
                // Each GL11 query is looked up with a single int parameter. If no such overload
                // exists, the field stays null and reads use their fallbacks.
                glIsEnabled = find(gl11, new String[]{"glIsEnabled"}, Integer.TYPE);
                glGetInteger = find(gl11, new String[]{"glGetInteger"}, Integer.TYPE);
                glGetBoolean = find(gl11, new String[]{"glGetBoolean"}, Integer.TYPE);
                glGetFloat = find(gl11, new String[]{"glGetFloat"}, Integer.TYPE);

                // Each GlStateManager method is tried under both listed names, in order.
                enableTexture2D = find(glStateManager, new String[]{"enableTexture2D", "func_179098_w"});
                disableTexture2D = find(glStateManager, new String[]{"disableTexture2D", "func_179090_x"});
                enableDepth = find(glStateManager, new String[]{"enableDepth", "func_179126_j"});
                disableDepth = find(glStateManager, new String[]{"disableDepth", "func_179097_i"});
                enableBlend = find(glStateManager, new String[]{"enableBlend", "func_179147_l"});
                disableBlend = find(glStateManager, new String[]{"disableBlend", "func_179084_k"});
                enableAlpha = find(glStateManager, new String[]{"enableAlpha", "func_179141_d"});
                disableAlpha = find(glStateManager, new String[]{"disableAlpha", "func_179118_c"});
                enableCull = find(glStateManager, new String[]{"enableCull", "func_179089_o"});
                disableCull = find(glStateManager, new String[]{"disableCull", "func_179129_p"});
                enableLighting = find(glStateManager, new String[]{"enableLighting", "func_179145_e"});
                disableLighting = find(glStateManager, new String[]{"disableLighting", "func_179140_f"});
                enableRescaleNormal = find(glStateManager, new String[]{"enableRescaleNormal", "func_179091_B"});
                disableRescaleNormal = find(glStateManager, new String[]{"disableRescaleNormal", "func_179101_C"});
                enableColorMaterial = find(glStateManager, new String[]{"enableColorMaterial", "func_179142_g"});
                disableColorMaterial = find(glStateManager, new String[]{"disableColorMaterial", "func_179119_h"});

                depthMask = find(glStateManager, new String[]{"depthMask", "func_179132_a"}, Boolean.TYPE);
                depthFunc = find(glStateManager, new String[]{"depthFunc", "func_179143_c"}, Integer.TYPE);
                alphaFunc = find(glStateManager, new String[]{"alphaFunc", "func_179092_a"}, Integer.TYPE, Float.TYPE);
                setActiveTexture = find(glStateManager, new String[]{"setActiveTexture", "func_179138_g"}, Integer.TYPE);
                color = find(glStateManager, new String[]{"color", "func_179131_c"}, new Class<?>[]{Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE});
                tryBlendFuncSeparate = find(glStateManager, new String[]{"tryBlendFuncSeparate", "func_179120_a"}, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
            } catch (Throwable ignored) {}
            resolved = true;
        }
    }

    /**
     * For each name in turn, checks declared methods of any access first, then public ones
     * including inherited. Returns null for a null owner, or when no name matches the parameter
     * types.
     */
    private static Method find(Class<?> owner, String[] names, Class<?>... params) {
        if (owner == null) return null;
        for (String name : names) {
            try {
                Method m = owner.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (Throwable ignored) {}
            try {
                Method m = owner.getMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Calls the method as static. A null method, or any exception such as a wrong argument count
     * or type, is ignored.
     */
    private static void invoke(Method method, Object... args) {
        if (method == null) return;
        try { method.invoke(null, args); } catch (Throwable ignored) {}
    }

    /**
     * Returns the fallback if glIsEnabled is missing, throws, or returns something other than a
     * non-null Boolean. The three getters below follow the same rule.
     */
    private static boolean enabled(int cap, boolean fallback) {
        if (glIsEnabled == null) return fallback;
        try { return ((Boolean)glIsEnabled.invoke(null, Integer.valueOf(cap))).booleanValue(); } catch (Throwable ignored) { return fallback; }
    }

    private static int intValue(int pname, int fallback) {
        if (glGetInteger == null) return fallback;
        try { return ((Integer)glGetInteger.invoke(null, Integer.valueOf(pname))).intValue(); } catch (Throwable ignored) { return fallback; }
    }

    private static boolean boolValue(int pname, boolean fallback) {
        if (glGetBoolean == null) return fallback;
        try { return ((Boolean)glGetBoolean.invoke(null, Integer.valueOf(pname))).booleanValue(); } catch (Throwable ignored) { return fallback; }
    }

    private static float floatValue(int pname, float fallback) {
        if (glGetFloat == null) return fallback;
        try { return ((Float)glGetFloat.invoke(null, Integer.valueOf(pname))).floatValue(); } catch (Throwable ignored) { return fallback; }
    }

    /**
     * Calls the opposite method before the wanted one. A state cache that skips a call repeating
     * its current value then still sees a change and passes the wanted call on. For example, value
     * true runs disable then enable, leaving the capability enabled.
     */
    private static void force(Method enable, Method disable, boolean value) {
        if (value) {
            invoke(disable);
            invoke(enable);
        } else {
            invoke(enable);
            invoke(disable);
        }
    }

    /**
     * Plain holder filled in begin and read once in end; it lives only in SNAPSHOT for the thread
     * that made it.
     */
    private static final class Snapshot {
        boolean texture, depth, blend, alpha, cull, lighting, rescale, colorMaterial, depthMask;
        int depthFunc, alphaFunc, activeTexture, blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha;
        float alphaRef;
    }
}
