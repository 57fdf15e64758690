/*
 * Starts the live icon mailbox on a temporary icon directory and files a request for a banner
 * stack before any capture exists. It checks that the request stays unanswered and pending. It
 * then captures a PNG for that stack and expects the mailbox to write exactly those bytes as the
 * response.
 */
package ca.solsatra.droidbridge.dualscreen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import net.minecraft.world.item.ItemStack;
import standin.host.World;

/** F7: a request for a stack not captured yet stays pending, and the capture answers it. */
class MailboxPendingTest {
    /**
     * Polls every 50 ms, up to 100 times (about five seconds), and returns the path whether or not
     * the file appeared; the callers assert on it.
     */
    private static Path await(Path path) throws InterruptedException {
        for (int i = 0; i < 100 && !Files.isRegularFile(path); i++) {
            Thread.sleep(50);
        }
        return path;
    }

    @Test
    void pendingRequestIsAnsweredByTheCapture() throws Exception {
        Path dir = Files.createTempDirectory("mailbox");
        Path worldFile = dir.resolve("w.world");
        Files.writeString(worldFile, "slot0 = minecraft:blue_banner 1\n");
        ItemStack banner = ItemStack.of(World.load(worldFile).hotbar[0]);
        // The request names the stack by the same key the capture side files it under, so
        // putCaptured below can match it.
        String key = FabricStackIconCapture.stackKey(banner, "minecraft:blue_banner");

        System.setProperty("droidbridge.dualscreen.iconDir", dir.resolve("icons").toString());
        new DroidBridgeLiveIconMailbox().onInitializeClient();
        assertTrue(Files.isRegularFile(await(dir.resolve("icons/ready.current"))));
        Files.writeString(dir.resolve("icons/requests/blue.req"), "live_stack:" + key + "\n");
        Thread.sleep(500);
        assertFalse(Files.exists(dir.resolve("icons/responses/blue.png")), "answered before any capture");
        assertTrue(DroidBridgeLiveIconMailbox.hasPendingRequests());

        // This is an opaque gradient: red is x*8, green is y*8 and blue is fixed at 0x40, so pixel
        // (31, 31) is 0xFFF8F840.
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, 0xFF000000 | (x * 8 << 16) | (y * 8 << 8) | 0x40);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        FabricStackIconCapture.putCaptured(banner, png.toByteArray());
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(await(dir.resolve("icons/responses/blue.png"))));
    }
}
