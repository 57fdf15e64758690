/*
 * Runs the Fabric launcher on a world with stone and a stick in the hotbar and checks the asset
 * folder it writes. That folder holds item and block model descriptors, their textures, HUD
 * sprites, and special textures for chests, banners and beds.
 */
package standin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** F6: model descriptors, their textures, special textures and HUD sprites for the state's items. */
class FabricAssetExportTest {
    @Test
    void exportsModelsTexturesAndSprites() throws Exception {
        // The stand-in stick model has a typo in an array ("[30, 225, 0}"), as a resource pack's model may.
        Run run = new Run().start("FabricLauncher", Run.world("slot5 = minecraft:stone 16", "slot6 = minecraft:stick 2", "ticks = 40"));
        Path assets = run.dir.resolve("droidbridge_dual_screen_assets");
        String sword = Files.readString(assets.resolve("model_jsons/minecraft_diamond_sword.json"));
        // Run.value reads one key of the JSON text; calling it again on the textures value reaches
        // the nested layer0 entry.
        assertEquals("minecraft:item/handheld", Run.value(sword, "parent"));
        assertEquals("minecraft:item/diamond_sword", Run.value(Run.value(sword, "textures"), "layer0"));
        String stick = Files.readString(assets.resolve("model_jsons/minecraft_stick.json"));
        assertEquals("minecraft:item/stick", Run.value(Run.value(stick, "textures"), "layer0"));
        String stone = Files.readString(assets.resolve("model_jsons/minecraft_stone.json"));
        // The block model is checked by substring only: an element starting at 0, and the stone
        // block texture.
        assertTrue(stone.contains("\"from\":[0"), stone);
        assertTrue(stone.contains("minecraft:block/stone"), stone);
        // Files.size throws on a missing file, so an absent entry fails with an exception rather
        // than with this message.
        for (String file : new String[]{"textures/minecraft_item_diamond_sword.png", "textures/minecraft_block_stone.png",
                "hud/heart_full.png", "hud/food_empty.png", "hud/armor_full.png",
                "special_textures/chest_normal.png", "special_textures/banner_base.png", "special_textures/bed_red.png"}) {
            assertTrue(Files.size(assets.resolve(file)) > 0, file);
        }
    }
}
