/*
 * Copies selected texture PNGs from the classpath into a droidbridge_dual_screen_assets folder
 * under the working directory: special_textures receives chest, banner, pot, shulker, bed and item
 * art, and hud receives HUD sprites. The export runs once at client init and twice more on a
 * background thread. exportAll pairs each output file name with an ordered list of candidate
 * resource ids, exportAny writes the first candidate that readResource can load, and
 * exportItemTexture builds the item-folder candidates for one item name. Each pass overwrites
 * earlier output, and any failure in a pass is logged, never thrown.
 */
package ca.solsatra.droidbridge.dualscreen.assets;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import net.fabricmc.api.ClientModInitializer;

/**
 * Fabric client entry point; Fabric calls onInitializeClient, and every other member is a static
 * helper reached from it.
 */
public final class DroidBridgeSpecialTextureExporter implements ClientModInitializer {
    private static final String TAG = "[DroidBridgeDualScreen] ";
    /**
     * Set to true after a retry pass finishes exportAll without throwing; volatile so the write
     * from the daemon thread is visible to other threads.
     */
    private static volatile boolean ranRetry = false;

    public void onInitializeClient() {
        // This exporter copies Java-resource-pack textures that can have different
        // chest/entity/item art, like regular chests vs trapped chests, beds, banners,
        // shulkers, and the Java HUD sprites used for the Android bottom HUD.
        // It runs once at init and retries twice later on a daemon thread.
        safeExport("init");
        final Thread retryThread = new Thread(new Runnable() {
            public void run() {
                // An interrupted sleep is swallowed, so the next export still runs, just sooner
                // than planned.
                try { Thread.sleep(1800L); } catch (Throwable ignored) {}
                safeExport("retry1");
                try { Thread.sleep(3500L); } catch (Throwable ignored) {}
                safeExport("retry2");
            }
        }, "DroidBridge Special Texture Exporter");
        // A daemon thread does not keep the JVM alive, so shutting down during the waits is not
        // blocked.
        retryThread.setDaemon(true);
        // If the thread cannot start, only the init export has happened.
        try { retryThread.start(); } catch (Throwable ignored) {}
    }

    /**
     * Wraps one export pass so nothing escapes into mod initialization; the phase name only labels
     * the log line and marks retries.
     */
    private static void safeExport(String phase) {
        try {
            int count = exportAll(phase);
            System.out.println(TAG + "Exported special entity/item/HUD textures for Android bottom HUD: " + count + " -> " + resolveAssetOutputDir() + " 1.0.89-special-textures-item-assets phase=" + phase);
            // Only phase names starting with "retry" set the flag; the null check lets a null
            // phase still be logged.
            if (phase != null && phase.startsWith("retry")) ranRetry = true;
        } catch (Throwable t) {
            System.out.println(TAG + "Special texture export failed 1.0.89 phase=" + phase + ": " + t);
        }
    }

    private static int exportAll(String phase) throws Exception {
        // Prefer the thread's context class loader and fall back to this class's loader when none
        // is set.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = DroidBridgeSpecialTextureExporter.class.getClassLoader();
        Path out = resolveAssetOutputDir();
        Path special = out.resolve("special_textures");
        Path hud = out.resolve("hud");
        // Both folders are created up front, so they exist even when no texture is found.
        Files.createDirectories(special);
        Files.createDirectories(hud);

        // Each exportAny or exportItemTexture call adds 0 or 1, so count ends as the number of
        // files written in this pass.
        int count = 0;
        // Important entity/block-entity textures.
        count += exportAny(loader, special, "chest_normal.png", ids(
                "assets/minecraft/textures/entity/chest/normal.png",
                "minecraft:textures/entity/chest/normal.png"));
        count += exportAny(loader, special, "chest_trapped.png", ids(
                "assets/minecraft/textures/entity/chest/trapped.png",
                "minecraft:textures/entity/chest/trapped.png"));
        count += exportAny(loader, special, "chest_ender.png", ids(
                "assets/minecraft/textures/entity/chest/ender.png",
                "minecraft:textures/entity/chest/ender.png"));
        count += exportAny(loader, special, "banner_base.png", ids(
                "assets/minecraft/textures/entity/banner/base.png",
                "minecraft:textures/entity/banner/base.png"));
        // Base is tried before side, and whichever loads first is saved as the single
        // decorated_pot.png.
        count += exportAny(loader, special, "decorated_pot.png", ids(
                "assets/minecraft/textures/entity/decorated_pot/decorated_pot_base.png",
                "assets/minecraft/textures/entity/decorated_pot/decorated_pot_side.png",
                "minecraft:textures/entity/decorated_pot/decorated_pot_base.png",
                "minecraft:textures/entity/decorated_pot/decorated_pot_side.png"));
        count += exportAny(loader, special, "shulker.png", ids(
                "assets/minecraft/textures/entity/shulker/shulker.png",
                "minecraft:textures/entity/shulker/shulker.png"));

        // Item fallback sprites for special items. These are intentionally item
        // textures, not terrain atlas blocks; both item/* and items/* roots are tried.
        String[] itemIds = ids(
                "chest", "trapped_chest", "ender_chest", "decorated_pot", "scaffolding", "stonecutter", "grindstone", "anvil", "chipped_anvil", "damaged_anvil",
                "oak_fence", "spruce_fence", "birch_fence", "jungle_fence", "acacia_fence", "dark_oak_fence", "mangrove_fence", "cherry_fence", "bamboo_fence",
                "crimson_fence", "warped_fence", "pale_oak_fence",
                "oak_button", "spruce_button", "birch_button", "jungle_button", "acacia_button", "dark_oak_button", "mangrove_button", "cherry_button", "bamboo_button",
                "crimson_button", "warped_button", "pale_oak_button",
                "cobblestone_wall", "mossy_cobblestone_wall", "stone_brick_wall", "mossy_stone_brick_wall", "granite_wall", "diorite_wall", "andesite_wall",
                "deepslate_tile_wall", "cobbled_deepslate_wall", "polished_deepslate_wall", "deepslate_brick_wall", "brick_wall", "mud_brick_wall", "nether_brick_wall",
                "red_nether_brick_wall", "blackstone_wall", "polished_blackstone_wall", "polished_blackstone_brick_wall", "end_stone_brick_wall", "prismarine_wall",
                "sandstone_wall", "red_sandstone_wall", "tuff_wall", "polished_tuff_wall", "tuff_brick_wall"
        );
        // Each name here tries four item paths and, if one loads, is written as item_<name>.png.
        for (int i = 0; i < itemIds.length; i++) count += exportItemTexture(loader, special, itemIds[i]);

        String[] dyeColors = ids("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black");
        for (int i = 0; i < dyeColors.length; i++) {
            String color = dyeColors[i];
            // For color "red" this tries entity/bed/red.png, entity/bed/red_bed.png and
            // block/red_bed.png, in both id forms, and writes the first match as bed_red.png.
            count += exportAny(loader, special, "bed_" + color + ".png", ids(
                    "assets/minecraft/textures/entity/bed/" + color + ".png",
                    "assets/minecraft/textures/entity/bed/" + color + "_bed.png",
                    "assets/minecraft/textures/block/" + color + "_bed.png",
                    "minecraft:textures/entity/bed/" + color + ".png",
                    "minecraft:textures/entity/bed/" + color + "_bed.png",
                    "minecraft:textures/block/" + color + "_bed.png"));
            count += exportAny(loader, special, "shulker_" + color + ".png", ids(
                    "assets/minecraft/textures/entity/shulker/shulker_" + color + ".png",
                    "minecraft:textures/entity/shulker/shulker_" + color + ".png"));
            // These produce item_red_bed.png, item_red_shulker_box.png and item_red_banner.png for
            // color "red".
            count += exportItemTexture(loader, special, color + "_bed");
            count += exportItemTexture(loader, special, color + "_shulker_box");
            count += exportItemTexture(loader, special, color + "_banner");
        }
        // Uncolored names are also tried, producing item_bed.png, item_shulker_box.png and
        // item_banner.png when present.
        count += exportItemTexture(loader, special, "bed");
        count += exportItemTexture(loader, special, "shulker_box");
        count += exportItemTexture(loader, special, "banner");

        // Java HUD sprites used by the Android bottom HUD.
        count += exportAny(loader, hud, "hotbar.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/hotbar.png",
                "assets/minecraft/textures/gui/sprites/hud/hotbar_background.png",
                "assets/minecraft/textures/gui/sprites/widgets/hotbar.png",
                "minecraft:textures/gui/sprites/hud/hotbar.png",
                "minecraft:textures/gui/sprites/hud/hotbar_background.png"));
        count += exportAny(loader, hud, "hotbar_selection.png", ids(
                "assets/minecraft/textures/gui/sprites/hud/hotbar_selection.png",
                "assets/minecraft/textures/gui/sprites/hud/selected_hotbar_slot.png",
                "assets/minecraft/textures/gui/sprites/widgets/hotbar_selection.png",
                "minecraft:textures/gui/sprites/hud/hotbar_selection.png",
                "minecraft:textures/gui/sprites/hud/selected_hotbar_slot.png"));
        count += exportAny(loader, hud, "heart_full.png", ids("assets/minecraft/textures/gui/sprites/hud/heart/full.png", "assets/minecraft/textures/gui/sprites/hud/heart_full.png"));
        count += exportAny(loader, hud, "heart_half.png", ids("assets/minecraft/textures/gui/sprites/hud/heart/half.png", "assets/minecraft/textures/gui/sprites/hud/heart_half.png"));
        count += exportAny(loader, hud, "heart_container.png", ids("assets/minecraft/textures/gui/sprites/hud/heart/container.png", "assets/minecraft/textures/gui/sprites/hud/heart_container.png"));
        count += exportAny(loader, hud, "food_full.png", ids("assets/minecraft/textures/gui/sprites/hud/food/full.png", "assets/minecraft/textures/gui/sprites/hud/food_full.png"));
        count += exportAny(loader, hud, "food_half.png", ids("assets/minecraft/textures/gui/sprites/hud/food/half.png", "assets/minecraft/textures/gui/sprites/hud/food_half.png"));
        // The food container sprite is the last fallback for the empty icon.
        count += exportAny(loader, hud, "food_empty.png", ids("assets/minecraft/textures/gui/sprites/hud/food/empty.png", "assets/minecraft/textures/gui/sprites/hud/food_empty.png", "assets/minecraft/textures/gui/sprites/hud/food/container.png"));
        count += exportAny(loader, hud, "armor_full.png", ids("assets/minecraft/textures/gui/sprites/hud/armor/full.png", "assets/minecraft/textures/gui/sprites/hud/armor_full.png"));
        count += exportAny(loader, hud, "armor_half.png", ids("assets/minecraft/textures/gui/sprites/hud/armor/half.png", "assets/minecraft/textures/gui/sprites/hud/armor_half.png"));
        count += exportAny(loader, hud, "armor_empty.png", ids("assets/minecraft/textures/gui/sprites/hud/armor/empty.png", "assets/minecraft/textures/gui/sprites/hud/armor/container.png", "assets/minecraft/textures/gui/sprites/hud/armor_empty.png"));
        // Air icons try both air and bubble sprite names, in the order listed.
        count += exportAny(loader, hud, "air_full.png", ids("assets/minecraft/textures/gui/sprites/hud/air.png", "assets/minecraft/textures/gui/sprites/hud/air/full.png",
                "assets/minecraft/textures/gui/sprites/hud/bubble.png", "assets/minecraft/textures/gui/sprites/hud/bubble/full.png"));
        count += exportAny(loader, hud, "air_half.png", ids("assets/minecraft/textures/gui/sprites/hud/air_bursting.png", "assets/minecraft/textures/gui/sprites/hud/air/half.png",
                "assets/minecraft/textures/gui/sprites/hud/bubble_bursting.png", "assets/minecraft/textures/gui/sprites/hud/bubble/half.png"));
        count += exportAny(loader, hud, "air_empty.png", ids("assets/minecraft/textures/gui/sprites/hud/air_empty.png", "assets/minecraft/textures/gui/sprites/hud/air/empty.png",
                "assets/minecraft/textures/gui/sprites/hud/bubble_empty.png", "assets/minecraft/textures/gui/sprites/hud/bubble/empty.png"));
        return count;
    }

    /**
     * The output folder sits under the JVM working directory; a missing or blank user.dir falls
     * back to ".", which makes the path relative.
     */
    private static Path resolveAssetOutputDir() {
        String runDir = System.getProperty("user.dir");
        if (runDir == null || runDir.trim().length() == 0) runDir = ".";
        return Paths.get(runDir).resolve("droidbridge_dual_screen_assets");
    }

    /**
     * Varargs helper that returns the passed array as is, so candidate lists can be written
     * inline.
     */
    private static String[] ids(String... values) { return values; }

    /**
     * Null or blank names return 0 without any lookup; otherwise the name is trimmed and
     * lowercased, so " Oak_Fence " is written as item_oak_fence.png.
     */
    private static int exportItemTexture(ClassLoader loader, Path out, String itemName) {
        if (itemName == null) return 0;
        String name = itemName.trim().toLowerCase();
        if (name.length() == 0) return 0;
        return exportAny(loader, out, "item_" + name + ".png", ids(
                "assets/minecraft/textures/item/" + name + ".png",
                "minecraft:textures/item/" + name + ".png",
                "assets/minecraft/textures/items/" + name + ".png",
                "minecraft:textures/items/" + name + ".png"));
    }

    /**
     * Candidates are tried in order and the first usable one is written, so list order sets the
     * preference; the result is 1 if a file was written and 0 otherwise.
     */
    private static int exportAny(ClassLoader loader, Path out, String fileName, String[] ids) {
        for (int i = 0; i < ids.length; i++) {
            byte[] data = readResource(loader, ids[i]);
            // Resources of 70 bytes or fewer, or ones that fail to load, are skipped and the next
            // candidate is tried.
            if (data != null && data.length > 70) {
                try {
                    // Directories are created again here so the write works even if the folder was
                    // removed after exportAll made it.
                    Files.createDirectories(out);
                    // CREATE with TRUNCATE_EXISTING overwrites any copy from an earlier pass
                    // rather than appending to it.
                    Files.write(out.resolve(fileName), data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                    // Once a candidate has loaded, a failed write returns 0 at once and the
                    // remaining candidates are not tried.
                    return 1;
                } catch (Throwable ignored) { return 0; }
            }
        }
        // No candidate loaded with more than 70 bytes, so nothing was written.
        return 0;
    }

    /**
     * Returns the full contents of a classpath resource, or null when it is missing or any read
     * fails.
     */
    private static byte[] readResource(ClassLoader loader, String id) {
        String path = id;
        // "namespace:path" ids map to "assets/namespace/path".
        int colon = id.indexOf(':');
        // An id such as "minecraft:textures/item/chest.png" becomes
        // "assets/minecraft/textures/item/chest.png"; ids without a colon, or whose colon is the
        // last character, are used unchanged.
        if (colon >= 0 && colon + 1 < id.length()) path = "assets/" + id.substring(0, colon) + "/" + id.substring(colon + 1);
        InputStream stream = null;
        try {
            if (loader != null) stream = loader.getResourceAsStream(path);
            // The lookup is repeated on this class's own loader when the given loader finds
            // nothing or is null.
            if (stream == null) stream = DroidBridgeSpecialTextureExporter.class.getClassLoader().getResourceAsStream(path);
            if (stream == null) return null;
            // Reads in 4096-byte chunks until read returns -1, so resources of any size are
            // collected whole.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) >= 0) bytes.write(buffer, 0, read);
            return bytes.toByteArray();
        } catch (Throwable ignored) {
            // Returning null makes exportAny move on to its next candidate.
            return null;
        } finally {
            // The stream is closed on every path, and a failed close is ignored so it cannot
            // replace the result.
            try { if (stream != null) stream.close(); } catch (Throwable ignored) {}
        }
    }
}
