/*
 * Writes text files on one low-priority daemon thread and keeps only the newest text for each
 * file. write stores the text under the file's canonical path in LATEST. It schedules drain only
 * when QUEUED shows no task for that path. drain writes the newest text until none is left, and
 * atomicWrite replaces the file through a temp file. Write errors are logged, not thrown to the
 * caller.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class Legacy1122AsyncStateWriter {
    /**
     * A newer write replaces text not yet taken by drain, so rapid writes A, B, C for one path may
     * reach disk only as C.
     */
    private static final ConcurrentHashMap<String, Pending> LATEST = new ConcurrentHashMap<String, Pending>();
    private static final ConcurrentHashMap<String, Boolean> QUEUED = new ConcurrentHashMap<String, Boolean>();
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DroidBridge-1122-StateIO");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    });

    private Legacy1122AsyncStateWriter() {}

    static void write(File file, String text) {
        if (file == null || text == null) return;
        final String key;
        // A path that cannot be canonicalized drops the write silently. Keying by canonical path
        // makes different File objects for the same file share one entry.
        try { key = file.getCanonicalPath(); } catch (Throwable ignored) { return; }
        LATEST.put(key, new Pending(file, text));
        if (QUEUED.putIfAbsent(key, Boolean.TRUE) == null) {
            IO.execute(new Runnable() { @Override public void run() { drain(key); } });
        }
    }

    private static void drain(String key) {
        try {
            for (;;) {
                Pending pending = LATEST.remove(key);
                if (pending == null) return;
                atomicWrite(pending.file, pending.text);
            }
        } finally {
            QUEUED.remove(key);
            // Catches text put after the loop's last remove but before QUEUED.remove. At that
            // moment write still saw the mark and did not schedule a task for it.
            if (LATEST.containsKey(key) && QUEUED.putIfAbsent(key, Boolean.TRUE) == null) {
                IO.execute(new Runnable() { @Override public void run() { drain(key); } });
            }
        }
    }

    private static void atomicWrite(File file, String text) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            // state.json is first written in full as state.json.tmp in the same directory. When
            // the atomic move succeeds, readers see the old or the new content, not a partial
            // file.
            File temp = new File(parent, file.getName() + ".tmp");
            Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            try { writer.write(text); } finally { writer.close(); }
            boolean moved = false;
            try {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                moved = true;
            } catch (AtomicMoveNotSupportedException ignored) {
                try { Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING); moved = true; } catch (Throwable ignored2) {}
            } catch (Throwable ignored) {
                try { Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING); moved = true; } catch (Throwable ignored2) {}
            }
            if (!moved) moved = temp.renameTo(file);
            // The last resort writes the target directly and then deletes the temp file. Any
            // failure in this method is only logged, and the text is not retried.
            if (!moved) {
                FileOutputStream out = new FileOutputStream(file);
                try { out.write(text.getBytes("UTF-8")); } finally { out.close(); }
                temp.delete();
            }
        } catch (Throwable t) {
            System.out.println("[DroidBridgeDualScreen] Forge 1.12.2 async bridge write failed " + file + ": " + t);
        }
    }

    private static final class Pending {
        final File file;
        final String text;
        Pending(File file, String text) { this.file = file; this.text = text; }
    }
}
