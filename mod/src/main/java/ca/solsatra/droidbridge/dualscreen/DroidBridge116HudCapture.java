/*
 * Renders each changed hotbar stack of the running game client into a private offscreen
 * framebuffer, crops the drawn pixels by alpha and hands a 32x32 PNG to FabricStackIconCapture.
 * captureAndShouldHide is the entry point; the capture path reaches client, player, inventory and
 * item list and finds the item renderer and its GUI draw method by reflection, trying several
 * names in turn. The framebuffer, readback buffer and per-slot key array are static and reused
 * across calls, so calls belong on the thread that owns the GL context. GL bindings, clear colour,
 * pack alignment and scissor state are saved before drawing and put back in a finally block around
 * the per-slot loop.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL13C.*;
import static org.lwjgl.opengl.GL30C.*;

/**
 * <p>
 * Captures Minecraft 1.16.5 hotbar ItemStack icons by rendering each changed
 * stack with the game's own ItemRenderer into an offscreen FBO, reading the
 * pixels back and encoding them as normalized 32x32 PNGs.
 * </p>
 */
public final class DroidBridge116HudCapture
{
    /**
     * Side length in pixels of every encoded icon; encodeNormalizedPng leaves a 2 pixel border
     * inside it, so the item itself fills at most 28 pixels.
     */
    private static final int OUT_SIZE = 32;

    /**
     * Offscreen framebuffer name, 0 until ensureFbo first builds it; colorTex and depthRb are its
     * attachments and fboW/fboH the size they were built at.
     */
    private static int fbo;
    private static int colorTex;
    private static int depthRb;
    private static int fboW;
    private static int fboH;
    /**
     * Direct buffer for glReadPixels, grown by ensureReadback and never shrunk.
     */
    private static ByteBuffer readback;

    /**
     * Last stack key captured per hotbar slot, indexed 0 to 8; null means the slot was empty or
     * has nothing captured yet.
     */
    private static final String[] LAST_KEYS = new String[9];

    /**
     * One-shot flags so each status message prints at most once per run even though capture runs
     * every frame.
     */
    private static volatile boolean loggedHook;
    private static volatile boolean loggedRenderer;
    private static volatile boolean loggedCapture;
    private static volatile boolean loggedFailure;

    private DroidBridge116HudCapture()
    {
    }

    /**
     * Captures changed hotbar stacks and returns whether the external HUD
     * should hide the vanilla hotbar based on DroidBridge config.
     */
    public static boolean captureAndShouldHide()
    {
        // The config value is read first so it is returned even when capture throws below.
        boolean hideHud = DroidBridgeDualScreenConfig.shouldHideExternalHud();

        if (!loggedHook)
        {
            loggedHook = true;
            System.out.println("[DroidBridgeDualScreen] Minecraft 1.16.5 real hotbar hook active; hideHud=" + hideHud);
        }

        // Any Throwable, including reflection and GL failures, is swallowed here; only the first
        // is printed, later ones are silent.
        try
        {
            captureChangedHotbarStacks();
        }
        catch (Throwable e)
        {
            if (!loggedFailure)
            {
                loggedFailure = true;
                System.out.println("[DroidBridgeDualScreen] Minecraft 1.16.5 exact hotbar capture failed once: "
                        + e.getClass().getName() + ":" + String.valueOf(e.getMessage()));
            }
        }

        return hideHud;
    }

    /**
     * Each lookup step returns quietly on a missing object, so an unloaded world or changed field
     * names simply produce no captures.
     */
    private static void captureChangedHotbarStacks() throws Exception
    {
        Object client = minecraftClient();
        if (client == null) return;

        Object player = fieldAny(client, "field_1724", "player");
        if (player == null) return;

        Object inventory = fieldAny(player, "field_7514", "inventory");
        if (inventory == null) return;

        Object hotbarList = fieldAny(inventory, "field_7547", "main", "items");
        // When none of the known field names yields a List, the first field holding a List of at
        // least 9 entries is taken instead.
        if (!(hotbarList instanceof List)) hotbarList = firstListAtLeast(inventory, 9);
        if (!(hotbarList instanceof List)) return;

        List<?> stacks = (List<?>) hotbarList;
        if (stacks.size() < 1) return;

        Object itemRenderer = itemRenderer(client);
        if (itemRenderer == null) return;

        Method renderGuiItem = findGuiItemMethod(itemRenderer.getClass(), stacks);
        if (renderGuiItem == null) return;
        // Opened once per call so the invoke inside the loop works on a non-public method.
        renderGuiItem.setAccessible(true);

        if (!loggedRenderer)
        {
            loggedRenderer = true;
            System.out.println("[DroidBridgeDualScreen] Minecraft 1.16.5 exact ItemRenderer method="
                    + renderGuiItem.getName() + signature(renderGuiItem));
        }

        // Window lookups that fail give -1, which the checks below replace with the viewport size,
        // making the GUI-to-pixel scale 1.
        Object window = invokeNoArg(client, "method_22683", "getWindow");
        int scaledW = intNoArg(window, "method_4486", "getScaledWidth", -1);
        int scaledH = intNoArg(window, "method_4502", "getScaledHeight", -1);

        // 16 bytes hold the four viewport ints x, y, width and height.
        IntBuffer vp = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asIntBuffer();
        glGetIntegerv(GL_VIEWPORT, vp);
        int vx = vp.get(0);
        int vy = vp.get(1);
        int vw = vp.get(2);
        int vh = vp.get(3);
        if (vw <= 0 || vh <= 0) return;

        if (scaledW <= 0) scaledW = vw;
        if (scaledH <= 0) scaledH = vh;

        // Pixels per GUI unit; for a 1708 pixel viewport and a scaled width of 854 this is 2.0.
        double sx = (double) vw / (double) scaledW;
        double sy = (double) vh / (double) scaledH;
        if (sx <= 0 || sy <= 0) return;

        // Previous state is saved before ensureFbo, since that call rebinds the framebuffer,
        // texture and renderbuffer.
        int prevDraw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        int prevRead = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        int prevTex0 = glGetInteger(GL_ACTIVE_TEXTURE);
        int prevTex = glGetInteger(GL_TEXTURE_BINDING_2D);
        int prevRb = glGetInteger(GL_RENDERBUFFER_BINDING);
        int prevPack = glGetInteger(GL_PACK_ALIGNMENT);
        boolean scissor = glIsEnabled(GL_SCISSOR_TEST);
        FloatBuffer prevClear = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asFloatBuffer();
        glGetFloatv(GL_COLOR_CLEAR_VALUE, prevClear);

        ensureFbo(vw, vh);
        glBindFramebuffer(GL_FRAMEBUFFER, fbo);
        glViewport(vx, vy, vw, vh);
        // Scissor is turned off so glClear wipes the whole offscreen target, not just a scissored
        // part.
        if (scissor) glDisable(GL_SCISSOR_TEST);
        // Alignment 1 keeps read rows free of padding, matching the rw * rh * 4 indexing used for
        // the readback.
        glPixelStorei(GL_PACK_ALIGNMENT, 1);

        try
        {
            // Only the first nine entries, the slots LAST_KEYS tracks, are looked at.
            for (int i = 0; i < 9 && i < stacks.size(); i++)
            {
                Object stack = stacks.get(i);
                if (stack == null || isEmpty(stack))
                {
                    // Forgetting the key makes the next stack put in this slot be captured even if
                    // it matches the old one.
                    LAST_KEYS[i] = null;
                    continue;
                }

                String key = FabricStackIconCapture.stackKey(stack, "");
                // A slot is redrawn only when its key changed or hasCaptured reports false for the
                // stack.
                if (key.equals(LAST_KEYS[i]) && FabricStackIconCapture.hasCaptured(stack)) continue;

                // Clearing to fully transparent black lets encodeNormalizedPng find the item by
                // its alpha alone.
                glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                glClearDepth(1.0D);
                glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT | GL_STENCIL_BUFFER_BIT);

                // The item is drawn at GUI position 12,12; the crop below spans from 2 units
                // before to 18 units after that point on each axis.
                int guiX = 12;
                int guiY = 12;
                // Argument values are matched to whichever overload findGuiItemMethod picked.
                Object[] args = buildArgs(renderGuiItem.getParameterTypes(), stack, guiX, guiY);
                renderGuiItem.invoke(itemRenderer, args);
                // Blocks until the item draw has finished so the readback sees the complete image.
                glFinish();

                // With vx = 0 and sx = 2, x0 = floor(10 * 2) = 20 and x1 = ceil(30 * 2) = 60, a 40
                // pixel wide read; the clamps keep the rectangle inside the viewport and at least
                // 1 pixel wide.
                int x0 = clamp((int) Math.floor(vx + (guiX - 2) * sx), vx, vx + vw - 1);
                int x1 = clamp((int) Math.ceil(vx + (guiX + 18) * sx), x0 + 1, vx + vw);
                int top = clamp((int) Math.floor((guiY - 2) * sy), 0, vh - 1);
                int bot = clamp((int) Math.ceil((guiY + 18) * sy), top + 1, vh);
                int rw = Math.max(1, x1 - x0);
                int rh = Math.max(1, bot - top);
                // GL rows start at the bottom, GUI coordinates at the top
                int readY = vy + vh - bot;

                // The buffer may be larger than needed, so the limit is set to the exact read
                // size.
                ByteBuffer buf = ensureReadback(rw * rh * 4);
                buf.clear();
                buf.limit(rw * rh * 4);
                glReadPixels(x0, readY, rw, rh, GL_RGBA, GL_UNSIGNED_BYTE, buf);

                byte[] png = encodeNormalizedPng(buf, rw, rh);
                if (png != null)
                {
                    FabricStackIconCapture.putCaptured(stack, png);
                    // The key is stored only when something visible was drawn; a fully transparent
                    // result leaves the slot to be retried next call.
                    LAST_KEYS[i] = key;
                    if (!loggedCapture)
                    {
                        loggedCapture = true;
                        System.out.println("[DroidBridgeDualScreen] Minecraft 1.16.5 exact hotbar ItemStack PNG captured; live_stack transport active");
                    }
                }
            }
        }
        finally
        {
            // Draw and read bindings are restored separately because the two saved values can
            // differ.
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, prevDraw);
            glBindFramebuffer(GL_READ_FRAMEBUFFER, prevRead);
            glBindRenderbuffer(GL_RENDERBUFFER, prevRb);
            glActiveTexture(prevTex0);
            glBindTexture(GL_TEXTURE_2D, prevTex);
            glPixelStorei(GL_PACK_ALIGNMENT, prevPack);
            glViewport(vx, vy, vw, vh);
            glClearColor(prevClear.get(0), prevClear.get(1), prevClear.get(2), prevClear.get(3));
            if (scissor) glEnable(GL_SCISSOR_TEST); else glDisable(GL_SCISSOR_TEST);
        }
    }

    /**
     * The stack goes first; the first int gets x, the second y, and any further int 0; floats get
     * 0, booleans false and all other parameters null.
     */
    private static Object[] buildArgs(Class<?>[] types, Object stack, int x, int y)
    {
        Object[] args = new Object[types.length];
        int seenInt = 0;
        for (int i = 0; i < types.length; i++)
        {
            if (i == 0) args[i] = stack;
            else if (types[i] == int.class)
            {
                // The post-increment returns 0 only for the first int, after which seenInt is 1,
                // so the second int sees seenInt == 2 and gets y, and the third onward gets 0.
                if (seenInt++ == 0) args[i] = x;
                else if (seenInt == 2) args[i] = y;
                else args[i] = 0;
            }
            else if (types[i] == float.class) args[i] = 0.0F;
            else if (types[i] == boolean.class) args[i] = Boolean.FALSE;
            else args[i] = null;
        }
        return args;
    }

    /**
     * The class of the first non-empty stack is used to match the renderer's first parameter; with
     * no such stack no method is chosen.
     */
    private static Method findGuiItemMethod(Class<?> rendererClass, List<?> stacks)
    {
        Class<?> stackClass = null;
        for (Object s : stacks)
        {
            if (s != null && !isEmpty(s))
            {
                stackClass = s.getClass();
                break;
            }
        }
        if (stackClass == null) return null;

        Method fallback = null;
        // Methods are scanned from the runtime class up through its superclasses, in whatever
        // order getDeclaredMethods gives.
        for (Class<?> c = rendererClass; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                Class<?>[] p = m.getParameterTypes();
                // Only void methods taking at least a stack and two ints qualify.
                if (p.length < 3 || m.getReturnType() != void.class) continue;
                // Accepting assignability in either direction lets a parameter typed as the stack
                // class, a supertype or a subtype match.
                if (!p[0].isAssignableFrom(stackClass) && !stackClass.isAssignableFrom(p[0])) continue;
                if (p[1] != int.class || p[2] != int.class) continue;
                String name = m.getName();
                // An exact three-parameter form wins at once, then a method with one of the listed
                // names; otherwise the first qualifying method seen is kept.
                if (p.length == 3) return m;
                if ("renderInGui".equals(name) || "renderGuiItem".equals(name) || "method_4023".equals(name)) return m;
                if (fallback == null) fallback = m;
            }
        }
        return fallback;
    }

    /**
     * A field holding the renderer is tried before the getter; any failure yields null and ends
     * capture for that call.
     */
    private static Object itemRenderer(Object client)
    {
        try
        {
            Object direct = fieldByClassName(client, "net.minecraft.class_918", "ItemRenderer");
            if (direct != null) return direct;
            return invokeNoArg(client, "method_1480", "getItemRenderer");
        }
        catch (Throwable ignored)
        {
            return null;
        }
    }

    /**
     * Tries the two static no-argument names in order and returns the first that invokes; null if
     * the class or both methods are missing.
     */
    private static Object minecraftClient()
    {
        try
        {
            Class<?> mc = Class.forName("net.minecraft.class_310");
            for (String name : new String[]{"method_1551", "getInstance"})
            {
                try
                {
                    Method m = mc.getDeclaredMethod(name);
                    m.setAccessible(true);
                    return m.invoke(null);
                }
                catch (Throwable ignored)
                {
                }
            }
        }
        catch (Throwable ignored)
        {
        }
        return null;
    }

    /**
     * Null counts as empty; otherwise the stack is empty only when the empty-check method returns
     * Boolean true, so a missing method means not empty.
     */
    private static boolean isEmpty(Object stack)
    {
        if (stack == null) return true;
        Object r = invokeNoArg(stack, "method_7960", "isEmpty");
        return r instanceof Boolean && (Boolean) r;
    }

    /**
     * Returns the first non-null field value whose runtime class name equals exactClassName or
     * contains simpleEnding, checking the object's own class before its superclasses.
     */
    private static Object fieldByClassName(Object obj, String exactClassName, String simpleEnding)
    {
        if (obj == null) return null;
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass())
        {
            for (Field f : c.getDeclaredFields())
            {
                try
                {
                    f.setAccessible(true);
                    Object value = f.get(obj);
                    if (value == null) continue;
                    String fqcn = value.getClass().getName();
                    if (exactClassName.equals(fqcn) || fqcn.contains(simpleEnding)) return value;
                }
                catch (Throwable ignored)
                {
                }
            }
        }
        return null;
    }

    /**
     * Names are tried in order, each along the class chain; the first field found returns its
     * value, even null, without trying later names.
     */
    private static Object fieldAny(Object obj, String... names)
    {
        if (obj == null) return null;
        for (String name : names)
        {
            Class<?> c = obj.getClass();
            while (c != null)
            {
                try
                {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(obj);
                }
                catch (Throwable ignored)
                {
                    c = c.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * Fields whose value cannot be read are skipped.
     */
    private static Object firstListAtLeast(Object obj, int min)
    {
        if (obj == null) return null;
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass())
        {
            for (Field f : c.getDeclaredFields())
            {
                try
                {
                    f.setAccessible(true);
                    Object value = f.get(obj);
                    if (value instanceof List && ((List<?>) value).size() >= min) return value;
                }
                catch (Throwable ignored)
                {
                }
            }
        }
        return null;
    }

    /**
     * Any Throwable, whether the method is missing or its call throws, moves the search to the
     * superclass and then to the next name.
     */
    private static Object invokeNoArg(Object obj, String... names)
    {
        if (obj == null) return null;
        for (String name : names)
        {
            Class<?> c = obj.getClass();
            while (c != null)
            {
                try
                {
                    Method m = c.getDeclaredMethod(name);
                    m.setAccessible(true);
                    return m.invoke(obj);
                }
                catch (Throwable ignored)
                {
                    c = c.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * Falls back to def when the call fails or returns a non-Number.
     */
    private static int intNoArg(Object obj, String a, String b, int def)
    {
        Object v = invokeNoArg(obj, a, b);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    /**
     * Rebuilds only when no framebuffer exists or the viewport size changed; old objects are
     * deleted first and deletion errors ignored.
     */
    private static void ensureFbo(int w, int h)
    {
        if (fbo != 0 && w == fboW && h == fboH) return;
        if (fbo != 0)
        {
            try { glDeleteFramebuffers(fbo); } catch (Throwable ignored) { }
            try { glDeleteTextures(colorTex); } catch (Throwable ignored) { }
            try { glDeleteRenderbuffers(depthRb); } catch (Throwable ignored) { }
        }
        fboW = w;
        fboH = h;
        fbo = glGenFramebuffers();
        colorTex = glGenTextures();
        depthRb = glGenRenderbuffers();

        glBindFramebuffer(GL_FRAMEBUFFER, fbo);
        glBindTexture(GL_TEXTURE_2D, colorTex);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        // A null pointer only allocates the texture storage, leaving its contents undefined until
        // the first clear.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, colorTex, 0);

        // Combined depth/stencil renderbuffer for the item render pass.
        glBindRenderbuffer(GL_RENDERBUFFER, depthRb);
        glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH24_STENCIL8, w, h);
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_STENCIL_ATTACHMENT, GL_RENDERBUFFER, depthRb);

        // An incomplete framebuffer throws, which captureAndShouldHide catches and logs once.
        int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
        if (status != GL_FRAMEBUFFER_COMPLETE)
        {
            throw new IllegalStateException("1.16.5 item capture FBO incomplete 0x" + Integer.toHexString(status));
        }
    }

    /**
     * Reuses the buffer whenever it is large enough, so its capacity can exceed the requested byte
     * count.
     */
    private static ByteBuffer ensureReadback(int bytes)
    {
        if (readback == null || readback.capacity() < bytes)
        {
            readback = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        }
        return readback;
    }

    /**
     * Returns null when no pixel has alpha above 5; otherwise the bounding box of such pixels is
     * scaled to fit 28 pixels, centred in a 32x32 image.
     */
    private static byte[] encodeNormalizedPng(ByteBuffer src, int rw, int rh) throws Exception
    {
        int minX = rw, minY = rh, maxX = -1, maxY = -1;
        for (int y = 0; y < rh; y++)
        {
            for (int x = 0; x < rw; x++)
            {
                int alpha = src.get((y * rw + x) * 4 + 3) & 0xFF;
                if (alpha > 5)
                {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        if (maxX < minX || maxY < minY) return null;

        int cw = maxX - minX + 1;
        int ch = maxY - minY + 1;
        int pad = 2;
        int usable = OUT_SIZE - pad * 2;
        // One scale for both axes keeps the aspect ratio; a 20x10 box gives scale min(1.4, 2.8) =
        // 1.4, drawn 28x14 at offset 2,9.
        double scale = Math.min((double) usable / (double) cw, (double) usable / (double) ch);
        int dw = Math.max(1, (int) Math.round(cw * scale));
        int dh = Math.max(1, (int) Math.round(ch * scale));
        int ox = (OUT_SIZE - dw) / 2;
        int oy = (OUT_SIZE - dh) / 2;

        byte[] out = new byte[OUT_SIZE * OUT_SIZE * 4];
        for (int y = 0; y < dh; y++)
        {
            // Source rows are bottom-up, so walk them from maxY downwards
            int sy = maxY - Math.min(ch - 1, (int) Math.floor(y / scale));
            for (int x = 0; x < dw; x++)
            {
                // Nearest-neighbour sampling; the min with cw - 1 keeps rounding in dw from
                // indexing past the box.
                int sx = minX + Math.min(cw - 1, (int) Math.floor(x / scale));
                int s = (sy * rw + sx) * 4;
                int d = ((oy + y) * OUT_SIZE + (ox + x)) * 4;
                out[d] = src.get(s);
                out[d + 1] = src.get(s + 1);
                out[d + 2] = src.get(s + 2);
                out[d + 3] = src.get(s + 3);
            }
        }
        return encodePng(out, OUT_SIZE, OUT_SIZE);
    }

    /**
     * Writes RGBA8 pixels, top row first, as a PNG: signature, IHDR, one IDAT holding all rows and
     * IEND.
     */
    private static byte[] encodePng(byte[] rgba, int w, int h) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(0x89504E470D0A1A0AL);

        ByteArrayOutputStream ihdrBytes = new ByteArrayOutputStream(13);
        DataOutputStream ihdr = new DataOutputStream(ihdrBytes);
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        // Bit depth 8, colour type 6 (truecolour with alpha), then compression, filter and
        // interlace method 0.
        ihdr.writeByte(8);
        ihdr.writeByte(6);
        ihdr.writeByte(0);
        ihdr.writeByte(0);
        ihdr.writeByte(0);
        ihdr.close();
        writeChunk(out, "IHDR", ihdrBytes.toByteArray());

        ByteArrayOutputStream raw = new ByteArrayOutputStream(h * (1 + w * 4));
        for (int y = 0; y < h; y++)
        {
            // Each scanline starts with filter type 0, so rows are stored unfiltered.
            raw.write(0);
            raw.write(rgba, y * w * 4, w * 4);
        }
        ByteArrayOutputStream idatBytes = new ByteArrayOutputStream();
        // The Deflater is ended after the stream is closed, releasing its native memory.
        Deflater deflater = new Deflater(6);
        DeflaterOutputStream def = new DeflaterOutputStream(idatBytes, deflater);
        def.write(raw.toByteArray());
        def.finish();
        def.close();
        deflater.end();
        writeChunk(out, "IDAT", idatBytes.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * The length field counts only the data, while the CRC covers the type bytes and the data.
     */
    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws Exception
    {
        byte[] t = type.getBytes("ISO-8859-1");
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    /**
     * Renders parameter types as a comma-separated list in parentheses for the one-time renderer
     * log line.
     */
    private static String signature(Method m)
    {
        StringBuilder b = new StringBuilder("(");
        Class<?>[] p = m.getParameterTypes();
        for (int i = 0; i < p.length; i++)
        {
            if (i > 0) b.append(',');
            b.append(p[i].getName());
        }
        return b.append(')').toString();
    }

    /**
     * Limits value to min..max; when min exceeds max the result is min.
     */
    private static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }
}
