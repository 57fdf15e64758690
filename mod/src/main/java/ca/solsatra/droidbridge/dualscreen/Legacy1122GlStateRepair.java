/*
 * Resets a fixed set of GlStateManager states after rendering, calling the methods by reflection.
 * end looks the methods up once through resolve, then invokes each in turn. A method that was not
 * found, or that throws, is skipped, so these calls do not make end fail. begin changes nothing.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Method;

final class Legacy1122GlStateRepair {
    /**
     * Volatile so that the double-checked read in resolve sees the method fields that were written
     * before the flag was set.
     */
    private static volatile boolean resolved;
    private static Method disableLighting;
    private static Method disableRescaleNormal;
    private static Method disableColorMaterial;
    private static Method enableTexture2D;
    private static Method enableDepth;
    private static Method depthMask;
    private static Method enableAlpha;
    private static Method alphaFunc;
    private static Method disableBlend;
    private static Method enableCull;
    private static Method setActiveTexture;
    private static Method color;
    private static Method resetColor;

    private Legacy1122GlStateRepair() {}

    static void begin(int width) {
        // Intentionally leaves the GL state untouched.
    }

    static void end() {
        resolve();
        call(disableLighting);
        call(disableRescaleNormal);
        call(disableColorMaterial);
        call(enableTexture2D);
        call(enableDepth);
        call(depthMask, Boolean.TRUE);
        call(enableAlpha);
        // Uses the same function and reference values that Legacy1122GlStateSync takes as its
        // alpha-test fallbacks.
        call(alphaFunc, Integer.valueOf(516), Float.valueOf(0.10f));
        call(disableBlend);
        call(enableCull);
        // 33984 is the value Legacy1122GlStateSync marks as GL_TEXTURE0.
        call(setActiveTexture, Integer.valueOf(33984));
        // Prefers the four-float color call that sets opaque white. resetColor is used only when
        // that overload was not found.
        if (color != null) {
            call(color, Float.valueOf(1f), Float.valueOf(1f), Float.valueOf(1f), Float.valueOf(1f));
        } else {
            call(resetColor);
        }
    }

    /**
     * Looks the methods up once. If GlStateManager cannot be loaded, every field stays null and
     * resolved is still set. The lookup is then never retried, and each call in end returns at
     * once.
     */
    private static void resolve() {
        if (resolved) return;
        synchronized (Legacy1122GlStateRepair.class) {
            if (resolved) return;
            try {
                Class<?> gsm = Class.forName("net.minecraft.client.renderer.GlStateManager");
                disableLighting = find(gsm, new String[]{"disableLighting", "func_179140_f"});
                disableRescaleNormal = find(gsm, new String[]{"disableRescaleNormal", "func_179101_C"});
                disableColorMaterial = find(gsm, new String[]{"disableColorMaterial", "func_179119_h"});
                enableTexture2D = find(gsm, new String[]{"enableTexture2D", "func_179098_w"});
                enableDepth = find(gsm, new String[]{"enableDepth", "func_179126_j"});
                depthMask = find(gsm, new String[]{"depthMask", "func_179132_a"}, Boolean.TYPE);
                enableAlpha = find(gsm, new String[]{"enableAlpha", "func_179141_d"});
                alphaFunc = find(gsm, new String[]{"alphaFunc", "func_179092_a"}, Integer.TYPE, Float.TYPE);
                disableBlend = find(gsm, new String[]{"disableBlend", "func_179084_k"});
                enableCull = find(gsm, new String[]{"enableCull", "func_179089_o"});
                setActiveTexture = find(gsm, new String[]{"setActiveTexture", "func_179138_g"}, Integer.TYPE);
                color = find(gsm, new String[]{"color", "func_179131_c"}, new Class<?>[]{Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE});
                resetColor = find(gsm, new String[]{"resetColor", "func_179117_G"});
            } catch (Throwable ignored) {}
            resolved = true;
        }
    }

    /**
     * Tries each name in order. It looks first for a declared method of any access, then for a
     * public one that may be inherited. It returns the first match made accessible, or null when
     * no name matches the given parameter types.
     */
    private static Method find(Class<?> owner, String[] names, Class<?>... params) {
        for (String name : names) {
            try {
                Method method = owner.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (Throwable ignored) {}
            try {
                Method method = owner.getMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static void call(Method method, Object... args) {
        if (method == null) return;
        try { method.invoke(null, args); } catch (Throwable ignored) {}
    }
}
