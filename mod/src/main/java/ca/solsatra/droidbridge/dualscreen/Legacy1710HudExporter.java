/*
 * Copies vanilla HUD sprites from the game's widgets and icons textures into PNG files under
 * droidbridge_dual_screen_assets/hud in the game directory. ensureExported is synchronized and
 * guarded by done, which is set only after every crop succeeds. So a texture that can't be loaded
 * yet, an undersized image or a failed write leaves the export to be retried on a later call.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

final class Legacy1710HudExporter {
    /**
     * Once true, it stays true for the rest of the session, so the assets are written once.
     */
    private static boolean done;

    private Legacy1710HudExporter() {
    }

    static synchronized void ensureExported(Object mc, File gameDir) {
        if (done || mc == null || gameDir == null) {
            return;
        }
        try {
            BufferedImage widgets = load(mc, "textures/gui/widgets.png");
            BufferedImage icons = load(mc, "textures/gui/icons.png");
            // The minimum sizes keep every crop inside the image. The lowest widgets crop reaches
            // y = 22 + 24 = 46 and the lowest icons crop reaches y = 69 + 5 = 74, both at most 182
            // wide. A smaller texture returns early without setting done.
            if (widgets == null || icons == null || widgets.getWidth() < 182 || widgets.getHeight() < 46
                    || icons.getWidth() < 182 || icons.getHeight() < 74) {
                return;
            }
            File out = new File(new File(gameDir, "droidbridge_dual_screen_assets"), "hud");
            if (!out.isDirectory()) {
                out.mkdirs();
            }
            crop(widgets, out, "hotbar.png", 0, 0, 182, 22);
            // The same 24×24 region is saved under two file names.
            crop(widgets, out, "hotbar_selection.png", 0, 22, 24, 24);
            crop(widgets, out, "selected_hotbar_slot.png", 0, 22, 24, 24);
            crop(icons, out, "experience_bar_background.png", 0, 64, 182, 5);
            crop(icons, out, "experience_bar_progress.png", 0, 69, 182, 5);
            crop(icons, out, "heart_container.png", 16, 0, 9, 9);
            crop(icons, out, "heart_full.png", 52, 0, 9, 9);
            crop(icons, out, "heart_half.png", 61, 0, 9, 9);
            crop(icons, out, "armor_empty.png", 16, 9, 9, 9);
            crop(icons, out, "armor_half.png", 25, 9, 9, 9);
            crop(icons, out, "armor_full.png", 34, 9, 9, 9);
            crop(icons, out, "air_full.png", 16, 18, 9, 9);
            crop(icons, out, "air_half.png", 25, 18, 9, 9);
            crop(icons, out, "food_empty.png", 16, 27, 9, 9);
            crop(icons, out, "food_full.png", 52, 27, 9, 9);
            crop(icons, out, "food_half.png", 61, 27, 9, 9);
            done = true;
            System.out.println("[DroidBridgeDualScreen] Forge 1.7.10 exported vanilla HUD atlases for DroidBridge secondary display");
        } catch (Throwable ex) {
            System.out.println("[DroidBridgeDualScreen] Forge 1.7.10 HUD export retry: " + ex);
        }
    }

    /**
     * Looks up the resource manager, builds a minecraft-namespace location with the two-argument
     * constructor or, failing that, a single "minecraft:path" string, then decodes the stream with
     * ImageIO. A null at any lookup step returns null, and the stream is closed either way.
     */
    private static BufferedImage load(Object mc, String path) throws Exception {
        Object resources = Legacy1710Reflect.invokeAny(mc, new String[]{"getResourceManager", "func_110442_L"});
        if (resources == null) {
            return null;
        }
        Class loc = Class.forName("net.minecraft.util.ResourceLocation");
        Object id;
        try {
            id = loc.getConstructor(String.class, String.class).newInstance("minecraft", path);
        } catch (Throwable ignored) {
            id = loc.getConstructor(String.class).newInstance("minecraft:" + path);
        }
        Object res = Legacy1710Reflect.invokeAny(resources, new String[]{"getResource", "func_110536_a"}, id);
        if (res == null) {
            return null;
        }
        Object stream = Legacy1710Reflect.invokeAny(res, new String[]{"getInputStream", "func_110527_b"});
        if (!(stream instanceof InputStream)) {
            return null;
        }
        InputStream in = (InputStream) stream;
        try {
            return ImageIO.read(in);
        } finally {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * ImageIO.write replaces any existing file of that name. A region outside the source would
     * throw, which is what the size check in ensureExported prevents.
     */
    private static void crop(BufferedImage src, File dir, String name, int x, int y, int w, int h) throws Exception {
        File out = new File(dir, name);
        ImageIO.write(src.getSubimage(x, y, w, h), "png", out);
    }
}
