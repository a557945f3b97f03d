/*
 * Decides which files in a batch need fetching, then downloads only those in parallel and reports
 * status text and a 0–1 progress fraction to the sink. A file is fetched when it is missing, has
 * the wrong size, or fails its SHA-1 check, which is skipped for quick-check tasks. Each fetch
 * runs on a daemon pool through Http.downloadWithRetry, and every worker adds its byte count to
 * one shared counter. The first failure, taken in submission order, ends the batch as an
 * IOException, and the pool is always shut down on the way out.
 */
package com.welmetec.launcher.net;

import com.welmetec.launcher.launch.ProgressSink;
import com.welmetec.launcher.model.Sha1;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/** Downloads a batch of files concurrently, verifying SHA-1 and reporting progress. */
public final class Downloader {

    /**
     * Fixed size of the download pool, so at most this many files transfer at once.
     */
    private static final int THREADS = 8;

    public record Task(String url, Path target, String sha1, long size, boolean quickCheck) {
        public Task(String url, Path target, String sha1, long size) {
            this(url, target, sha1, size, false);
        }

        /**
         * Any IOException while inspecting the file counts as needed, so a file that cannot be
         * read is downloaded again. A size of zero or less skips the size check.
         */
        boolean needed() {
            try {
                if (!Files.isRegularFile(target)) return true;
                if (size > 0 && Files.size(target) != size) return true;
                // With quickCheck, an existing file of the right size is trusted without re-hashing.
                if (quickCheck) return false;
                return !Sha1.matchesSha1(target, sha1);
            } catch (IOException e) {
                return true;
            }
        }
    }

    private Downloader() {
    }

    public static void downloadAll(List<Task> tasks, String label, ProgressSink sink) throws IOException {
        sink.setStatus("Comprobando " + label + "...");
        sink.setProgress(-1);
        // Large batches are checked in parallel.
        List<Task> missing = new ArrayList<>();
        // Only batches of more than 200 tasks are checked with a parallel stream, since each check
        // may hash a whole file.
        if (tasks.size() > 200) {
            missing.addAll(tasks.parallelStream().filter(Task::needed).toList());
        } else {
            for (Task t : tasks) if (t.needed()) missing.add(t);
        }
        if (missing.isEmpty()) {
            return;
        }

        // Unknown sizes count as zero, and the floor of 1 keeps the division defined; for sizes
        // 100, 0 and -1 the total is 100, and if every size is unknown the progress is capped at
        // 1.0.
        long totalBytes = Math.max(1, missing.stream().mapToLong(t -> Math.max(t.size(), 0)).sum());
        AtomicLong doneBytes = new AtomicLong();

        sink.setStatus("Descargando " + label + " (" + missing.size() + " archivos)...");
        sink.setProgress(0);

        ExecutorService pool = Executors.newFixedThreadPool(THREADS, r -> {
            Thread t = new Thread(r, "download");
            t.setDaemon(true);
            return t;
        });
        try {
            List<Future<Void>> futures = new ArrayList<>();
            for (Task task : missing) {
                futures.add(pool.submit(() -> {
                    // The callback runs on worker threads, so the shared total lives in an
                    // AtomicLong.
                    Http.downloadWithRetry(task.url(), task.target(), task.sha1(),
                            n -> sink.setProgress(Math.min(1.0, (double) doneBytes.addAndGet(n) / totalBytes)));
                    return null;
                }));
            }
            // Futures are awaited in submission order, so an earlier task's failure is reported
            // even if a later one also failed.
            for (Future<Void> f : futures) {
                try {
                    f.get();
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof IOException io ? io : new IOException(cause);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Cancelled", e);
        } finally {
            // shutdownNow interrupts workers still running after a failure or cancellation, and
            // their partial downloads are removed in Http.
            pool.shutdownNow();
        }
    }
}
