/*
 * Serves item icons to another process through files, without sockets or polling. When the
 * root-directory system property is set, a low-priority daemon thread creates requests/ and
 * responses/ under that root. It registers a WatchService on requests/ and then writes a
 * ready.current marker holding the start time in milliseconds. Each created or modified .req file
 * has its first line normalized into a stack key, and the PNG bytes from
 * FabricStackIconCapture.resolveRequest are published as responses/<id>.png through a temp file
 * and a rename. The marker is deleted when the loop ends, and the static logged* flags print each
 * status line only the first time it occurs.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;

/**
 * On-demand networkless/no-polling icon mailbox.
 *
 * Request files appear in the "requests" directory; the client watches that
 * directory with WatchService and never polls it in a loop. Each request names a
 * stack key on its first line, and the PNG resolved by FabricStackIconCapture is
 * published to the "responses" directory.
 */
public final class DroidBridgeLiveIconMailbox implements ClientModInitializer {
    /**
     * Holds the root directory path; if it is unset or blank, the mailbox never starts.
     */
    private static final String ROOT_PROPERTY = "droidbridge.dualscreen.iconDir";
    /**
     * Volatile flags that let the ready, first-request and first-response lines print only on
     * first occurrence.
     */
    private static volatile boolean loggedReady;
    private static volatile boolean loggedFirstRequest;
    private static volatile boolean loggedFirstResponse;

    @Override
    public void onInitializeClient() {
        // Trimming makes a whitespace-only value count as unset.
        String root = System.getProperty(ROOT_PROPERTY, "").trim();
        if (root.isEmpty()) return;
        // The worker needs its own thread because watcher.take() blocks; as a daemon it does not
        // keep the JVM alive at exit.
        Thread worker = new Thread(() -> runMailbox(new File(root)), "DroidBridge-IconMailbox-v9.2");
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    private static void runMailbox(File root) {
        final File requests = new File(root, "requests");
        final File responses = new File(root, "responses");
        final File ready = new File(root, "ready.current");
        ensureDirectory(root);
        ensureDirectory(requests);
        ensureDirectory(responses);
        if (!requests.isDirectory() || !responses.isDirectory()) return;

        WatchService watcher = null;
        try {
            watcher = requests.toPath().getFileSystem().newWatchService();
            // MODIFY is registered along with CREATE because a request can be seen while still
            // empty (handleRequest ignores zero-length files), and a later write then triggers
            // another attempt.
            requests.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
            // The marker is written only after registration, so a client that sees it knows new
            // requests will raise events; a failure here ends the mailbox via the Throwable catch.
            writeAtomicText(ready, Long.toString(System.currentTimeMillis()));
            if (!loggedReady) {
                loggedReady = true;
                System.out.println("[DroidBridgeDualScreen] networkless icon mailbox v9.2 ready; event-driven, no polling");
            }
            while (!Thread.currentThread().isInterrupted()) {
                final WatchKey key = watcher.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    final Object contextValue = event.context();
                    // OVERFLOW events carry no Path context, so they are skipped here.
                    if (!(contextValue instanceof Path)) continue;
                    final String name = ((Path) contextValue).getFileName().toString();
                    if (!name.endsWith(".req")) continue;
                    handleRequest(new File(requests, name), responses);
                }
                // reset() returns false once the key is invalid, for example if requests/ is
                // removed; the loop then ends and the finally block removes the marker.
                if (!key.reset()) break;
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that take() cleared.
            Thread.currentThread().interrupt();
        } catch (Throwable exception) {
            System.out.println("[DroidBridgeDualScreen] networkless icon mailbox v9.2 watcher unavailable: "
                    + exception.getClass().getSimpleName());
        } finally {
            // Removing the marker on every exit path tells readers that requests are no longer
            // being watched.
            try { if (ready.exists()) ready.delete(); } catch (Throwable ignored) {}
            if (watcher != null) { try { watcher.close(); } catch (Throwable ignored) {} }
        }
    }

    private static void handleRequest(File request, File responses) {
        try {
            final String fileName = request.getName();
            if (!fileName.endsWith(".req")) return;
            // The ID is lower-cased, so "ABC.req" is answered in responses/abc.png; a file named
            // just ".req" gives an empty ID and is skipped.
            final String requestId = fileName.substring(0, fileName.length() - 4).toLowerCase(Locale.ROOT);
            if (requestId.isEmpty()) return;
            final byte[] requestBytes = Files.readAllBytes(request.toPath());
            // Only requests of 1 to 4096 bytes are read further; anything outside that range is
            // dropped without a response.
            if (requestBytes.length == 0 || requestBytes.length > 4096) return;
            final String requestText = new String(requestBytes, StandardCharsets.UTF_8);
            final int newline = requestText.indexOf('\n');
            // For example "Live_Stack: Minecraft:Stone\r\n" becomes "minecraft:stone"; trim also
            // removes the trailing carriage return.
            final String stackKey = normalize(newline >= 0 ? requestText.substring(0, newline) : requestText);
            if (stackKey.isEmpty() || "minecraft:air".equals(stackKey)) return;
            if (!loggedFirstRequest) {
                loggedFirstRequest = true;
                System.out.println("[DroidBridgeDualScreen] networkless icon mailbox v9.2 first request key=" + stackKey);
            }
            final byte[] png = FabricStackIconCapture.resolveRequest(stackKey);
            // A null or non-PNG result produces no response file.
            if (!isPng(png)) return;
            final File output = new File(responses, requestId + ".png");
            // An existing response longer than 8 bytes is kept, so repeated MODIFY events for the
            // same ID do not rewrite it.
            if (!output.isFile() || output.length() <= 8L) {
                publishAtomic(output, png);
            }
            if (!loggedFirstResponse) {
                loggedFirstResponse = true;
                System.out.println("[DroidBridgeDualScreen] networkless icon mailbox v9.2 first response key=" + stackKey + " bytes=" + png.length);
            }
        } catch (Throwable ignored) {
            // Each request fails independently without affecting the watcher.
        }
    }

    /**
     * Writes <name>.tmp and renames it over the destination. If the rename fails, it deletes the
     * destination and retries, leaving a brief gap with no file. A failure throws, and
     * handleRequest swallows the exception.
     */
    private static void publishAtomic(File destination, byte[] bytes) throws Exception {
        final File parent = destination.getParentFile();
        ensureDirectory(parent);
        final File tmp = new File(parent, destination.getName() + ".tmp");
        final FileOutputStream out = new FileOutputStream(tmp, false);
        try {
            out.write(bytes);
            out.flush();
        } finally {
            try { out.close(); } catch (Throwable ignored) {}
        }
        if (!tmp.renameTo(destination)) {
            if (destination.exists() && !destination.delete()) throw new IllegalStateException("response replace failed");
            if (!tmp.renameTo(destination)) throw new IllegalStateException("response publish failed");
        }
    }

    /**
     * Performs the same temp-then-rename publish as publishAtomic, but for UTF-8 text. Its
     * exceptions reach runMailbox, which then stops the whole mailbox.
     */
    private static void writeAtomicText(File destination, String text) throws Exception {
        final File parent = destination.getParentFile();
        ensureDirectory(parent);
        final File tmp = new File(parent, destination.getName() + ".tmp");
        final FileOutputStream out = new FileOutputStream(tmp, false);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } finally {
            try { out.close(); } catch (Throwable ignored) {}
        }
        if (!tmp.renameTo(destination)) {
            if (destination.exists() && !destination.delete()) throw new IllegalStateException("ready replace failed");
            if (!tmp.renameTo(destination)) throw new IllegalStateException("ready publish failed");
        }
    }

    /**
     * Tolerates null and ignores mkdirs failures; callers check isDirectory themselves.
     */
    private static void ensureDirectory(File directory) {
        if (directory != null && !directory.isDirectory()) {
            try { directory.mkdirs(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Lower-cases before stripping, so the "live_stack:" prefix is removed whatever its case; null
     * becomes "".
     */
    private static String normalize(String value) {
        String key = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("live_stack:")) key = key.substring("live_stack:".length()).trim();
        return key;
    }

    /**
     * Compares the first eight bytes against the fixed PNG file signature; null or shorter arrays
     * fail.
     */
    private static boolean isPng(byte[] bytes) {
        return bytes != null
                && bytes.length >= 8
                && (bytes[0] & 0xff) == 0x89
                && bytes[1] == 'P'
                && bytes[2] == 'N'
                && bytes[3] == 'G'
                && bytes[4] == 0x0d
                && bytes[5] == 0x0a
                && bytes[6] == 0x1a
                && bytes[7] == 0x0a;
    }
}
