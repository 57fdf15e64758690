/*
 * Renders queued item stacks offscreen into a 32x32 framebuffer through reflection on the game
 * client, reads the pixels back and saves them as PNG icons under a per-key file name. queue
 * records each new stack once, keyed by its id plus a short hash of its identity, and skips stacks
 * whose icon file already exists. Each captureOne call takes the oldest pending entry, at most
 * once per 100 ms, and either removes it on success or moves it to the back of the queue. The
 * renderer, its draw method and the framebuffer are looked up once and cached in static fields. GL
 * calls need a current LWJGL context on the calling thread.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.opengl.GL11;

final class Legacy1710IconCapture {
    /**
     * Icon edge in pixels, also used as the framebuffer size and the readback size: 32 * 32 * 4 =
     * 4096 RGBA bytes.
     */
    private static final int SIZE = 32;
    /**
     * Insertion order lets captureOne take the oldest key first, and a remove followed by a put
     * moves a key to the end.
     */
    private static final Map<String, Object> PENDING = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /**
     * Queue time in milliseconds per key, read by shouldHoldUntilCaptured. It is removed only on a
     * successful capture, so a retried key keeps its first timestamp.
     */
    private static final ConcurrentHashMap<String, Long> PENDING_SINCE = new ConcurrentHashMap<String, Long>();
    /**
     * renderItem, framebuffer and renderMethod stay null until a lookup succeeds, so a failed
     * lookup is tried again on the next capture.
     */
    private static Object renderItem;
    private static Object framebuffer;
    private static Method renderMethod;
    /**
     * Time of the last capture attempt, successful or not, used for the 100 ms throttle.
     */
    private static long lastCapture;
    /**
     * Never reset, so at most four failure messages are printed for the life of the process.
     */
    private static int failureLogs;

    /**
     * The key is stackId + "#db-" + 16 hex characters from SHA-1. An empty identity gives "",
     * which queue treats as a stack it cannot capture.
     */
    static String keyFor(Object stack) {
        String identity = Legacy1710Reflect.stackIdentity(stack);
        if (identity.length() == 0) return "";
        return Legacy1710Reflect.stackId(stack) + "#db-" + sha1(identity);
    }

    static File iconFile(File filesDir, String key) {
        // Replaces path and key separators so the key becomes a single file name, e.g. "a:b#db-c"
        // becomes "mc1710v1_a_b_db-c.png" in the icon folder.
        String safe = key.replace(':', '_').replace('#', '_').replace('/', '_').replace('\\', '_');
        return new File(new File(filesDir, "droidbridge_dual_screen_icons"), "mc1710v1_" + safe + ".png");
    }

    static void queue(File filesDir, Object stack) {
        if (Legacy1710Reflect.isEmptyStack(stack)) return;
        String key = keyFor(stack);
        if (key.length() == 0) return;
        File out = iconFile(filesDir, key);
        // A file of 64 bytes or less is not taken as a finished icon, so the stack is queued
        // again.
        if (out.isFile() && out.length() > 64L) return;
        // Duplicates are ignored, so only the first queue call sets the timestamp. The stored
        // value is what copyStack returns, not the caller's object.
        if (!PENDING.containsKey(key)) {
            PENDING.put(key, Legacy1710Reflect.copyStack(stack));
            PENDING_SINCE.put(key, System.currentTimeMillis());
        }
    }

    static boolean shouldHoldUntilCaptured(String key) {
        if (key == null || key.length() == 0) return false;
        Long since = PENDING_SINCE.get(key);
        // True only during the first 1500 ms after queueing and before a successful capture. A
        // null, empty or unqueued key gives false.
        return since != null && System.currentTimeMillis() - since.longValue() < 1500L;
    }

    static boolean captureOne(File filesDir) {
        if (PENDING.isEmpty()) return false;
        long now = System.currentTimeMillis();
        // lastCapture is set before the attempt, so failures are throttled too and a run of
        // failures cannot cause a capture on every call.
        if (now - lastCapture < 100L) return false;
        lastCapture = now;
        Map.Entry<String, Object> entry = PENDING.entrySet().iterator().next();
        boolean ok = capture(filesDir, entry.getKey(), entry.getValue());
        if (ok) {
            PENDING.remove(entry.getKey());
            PENDING_SINCE.remove(entry.getKey());
        } else {
            // A failed item goes behind the others, so it cannot hold up the rest of the queue.
            PENDING.put(entry.getKey(), PENDING.remove(entry.getKey()));
        }
        return ok;
    }

    /**
     * Reads the current framebuffer, binds the cached offscreen one, sets up a 16x16 GUI
     * projection, draws the stack, reads back the pixels, restores GL state and the previous
     * framebuffer, then writes the PNG unless the image is almost fully transparent.
     */
    private static boolean capture(File filesDir, String key, Object stack) {
        Object mc = Legacy1710Reflect.minecraft();
        if (mc == null) return false;
        Object previousFb = null;
        Object fb = null;
        boolean bound = false;
        try {
            Object renderer = resolveRenderItem();
            if (renderer == null) {
                logFailure("RenderItem instance unresolved", null);
                return false;
            }
            Method draw = resolveRenderMethod(renderer, stack);
            if (draw == null) {
                logFailure("RenderItem GUI method unresolved", null);
                return false;
            }

            // Saved so the game's own framebuffer can be rebound afterwards. The field is tried
            // first, then the getter.
            previousFb = Legacy1710Reflect.get(mc, "framebufferMc", "field_147124_at");
            if (previousFb == null) previousFb = Legacy1710Reflect.invokeAny(mc, new String[] { "getFramebuffer", "func_147110_a" });
            fb = ensureFramebuffer();
            if (fb == null) {
                logFailure("Framebuffer unavailable", null);
                return false;
            }
            bind(fb, true);
            // Set right after binding so the catch block knows the matrix and attribute pushes
            // below need undoing.
            bound = true;
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
            GL11.glViewport(0, 0, SIZE, SIZE);
            GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPushMatrix();
            GL11.glLoadIdentity();
            // Maps 16x16 GUI units onto the 32x32 viewport, so a standard 16-unit item fills the
            // icon at 2x scale. Depth runs from 1000 to 3000.
            GL11.glOrtho(0.0D, 16.0D, 16.0D, 0.0D, 1000.0D, 3000.0D);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPushMatrix();
            GL11.glLoadIdentity();
            // Places the item plane at depth 2000, midway between near and far, leaving 1000 units
            // each way for the item's own depth.
            GL11.glTranslatef(0.0F, 0.0F, -2000.0F);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            enableLighting();

            // Arguments are matched by parameter type, and int arguments are 0, so the item is
            // drawn at the origin of the 16x16 area.
            draw.invoke(renderer, buildRenderArgs(draw,
                    Legacy1710Reflect.get(mc, "fontRenderer", "fontRendererObj", "field_71466_p"),
                    Legacy1710Reflect.invokeAny(mc, new String[] { "getTextureManager", "func_110434_K" }),
                    stack));

            // LWJGL's glReadPixels writes into a direct buffer.
            ByteBuffer buffer = ByteBuffer.allocateDirect(SIZE * SIZE * 4).order(ByteOrder.nativeOrder());
            GL11.glReadPixels(0, 0, SIZE, SIZE, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
            byte[] rgba = new byte[SIZE * SIZE * 4];
            int opaque = 0;
            // glReadPixels returns rows bottom-up; flip them into top-down order.
            for (int y = 0; y < SIZE; y++) {
                int srcY = SIZE - 1 - y;
                for (int x = 0; x < SIZE; x++) {
                    int src = (srcY * SIZE + x) * 4;
                    int dst = (y * SIZE + x) * 4;
                    for (int i = 0; i < 4; i++) rgba[dst + i] = buffer.get(src + i);
                    // A pixel counts as visible when its alpha is above 8 of 255.
                    if ((rgba[dst + 3] & 0xFF) > 8) opaque++;
                }
            }

            // Undoes the setup in reverse order: lighting, modelview, projection, then attributes.
            // bound is cleared before rebinding so an exception from here on does not pop a second
            // time.
            disableLighting();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopAttrib();
            bound = false;
            if (previousFb != null) bind(previousFb, true);
            else Legacy1710Reflect.invokeAny(fb, new String[] { "unbindFramebuffer", "func_147609_e" });

            // Fewer than 8 of the 1024 pixels visible counts as blank. No file is written, and
            // captureOne moves the key to the back for a later retry.
            if (opaque < 8) {
                logFailure("captured icon was blank alpha=" + opaque, null);
                return false;
            }
            Legacy1710Png.write(iconFile(filesDir, key), SIZE, SIZE, rgba);
            System.out.println("[DroidBridgeDualScreen] Forge 1.7.10 captured live item icon " + key);
            return true;
        } catch (Throwable t) {
            // Only a failure while the capture framebuffer is bound leaves state to restore.
            if (bound) try {
                disableLighting();
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
                GL11.glPopMatrix();
                GL11.glMatrixMode(GL11.GL_PROJECTION);
                GL11.glPopMatrix();
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
                GL11.glPopAttrib();
                if (previousFb != null) bind(previousFb, true);
                else Legacy1710Reflect.invokeAny(fb, new String[] { "unbindFramebuffer", "func_147609_e" });
            } catch (Throwable ignored) {}
            // Logged after the cleanup, so GL state is already restored when the message is
            // printed.
            logFailure("capture exception", t);
            return false;
        }
    }

    private static void logFailure(String message, Throwable t) {
        // Only the first four failures are printed. Later ones return without output.
        if (failureLogs >= 4) return;
        failureLogs++;
        System.out.println("[DroidBridgeDualScreen] Forge 1.7.10 item capture pending: " + message + (t == null ? "" : " - " + t));
    }

    private static Object resolveRenderItem() {
        // Lookup order: a static instance getter, then a static field of RenderItem's own type,
        // then the no-argument constructor. Any exception leaves the cache null.
        if (renderItem != null) return renderItem;
        try {
            Class<?> itemCls = Class.forName("net.minecraft.client.renderer.entity.RenderItem");
            Object value = Legacy1710Reflect.invokeStaticAny(itemCls, new String[] { "getInstance", "func_82432_o" });
            if (value == null) {
                for (Field f : itemCls.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && itemCls.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        value = f.get(null);
                        if (value != null) break;
                    }
                }
            }
            if (value == null) value = itemCls.newInstance();
            renderItem = value;
        } catch (Throwable ignored) {}
        return renderItem;
    }

    private static Method resolveRenderMethod(Object renderer, Object stack) {
        if (renderMethod != null) return renderMethod;
        // First tries a public method with a known name and at least five parameters. If none
        // matches, falls back to any declared method that takes an ItemStack and at least two
        // ints.
        for (Method m : renderer.getClass().getMethods()) {
            String name = m.getName();
            Class<?>[] p = m.getParameterTypes();
            if (("renderItemAndEffectIntoGUI".equals(name) || "func_82406_b".equals(name)) && p.length >= 5) {
                m.setAccessible(true);
                renderMethod = m;
                break;
            }
        }
        if (renderMethod == null) {
            for (Method m : renderer.getClass().getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (p.length < 5) continue;
                boolean hasStack = false;
                int ints = 0;
                for (Class<?> c : p) {
                    if (c.getName().equals("net.minecraft.item.ItemStack")) hasStack = true;
                    if (c == int.class) ints++;
                }
                if (hasStack && ints >= 2) {
                    m.setAccessible(true);
                    renderMethod = m;
                    break;
                }
            }
        }
        return renderMethod;
    }

    /**
     * Fills arguments by parameter type, e.g. (FontRenderer, TextureManager, ItemStack, int, int)
     * becomes (font, textures, stack, 0, 0). A boolean gets true and any other type gets null.
     */
    private static Object[] buildRenderArgs(Method m, Object fontRenderer, Object textureManager, Object stack) {
        Class<?>[] p = m.getParameterTypes();
        Object[] out = new Object[p.length];
        for (int i = 0; i < p.length; i++) {
            String n = p[i].getName();
            if (n.equals("net.minecraft.item.ItemStack")) out[i] = stack;
            else if (n.equals("net.minecraft.client.gui.FontRenderer")) out[i] = fontRenderer;
            else if (n.equals("net.minecraft.client.renderer.texture.TextureManager")) out[i] = textureManager;
            else if (p[i] == int.class) out[i] = Integer.valueOf(0);
            else if (p[i] == boolean.class) out[i] = Boolean.TRUE;
            else out[i] = null;
        }
        return out;
    }

    private static Object ensureFramebuffer() {
        // Built once at 32x32 and reused for every capture. If construction throws, null is
        // returned and it is tried again next time.
        if (framebuffer != null) return framebuffer;
        try {
            Class<?> cls = Class.forName("net.minecraft.client.shader.Framebuffer");
            Constructor<?> c = cls.getConstructor(int.class, int.class, boolean.class);
            framebuffer = c.newInstance(SIZE, SIZE, true);
        } catch (Throwable ignored) {}
        return framebuffer;
    }

    private static void bind(Object fb, boolean setViewport) {
        // setViewport is passed straight through as the single argument of the bind method.
        Legacy1710Reflect.invokeAny(fb, new String[] { "bindFramebuffer", "func_147610_a" }, setViewport);
    }

    private static void enableLighting() {
        // A missing class or method only skips lighting, and the draw still goes ahead.
        try {
            Class<?> helper = Class.forName("net.minecraft.client.renderer.RenderHelper");
            Legacy1710Reflect.invokeStaticAny(helper, new String[] { "enableGUIStandardItemLighting", "func_74520_c" });
        } catch (Throwable ignored) {}
    }

    private static void disableLighting() {
        // Failures here are swallowed so that state restore continues.
        try {
            Class<?> helper = Class.forName("net.minecraft.client.renderer.RenderHelper");
            Legacy1710Reflect.invokeStaticAny(helper, new String[] { "disableStandardItemLighting", "func_74518_a" });
        } catch (Throwable ignored) {}
    }

    private static String sha1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] raw = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Keeps the first 8 digest bytes as 16 lowercase hex characters, which keeps the file
            // names short.
            for (int i = 0; i < 8 && i < raw.length; i++) sb.append(String.format(Locale.ROOT, "%02x", raw[i] & 0xFF));
            return sb.toString();
        } catch (Throwable ignored) {}
        // Used only if SHA-1 or UTF-8 is unavailable. It gives at most 8 hex characters from
        // String.hashCode.
        return Integer.toHexString(text.hashCode());
    }
}
