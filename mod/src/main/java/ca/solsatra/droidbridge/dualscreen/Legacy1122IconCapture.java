/*
 * Queues item stacks under a key derived from each stack's identity, and turns them into 32x32 PNG
 * icons in a cache directory by rendering them through the game's GUI item renderer, which is
 * found by reflection, into an off-screen framebuffer. queue skips stacks whose icon is already on
 * disk, and captureOne later drains the queue a few entries at a time. It needs a current GL
 * context on the calling thread. capture saves GL state, binds a shared framebuffer, renders and
 * reads the pixels back, then restores the matrices, the previous framebuffer and the viewport.
 * Static fields keep the framebuffer and the resolved render method between calls.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.opengl.GL11;

/**
 * Forge 1.12.2 icon capture.
 *
 * Renders queued item stacks into a small off-screen framebuffer and writes
 * them out as PNG icons. Uses the four-argument GUI render method (with the
 * player entity) when that is the one found.
 */
final class Legacy1122IconCapture {
    /**
     * The projection maps GUI_SIZE units across FBO_SIZE pixels, so each 16-unit GUI icon fills
     * the 32-pixel target at two pixels per unit.
     */
    private static final int FBO_SIZE = 32;
    private static final int GUI_SIZE = 16;
    /**
     * Key to stored stack, kept in insertion order; that order decides which entries captureOne
     * tries first and lets failed entries be moved to the end.
     */
    private static final Map<String, Object> PENDING = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private static volatile Object framebuffer;
    private static volatile Method renderGuiMethod;
    private static volatile Class<?> renderGuiOwner;
    private static volatile long lastCaptureMs;
    private static volatile boolean loggedReady;

    private Legacy1122IconCapture() {}

    /**
     * An empty result means the stack has no identity and should not be cached. Otherwise the key
     * is the stack id, "#db-" and 20 hex characters of the identity's SHA-1. Stacks with equal
     * identity share one key and one icon.
     */
    static String keyFor(Object stack) {
        String identity = Legacy1122Reflect.stackIdentity(stack);
        if (identity.length() == 0) return "";
        return Legacy1122Reflect.stackId(stack) + "#db-" + shortSha1(identity);
    }

    static File iconFile(File cacheRoot, String key) {
        // Separators are flattened so the key forms a single file name, e.g.
        // "minecraft:stone#db-ab12" becomes "minecraft_stone_db-ab12".
        String safe = key.replace(':', '_').replace('#', '_').replace('/', '_').replace('\\', '_');
        return new File(new File(cacheRoot, "droidbridge_dual_screen_icons"), "mc1122v4_" + safe + ".png");
    }

    static void queue(File cacheRoot, Object stack) {
        if (stack == null || Legacy1122Reflect.isEmptyStack(stack)) return;
        String key = keyFor(stack);
        if (key.length() == 0) return;
        File out = iconFile(cacheRoot, key);
        // A file over 64 bytes counts as a finished icon; capture uses the same test to report
        // success.
        if (out.isFile() && out.length() > 64L) return;
        // A key that is already queued keeps its first stored stack.
        if (!PENDING.containsKey(key)) PENDING.put(key, Legacy1122Reflect.copyStack(stack));
    }

    /**
     * Returns true if at least one icon was written. It iterates over a snapshot of the entries,
     * so the removes and re-puts inside the loop do not disturb it. The check runs before the
     * increment, so at most three entries are tried per call.
     */
    static boolean captureOne(File cacheRoot) {
        if (PENDING.isEmpty()) return false;
        int processed = 0;
        boolean changed = false;
        for (Map.Entry<String, Object> entry : new ArrayList<Map.Entry<String, Object>>(PENDING.entrySet())) {
            if (processed++ >= 3) break;
            try {
                if (capture(cacheRoot, entry.getKey(), entry.getValue())) {
                    PENDING.remove(entry.getKey());
                    changed = true;
                    continue;
                }
            } catch (Throwable t) {
                System.out.println("[DroidBridgeDualScreen] Forge 1.12.2 icon capture failed key=" + entry.getKey() + " error=" + t);
            }
            // A failed item goes behind the others, so it cannot hold up the rest of the queue.
            PENDING.put(entry.getKey(), PENDING.remove(entry.getKey()));
        }
        return changed;
    }

    /**
     * Any missing reflective piece returns false rather than throwing, which leaves the entry
     * queued for a later retry.
     */
    private static boolean capture(File cacheRoot, String key, Object stack) throws Exception {
        Object minecraft = Legacy1122Reflect.minecraft();
        if (minecraft == null) return false;

        Object mcRenderItem = Legacy1122Reflect.invokeAny(minecraft, new String[]{"getRenderItem", "func_175599_af"});
        if (mcRenderItem == null) mcRenderItem = Legacy1122Reflect.get(minecraft, "renderItem", "field_175621_X");
        if (mcRenderItem == null) return false;

        // The method is resolved again if the renderer instance's class differs from the one it
        // was found on.
        if (renderGuiMethod == null || renderGuiOwner != mcRenderItem.getClass()) {
            renderGuiMethod = Legacy1122Reflect.findItemGuiMethod(mcRenderItem);
            renderGuiOwner = mcRenderItem.getClass();
            if (renderGuiMethod != null) System.out.println("[DroidBridgeDualScreen] Forge 1.12.2 exact RenderItem GUI path=" + renderGuiMethod);
        }
        if (renderGuiMethod == null) return false;

        Object previous = Legacy1122Reflect.invokeAny(minecraft, new String[]{"getFramebuffer", "func_147110_a"});
        // The fallback sizes are used only to restore the viewport after capture.
        int displayW = Legacy1122Reflect.getInt(minecraft, 854, "displayWidth", "field_71443_c");
        int displayH = Legacy1122Reflect.getInt(minecraft, 480, "displayHeight", "field_71440_d");

        Object fb = ensureFramebuffer();
        if (fb == null) return false;
        Method bind = Legacy1122Reflect.findMethod(fb.getClass(), "bindFramebuffer", Boolean.TRUE);
        if (bind == null) bind = Legacy1122Reflect.findMethod(fb.getClass(), "func_147610_a", Boolean.TRUE);
        if (bind == null) return false;
        bind.setAccessible(true);

        // The matching end() runs in the finally block, so the pair stays balanced even if
        // rendering throws.
        Legacy1122GlStateSync.begin(1048575);
        try {
            bind.invoke(fb, Boolean.TRUE);
            GL11.glViewport(0, 0, FBO_SIZE, FBO_SIZE);
            GL11.glClearColor(0f, 0f, 0f, 0f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPushMatrix();
            GL11.glLoadIdentity();
            // Depth runs from 1000 to 3000 in front of the eye, and the -2000 translation below
            // places the model in the middle of that range, so depth-tested item layers are not
            // clipped.
            GL11.glOrtho(0.0, GUI_SIZE, GUI_SIZE, 0.0, 1000.0, 3000.0);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPushMatrix();
            GL11.glLoadIdentity();
            GL11.glTranslatef(0f, 0f, -2000f);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glColor4f(1f, 1f, 1f, 1f);

            enableVanillaGuiItemLighting();
            // The four-parameter form takes the player before the stack and position.
            if (renderGuiMethod.getParameterTypes().length == 4) {
                Object player = Legacy1122Reflect.get(minecraft, "player", "field_71439_g");
                renderGuiMethod.invoke(mcRenderItem, player, stack, 0, 0);
            } else {
                renderGuiMethod.invoke(mcRenderItem, stack, 0, 0);
            }

            // 32*32*4 = 4096 bytes; LWJGL's glReadPixels writes into a direct buffer.
            ByteBuffer buf = ByteBuffer.allocateDirect(FBO_SIZE * FBO_SIZE * 4).order(ByteOrder.nativeOrder());
            GL11.glReadPixels(0, 0, FBO_SIZE, FBO_SIZE, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
            byte[] rgba = new byte[FBO_SIZE * FBO_SIZE * 4];
            int nonZero = 0;
            // Flip rows: GL reads bottom-up, PNG is top-down.
            for (int y = 0; y < FBO_SIZE; y++) {
                int sourceY = FBO_SIZE - 1 - y;
                for (int x = 0; x < FBO_SIZE; x++) {
                    int src = (sourceY * FBO_SIZE + x) * 4;
                    int dst = (y * FBO_SIZE + x) * 4;
                    byte r = buf.get(src);
                    byte g = buf.get(src + 1);
                    byte b = buf.get(src + 2);
                    byte a = buf.get(src + 3);
                    rgba[dst] = r;
                    rgba[dst + 1] = g;
                    rgba[dst + 2] = b;
                    rgba[dst + 3] = a;
                    // Only pixels with alpha above 8 count as drawn.
                    if ((a & 0xFF) > 8) nonZero++;
                }
            }
            // Fewer than 8 visible pixels is treated as a blank render. Returning false keeps the
            // entry queued, and captureOne moves it behind the others.
            if (nonZero < 8) return false;
            File out = iconFile(cacheRoot, key);
            Legacy1122Png.writeRgba(out, FBO_SIZE, FBO_SIZE, rgba);
            if (!loggedReady) {
                loggedReady = true;
                System.out.println("[DroidBridgeDualScreen] Forge 1.12.2 v4 RenderItem PNG capture active; 32x32 tight GUI icons + fresh cache");
            }
            return out.isFile() && out.length() > 64L;
        } finally {
            // Cleanup mirrors setup: lighting off, then pop modelview and projection in the
            // reverse of their push order, then rebind the previous framebuffer and viewport. Each
            // step is guarded so one failure does not skip the rest.
            disableVanillaGuiItemLighting();
            try {
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
                GL11.glPopMatrix();
                GL11.glMatrixMode(GL11.GL_PROJECTION);
                GL11.glPopMatrix();
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
            } catch (Throwable ignored) {}
            try {
                if (previous != null) {
                    Method restoreBind = Legacy1122Reflect.findMethod(previous.getClass(), "bindFramebuffer", Boolean.TRUE);
                    if (restoreBind == null) restoreBind = Legacy1122Reflect.findMethod(previous.getClass(), "func_147610_a", Boolean.TRUE);
                    if (restoreBind != null) {
                        restoreBind.setAccessible(true);
                        restoreBind.invoke(previous, Boolean.TRUE);
                    }
                }
                // Without this the next frame would draw into a 32x32 viewport.
                GL11.glViewport(0, 0, displayW, displayH);
            } catch (Throwable ignored) {}
            Legacy1122GlStateSync.end();
        }
    }

    /**
     * Each helper class is tried in its own guard, so a missing one does not stop the other from
     * being set up.
     */
    private static void enableVanillaGuiItemLighting() {
        try {
            Class<?> renderHelper = Class.forName("net.minecraft.client.renderer.RenderHelper");
            Legacy1122Reflect.invokeStaticAny(renderHelper, new String[]{"enableGUIStandardItemLighting", "func_74520_c"});
        } catch (Throwable ignored) {}
        try {
            Class<?> glStateManager = Class.forName("net.minecraft.client.renderer.GlStateManager");
            Legacy1122Reflect.invokeStaticAny(glStateManager, new String[]{"enableRescaleNormal", "func_179091_B"});
            Legacy1122Reflect.invokeStaticAny(glStateManager, new String[]{"enableColorMaterial", "func_179142_g"});
        } catch (Throwable ignored) {}
    }

    private static void disableVanillaGuiItemLighting() {
        try {
            Class<?> renderHelper = Class.forName("net.minecraft.client.renderer.RenderHelper");
            Legacy1122Reflect.invokeStaticAny(renderHelper, new String[]{"disableStandardItemLighting", "func_74518_a"});
        } catch (Throwable ignored) {}
    }

    /**
     * Created lazily on first use and then reused for every capture. Its clear colour is set to
     * fully transparent, so unrendered pixels read back with alpha 0 and are not counted as drawn.
     */
    private static Object ensureFramebuffer() {
        Object existing = framebuffer;
        if (existing != null) return existing;
        try {
            Class<?> cls = Class.forName("net.minecraft.client.shader.Framebuffer");
            Constructor<?> ctor = cls.getDeclaredConstructor(int.class, int.class, boolean.class);
            ctor.setAccessible(true);
            Object fb = ctor.newInstance(FBO_SIZE, FBO_SIZE, Boolean.TRUE);
            Legacy1122Reflect.invokeAny(fb, new String[]{"setFramebufferColor", "func_147604_a"}, 0f, 0f, 0f, 0f);
            // Cached only on success, so a failed creation is retried on the next capture.
            framebuffer = fb;
            return fb;
        } catch (Throwable t) {
            System.out.println("[DroidBridgeDualScreen] Forge 1.12.2 framebuffer unavailable: " + t);
            return null;
        }
    }

    /**
     * Takes the first 10 digest bytes as 20 lowercase hex characters. If SHA-1 or UTF-8 is
     * unavailable, it falls back to the hex of the string's hashCode.
     */
    private static String shortSha1(String value) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10 && i < d.length; i++) sb.append(String.format(Locale.ROOT, "%02x", d[i] & 0xFF));
            return sb.toString();
        } catch (Throwable ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }
}
