package com.welmetec.launcher.pack;

import com.welmetec.launcher.model.ModpackManifest;
import com.welmetec.launcher.model.Paths;
import com.welmetec.launcher.model.Sha1;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Mientras el juego corre, observa en tiempo real las carpetas protegidas: si aparece un
 * archivo no permitido se borra al instante; si se modifica un archivo del modpack se avisa.
 */
public final class FolderGuard implements AutoCloseable {

    /** Aviso de un archivo del modpack modificado o de uno no permitido que no se pudo borrar. */
    public record Violation(String path, String reason) {}

    private final Path instance;
    private final ModpackManifest manifest;
    private final Set<String> allowedFiles;
    private final Set<String> allowedDirs;
    /**
     * Last-modified time in millis per manifest path, as last seen. An unchanged time skips
     * rehashing. Written in start() before any thread runs, then only under this object's lock.
     */
    private final Map<String, Long> knownModified = new HashMap<>();
    private final Consumer<Violation> onViolation;
    private final Consumer<String> log;
    private final ScheduledExecutorService scheduler;
    private WatchService watcher;

    public FolderGuard(Path instance, ModpackManifest manifest, Consumer<Violation> onViolation,
                       Consumer<String> log) {
        this.instance = instance;
        this.manifest = manifest;
        this.allowedFiles = PackSync.allowedFiles(manifest);
        this.allowedDirs = PackSync.allowedDirs(manifest);
        this.onViolation = onViolation;
        this.log = log;
        // A single daemon thread, so periodic and overflow scans never run at the same time, and
        // the guard never keeps the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "folder-guard");
            t.setDaemon(true);
            return t;
        });
    }

    public void start() throws IOException {
        // Referencia de los archivos del modpack tal como quedaron tras la sincronización.
        for (ModpackManifest.ModpackFile mf : manifest.files) {
            // Only files inside a locked dir get a baseline. The trailing "/" makes "mods" match
            // "mods/a.jar" but not "modsx/a.jar".
            if (!isUnderLockedDir(mf.path)) continue;
            Path p = Paths.resolveSafe(instance, mf.path);
            if (Files.isRegularFile(p)) {
                // A file missing at start gets no baseline, so its first event goes straight to
                // the SHA-1 check.
                knownModified.put(mf.path, Files.getLastModifiedTime(p).toMillis());
            }
        }

        watcher = FileSystems.getDefault().newWatchService();
        for (String dir : manifest.lockedDirs) {
            Path root = Paths.resolveSafe(instance, dir);
            // Created first so that walking and registering a locked dir that does not exist yet
            // does not fail.
            Files.createDirectories(root);
            watchTree(root);
        }

        Thread loop = new Thread(this::watchLoop, "folder-guard-watch");
        loop.setDaemon(true);
        loop.start();

        // Barrido periódico: recoge lo que los eventos del vigilante no detectan o pierden.
        scheduler.scheduleWithFixedDelay(this::scanLockedDirs, 3, 3, TimeUnit.SECONDS);
    }

    /** Registra en el vigilante cada carpeta del árbol, incluidas las que se crean más tarde. */
    private void watchTree(Path root) throws IOException {
        try (Stream<Path> dirs = Files.walk(root)) {
            for (Path dir : dirs.filter(Files::isDirectory).toList()) {
                // Registration only watches the directory itself, never its subtree, hence one
                // registration per folder. Deletions are not subscribed to.
                dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY);
            }
        } catch (UncheckedIOException e) {
            // Unwraps so callers only deal with IOException.
            throw e.getCause(); // una subcarpeta desapareció durante el recorrido
        }
    }

    private void watchLoop() {
        try {
            while (true) {
                WatchKey key = watcher.take();
                Path dir = (Path) key.watchable();
                for (WatchEvent<?> event : key.pollEvents()) {
                    // OVERFLOW means events were dropped. A full scan on the scheduler thread
                    // makes up for them without blocking this loop.
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        scheduler.execute(this::scanLockedDirs);
                        continue;
                    }
                    // The event context is relative to the directory the key was registered for.
                    Path child = dir.resolve((Path) event.context());
                    checkPath(child);
                    // Si se creó una carpeta nueva, hay que vigilar su contenido también.
                    if (Files.isDirectory(child) && Files.exists(child)) {
                        try {
                            // Re-registering an already watched folder returns its existing key. A
                            // disallowed folder has just been deleted by checkPath and does not
                            // get here.
                            watchTree(child);
                        } catch (IOException ignored) {
                            // La carpeta pudo desaparecer en un parpadeo; el barrido lo limpiará.
                        }
                    }
                }
                // Without reset the key stops delivering events. If the folder is gone, the key
                // stays invalid and is not used again.
                key.reset();
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            // El vigilante se cerró: termina el hilo.
        }
    }

    /**
     * Shares the lock with checkPath, so scans and watch events never update knownModified at the
     * same time.
     */
    private synchronized void scanLockedDirs() {
        for (String dir : manifest.lockedDirs) {
            try {
                Path root = Paths.resolveSafe(instance, dir);
                if (!Files.isDirectory(root)) continue;
                try (Stream<Path> all = Files.walk(root)) {
                    for (Path p : all.toList()) {
                        // The root is skipped: a locked dir with no manifest files is not in
                        // allowedDirs and would otherwise be deleted.
                        if (!p.equals(root)) checkPath(p);
                    }
                }
            } catch (IOException | UncheckedIOException ignored) {
                // El próximo barrido lo reintentará.
            }
        }
    }

    private synchronized void checkPath(Path path) {
        // The path may vanish between the event and this check, and then there is nothing to
        // judge.
        if (!Files.exists(path)) return;
        String rel = Paths.relativeUnixPath(instance, path);
        if (Files.isDirectory(path)) {
            if (!allowedDirs.contains(rel)) {
                reportUnexpected(path, rel);
            }
            return;
        }
        if (!allowedFiles.contains(rel)) {
            reportUnexpected(path, rel);
            return;
        }
        try {
            long modified = Files.getLastModifiedTime(path).toMillis();
            Long known = knownModified.get(rel);
            // Same timestamp as last seen: the content is taken as unchanged and not hashed.
            if (known != null && known == modified) return;
            // Cambió la fecha: ¿se modificó el contenido?
            String expectedSha1 = manifest.files.stream()
                    .filter(f -> f.path.equals(rel))
                    .map(f -> f.sha1)
                    .findFirst()
                    .orElse(null);
            if (!Sha1.matchesSha1(path, expectedSha1)) {
                onViolation.accept(new Violation(rel, "archivo del modpack modificado"));
            }
            // Stored even after a violation, so one change is reported once, not on every 3-second
            // scan.
            knownModified.put(rel, modified);
        } catch (IOException ignored) {
            // Archivo bloqueado en este instante; el próximo barrido lo revisará.
        }
    }

    private void reportUnexpected(Path path, String rel) {
        // Deletion fails while the file is held open. That case becomes a violation instead of a
        // log line.
        if (PackSync.deleteRecursively(path)) {
            log.accept("[Guard] Eliminado archivo no permitido: " + rel);
        } else {
            onViolation.accept(new Violation(rel, "archivo no permitido en uso por el juego"));
        }
    }

    private boolean isUnderLockedDir(String rel) {
        for (String dir : manifest.lockedDirs) {
            if (rel.startsWith(dir + "/")) return true;
        }
        return false;
    }

    @Override
    public void close() {
        // Closing the watcher makes take() throw ClosedWatchServiceException, which ends the watch
        // thread.
        scheduler.shutdownNow();
        // Null if start() never got as far as creating the watcher.
        if (watcher != null) {
            try {
                watcher.close();
            } catch (IOException ignored) {
            }
        }
    }
}
