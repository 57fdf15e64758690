/*
 * Runs a file-based icon mailbox for one client. A daemon worker watches a "requests" directory
 * for ".req" files whose first line names a stack key, and answers each with a PNG written
 * atomically as "responses/<hash>.png". Keys that FabricStackIconCapture.resolveRequest cannot
 * answer at once are parked in PENDING. Later captures passed to onCaptured are matched against
 * them on a single push thread. onInitializeClient must start runMailbox first, because
 * responsesDir and pushExecutor stay null until it sets them, and until then pushes are dropped.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.fabricmc.api.ClientModInitializer;

public final class DroidBridgeLiveIconMailbox implements ClientModInitializer {
    /**
     * Names the bridge directory; when it is unset or blank the mailbox never starts.
     */
    private static final String ROOT_PROPERTY = "droidbridge.dualscreen.iconDir";
    /**
     * Maps request hash to the key read from the request; written by the watcher thread and read
     * or cleared by the push thread and outside callers, hence the concurrent map.
     */
    private static final ConcurrentHashMap<String, String> PENDING = new ConcurrentHashMap<String, String>();
    /**
     * Assigned once by runMailbox; while null, publishResponse returns without writing.
     */
    private static volatile File responsesDir;
    private static volatile ExecutorService pushExecutor;
    /**
     * One-shot flags that keep each log message to its first occurrence.
     */
    private static volatile boolean loggedReady;
    private static volatile boolean loggedFirstRequest;
    private static volatile boolean loggedFirstResponse;
    private static volatile boolean loggedFirstPush;
    private static volatile boolean loggedReconcile;
    /**
     * Time of the last request event, read by hasPendingRequests.
     */
    private static volatile long lastPendingRequestAtMs = 0L;

    @Override
    public void onInitializeClient() {
        String raw = System.getProperty(ROOT_PROPERTY, "").trim();
        if (raw.isEmpty()) return;
        final File bridgeDir = new File(raw);
        // watcher.take blocks, so the loop gets its own thread; daemon and minimum priority so it
        // neither holds the JVM open nor competes with the game.
        Thread worker = new Thread(() -> runMailbox(bridgeDir), "DroidBridge-IconMailbox-v10-push");
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * True only while something is pending and a request arrived within the last 5000 ms; with the
     * last request 6000 ms ago it is false even if PENDING is non-empty. The age >= 0 test rejects
     * a clock that moved backwards.
     */
    public static boolean hasPendingRequests() {
        long age = System.currentTimeMillis() - lastPendingRequestAtMs;
        return !PENDING.isEmpty() && age >= 0L && age <= 5000L;
    }

    /**
     * Matches on the exact normalized key or on item id alone; an empty argument never matches.
     * Example: captureItemId "stone" becomes "minecraft:stone" and matches a pending
     * "minecraft:stone#db-3".
     */
    public static boolean hasPendingFor(String captureItemId, String captureKey) {
        String capture = normalize(captureKey);
        String captureItem = normalizeItemId(captureItemId);
        for (String request : PENDING.values()) {
            String normalized = normalize(request);
            if (!capture.isEmpty() && capture.equals(normalized)) return true;
            if (!captureItem.isEmpty() && captureItem.equals(itemId(normalized))) return true;
        }
        return false;
    }

    /**
     * Ignores non-PNG bytes or an empty queue, and hands the file work to the push thread so the
     * capturing caller is not blocked; a rejected submission is swallowed.
     */
    public static void onCaptured(String key, byte[] bytes) {
        if (!isPng(bytes) || PENDING.isEmpty()) return;
        ExecutorService exec = pushExecutor;
        if (exec == null) return;
        try {
            exec.execute(() -> completePendingFromCapture(key, bytes));
        } catch (Throwable ignored) {
        }
    }

    private static void runMailbox(File root) {
        File requests = new File(root, "requests");
        File responses = new File(root, "responses");
        File ready = new File(root, "ready.current");
        ensureDirectory(root);
        ensureDirectory(requests);
        ensureDirectory(responses);
        // If the directories cannot be made, responsesDir and pushExecutor stay unset, so pushes
        // remain disabled.
        if (!requests.isDirectory() || !responses.isDirectory()) return;
        responsesDir = responses;
        // One thread, so capture-driven publishes run one at a time in arrival order.
        pushExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "DroidBridge-IconPush-v10");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
        WatchService watcher = null;
        try {
            watcher = requests.toPath().getFileSystem().newWatchService();
            // MODIFY is watched as well as CREATE because a request seen while still empty is
            // skipped and must be retried once its content lands.
            requests.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
            // The ready marker is written only after registration, so its presence means new
            // requests will be noticed.
            writeAtomicText(ready, Long.toString(System.currentTimeMillis()));
            if (!loggedReady) {
                loggedReady = true;
                System.out.println("[DroidBridgeDualScreen] networkless icon mailbox v10 ready; pending-request push, event-driven, no polling");
            }
            while (!Thread.currentThread().isInterrupted()) {
                WatchKey key = watcher.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    Object context = event.context();
                    if (!(context instanceof Path)) continue;
                    String name = ((Path) context).getFileName().toString();
                    if (!name.endsWith(".req")) continue;
                    handleRequest(new File(requests, name), responses);
                }
                // A failed reset means the directory can no longer be watched; the loop ends and
                // finally removes the ready marker.
                if (!key.reset()) break;
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag cleared by the exception.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            System.out.println("[DroidBridgeDualScreen] networkless icon mailbox v10 watcher unavailable: " + root(t));
        } finally {
            try { if (ready.exists()) ready.delete(); } catch (Throwable ignored) {}
            try { if (watcher != null) watcher.close(); } catch (Throwable ignored) {}
        }
    }

    private static void handleRequest(File request, File responses) {
        // Stamped before any validation, so even rejected requests refresh the pending window.
        lastPendingRequestAtMs = System.currentTimeMillis();
        try {
            String reqName = request.getName();
            if (!reqName.endsWith(".req")) return;
            // Example: "AB12.req" gives hash "ab12" and response file "ab12.png".
            String hash = reqName.substring(0, reqName.length() - 4).toLowerCase(Locale.ROOT);
            if (hash.isEmpty()) return;
            byte[] bytes = Files.readAllBytes(request.toPath());
            // An empty file is dropped for now and picked up by a later MODIFY event; anything
            // over 4096 bytes is never served.
            if (bytes.length == 0 || bytes.length > 4096) return;
            String raw = new String(bytes, StandardCharsets.UTF_8);
            int newline = raw.indexOf('\n');
            // Only the first line is the key; later lines are ignored.
            String key = normalize(newline >= 0 ? raw.substring(0, newline) : raw);
            if (key.isEmpty() || "minecraft:air".equals(key)) return;
            if (!loggedFirstRequest) {
                loggedFirstRequest = true;
                System.out.println("[DroidBridgeDualScreen] networkless icon mailbox v10 first request key=" + key);
            }
            File out = new File(responses, hash + ".png");
            // A response longer than the 8-byte PNG signature counts as already answered, so the
            // request is only cleared from the queue.
            if (out.isFile() && out.length() > 8L) {
                PENDING.remove(hash);
                return;
            }
            byte[] resolved = FabricStackIconCapture.resolveRequest(key);
            if (isPng(resolved)) {
                publishResponse(hash, key, resolved, false);
            } else {
                PENDING.put(hash, key);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void completePendingFromCapture(String captureKey, byte[] bytes) {
        String live = normalize(captureKey);
        if (live.isEmpty() || !isPng(bytes)) return;
        String liveItem = itemId(live);
        if (liveItem.isEmpty()) return;
        // Snapshot, so counting and publishing see the same entries while other threads change the
        // map.
        List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(PENDING.entrySet());
        // Counts pending requests for the captured item so a non-exact match is used only when it
        // is unambiguous.
        int sameItemPending = 0;
        for (Map.Entry<String, String> entry : entries) {
            if (liveItem.equals(itemId(entry.getValue()))) sameItemPending++;
        }
        for (Map.Entry<String, String> entry : entries) {
            String hash = entry.getKey();
            String requestKey = normalize(entry.getValue());
            boolean exact = live.equals(requestKey);
            // Example: capture "minecraft:diamond_sword#db-2" with one pending
            // "minecraft:diamond_sword#db-1" publishes to it; with two pending for that item the
            // count is 2, so only exact keys are served.
            boolean sameItem = !exact && sameItemPending == 1 && liveItem.equals(itemId(requestKey));
            if (!exact && !sameItem) continue;
            if (sameItem && !loggedReconcile) {
                loggedReconcile = true;
                System.out.println("[DroidBridgeDualScreen] v10 same-item capture reconciliation active; request=" + requestKey + " capture=" + live + " (cross-item aliases forbidden)");
            }
            publishResponse(hash, requestKey, bytes, true);
        }
    }

    /**
     * pushed only selects the push log line; writing is identical either way.
     */
    private static void publishResponse(String hash, String requestKey, byte[] png, boolean pushed) {
        try {
            File dir = responsesDir;
            if (dir == null || !dir.isDirectory()) return;
            File out = new File(dir, hash + ".png");
            publishAtomic(out, png);
            // Removed only after the file is in place; a failed write throws past this line and
            // leaves the request pending.
            PENDING.remove(hash);
            if (!loggedFirstResponse) {
                loggedFirstResponse = true;
                System.out.println("[DroidBridgeDualScreen] networkless icon mailbox v10 first response key=" + requestKey + " bytes=" + png.length);
            }
            if (pushed && !loggedFirstPush) {
                loggedFirstPush = true;
                System.out.println("[DroidBridgeDualScreen] Minecraft capture push delivered immediately; Android retry wait bypassed");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes a sibling ".tmp" then renames, so readers never see a partial PNG. If the rename
     * fails and the target exists, it is deleted and the rename retried; failures throw to the
     * caller.
     */
    private static void publishAtomic(File out, byte[] bytes) throws Exception {
        ensureDirectory(out.getParentFile());
        File tmp = new File(out.getParentFile(), out.getName() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp, false)) {
            fos.write(bytes);
            fos.flush();
        }
        if (!tmp.renameTo(out)) {
            if (out.exists()) {
                if (!out.delete()) throw new IllegalStateException("response replace failed");
            }
            if (!tmp.renameTo(out)) throw new IllegalStateException("response publish failed");
        }
    }

    /**
     * Same temp-and-rename steps as publishAtomic, for UTF-8 text.
     */
    private static void writeAtomicText(File out, String value) throws Exception {
        ensureDirectory(out.getParentFile());
        File tmp = new File(out.getParentFile(), out.getName() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp, false)) {
            fos.write(value.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        }
        if (!tmp.renameTo(out)) {
            if (out.exists()) {
                if (!out.delete()) throw new IllegalStateException("ready replace failed");
            }
            if (!tmp.renameTo(out)) throw new IllegalStateException("ready publish failed");
        }
    }

    private static void ensureDirectory(File dir) {
        try {
            // The mkdirs result is ignored; callers check isDirectory themselves.
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Example: " Live_Stack: Minecraft:Stone " lowercases, loses its prefix and trims to
     * "minecraft:stone".
     */
    private static String normalize(String key) {
        String out = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
        if (out.startsWith("live_stack:")) out = out.substring("live_stack:".length()).trim();
        return out;
    }

    /**
     * Cuts at "#db-" and adds the "minecraft:" namespace when none is present; "stone#db-7"
     * becomes "minecraft:stone".
     */
    private static String normalizeItemId(String identity) {
        String out = normalize(identity);
        int fragment = out.indexOf("#db-");
        if (fragment >= 0) out = out.substring(0, fragment);
        if (!out.isEmpty() && out.indexOf(':') < 0) out = "minecraft:" + out;
        return out;
    }

    private static String itemId(String key) {
        return normalizeItemId(key);
    }

    /**
     * Checks only the 8-byte PNG signature, not the rest of the image.
     */
    private static boolean isPng(byte[] bytes) {
        return bytes != null && bytes.length >= 8
                && (bytes[0] & 0xFF) == 0x89
                && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
                && bytes[4] == 13 && bytes[5] == 10 && bytes[6] == 26 && bytes[7] == 10;
    }

    /**
     * Walks to the deepest cause, stopping at a self-referencing cause so the loop cannot spin.
     */
    private static Throwable root(Throwable t) {
        Throwable cur = t;
        while (cur != null && cur.getCause() != null && cur.getCause() != cur) cur = cur.getCause();
        return cur == null ? t : cur;
    }
}
