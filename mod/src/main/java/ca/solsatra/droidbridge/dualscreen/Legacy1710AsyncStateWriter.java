/*
 * Writes JSON files on one background thread and replaces each target through a temporary file, so
 * a reader normally sees either the old file or the new one in full. One thread runs tasks in
 * submission order, so a later snapshot of the same file lands after an earlier one.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class Legacy1710AsyncStateWriter {
    /**
     * The daemon thread does not keep the JVM alive, so writes still queued at shutdown can be
     * lost.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DroidBridge-1.7.10-state");
            t.setDaemon(true);
            return t;
        }
    });

    private Legacy1710AsyncStateWriter() {
    }

    static void write(final File file, final String json) {
        EXEC.execute(new Runnable() {
            public void run() {
                atomicWrite(file, json);
            }
        });
    }

    private static void atomicWrite(File file, String json) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            // The temporary file sits beside the target, which keeps the move inside one
            // directory.
            File tmp = new File(parent, file.getName() + ".tmp");
            Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            try {
                w.write(json);
            } finally {
                try {
                    w.close();
                } catch (Throwable ignored) {
                }
            }
            try {
                // Tries an atomic replace first; if that throws, a plain replace, then renameTo,
                // and last a direct overwrite that readers could see half-written.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (Throwable ignored) {
            }
            try {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Throwable fallback) {
                if (!tmp.renameTo(file)) {
                    Writer direct = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                    try {
                        direct.write(json);
                    } finally {
                        direct.close();
                    }
                    try {
                        tmp.delete();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ex) {
            // Failures are logged and swallowed, so a write error never reaches the tick thread.
            System.out.println("[DroidBridgeDualScreen] Forge 1.7.10 state write failed: " + ex);
        }
    }
}
