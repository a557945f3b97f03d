package com.welmetec.launcher.pack;

import com.welmetec.launcher.launch.ProgressSink;
import com.welmetec.launcher.model.Json;
import com.welmetec.launcher.model.ModpackManifest;
import com.welmetec.launcher.model.Paths;
import com.welmetec.launcher.model.Sha1;
import com.welmetec.launcher.net.Downloader;
import com.welmetec.launcher.net.SignedResource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Mantiene el modpack idéntico al manifiesto y protegido: las carpetas bloqueadas solo pueden
 * contener los archivos del pack.
 */
public final class PackSync {

    /**
     * offline mirrors SignedResource's result and makes sync check the disk instead of
     * downloading.
     */
    public record Fetched(ModpackManifest manifest, boolean offline) {}

    private final String manifestUrl;
    private final String publicKey;
    private final Path instance;
    private final Path cachedManifest;
    private final Path managedFile;

    public PackSync(String manifestUrl, String publicKey, Path instance, Path cacheDir) {
        this.manifestUrl = manifestUrl;
        this.publicKey = publicKey;
        this.instance = instance;
        this.cachedManifest = cacheDir.resolve("manifest.json");
        // Lists the ENFORCE paths from the previous sync, so files dropped from a later manifest
        // can be found and deleted.
        this.managedFile = instance.resolve(".launcher-managed.json");
    }

    /** Obtiene y valida el manifiesto del modpack (firma + trampas de ruta). */
    public Fetched fetch(ProgressSink progress) throws IOException {
        progress.setStatus("Buscando actualizaciones del modpack...");
        progress.setProgress(-1);
        SignedResource.Result result =
                SignedResource.fetchSigned(manifestUrl, publicKey, cachedManifest, "modpack");
        ModpackManifest manifest = Json.fromJson(result.json(), ModpackManifest.class);
        if (manifest == null || manifest.files == null) {
            throw new IOException("manifest.json vacío o inválido");
        }
        // A newer manifest format is refused outright instead of being read partly.
        if (manifest.formatVersion > ModpackManifest.FORMAT_VERSION) {
            throw new IOException("Este modpack necesita una versión más nueva del launcher.");
        }
        // Valida cada ruta del manifiesto antes de usarla de verdad.
        for (ModpackManifest.ModpackFile mf : manifest.files) {
            // Called only to validate. If resolveSafe throws, it does so here, before sync writes
            // anything.
            Paths.resolveSafe(instance, mf.path);
        }
        for (String dir : manifest.lockedDirs) {
            Paths.resolveSafe(instance, dir);
        }
        return new Fetched(manifest, result.offline());
    }

    /** Descarga el modpack, borra lo que sobra y deja el disco alineado con el manifiesto. */
    public void sync(ModpackManifest manifest, boolean offline, ProgressSink progress)
            throws IOException {
        Files.createDirectories(instance);
        // Each file url resolves against the manifest URL, so a relative "mods/a.jar" lands next
        // to the manifest.
        URI base = URI.create(manifestUrl);

        List<Downloader.Task> tasks = new ArrayList<>();
        for (ModpackManifest.ModpackFile file : manifest.files) {
            Path target = Paths.resolveSafe(instance, file.path);
            // "once" solo se descarga si falta.
            if (file.policy == ModpackManifest.FilePolicy.ONCE && Files.exists(target)) continue;
            tasks.add(new Downloader.Task(base.resolve(file.url).toString(), target, file.sha1, file.size));
        }

        if (offline) {
            // Sin red: jugar solo si todo ya está en disco y es correcto.
            for (Downloader.Task task : tasks) {
                // Only checks the same task list, so ONCE files already on disk are not verified
                // offline either.
                if (!Sha1.matchesSha1(task.target(), task.sha1())) {
                    throw new IOException(
                            "No se puede conectar con el servidor del modpack y faltan archivos por descargar.");
                }
            }
        } else {
            Downloader.downloadAll(tasks, "el modpack", progress);
        }

        // Runs after the downloads: if a download throws, the previous list stays on disk and the
        // next sync still knows the old files.
        writeManagedFile(manifest);

        progress.setStatus("Comprobando carpetas protegidas...");
        for (String stray : removeStrayFiles(manifest)) {
            progress.printLine("[Guard] Eliminado archivo no permitido: " + stray);
        }
    }

    /**
     * Borra los archivos gestionados de la versión anterior que ya no figuran en el manifiesto
     * nuevo y guarda la lista de archivos ENFORCE actuales.
     */
    private void writeManagedFile(ModpackManifest manifest) throws IOException {
        Set<String> allowed = new HashSet<>();
        for (ModpackManifest.ModpackFile mf : manifest.files) {
            allowed.add(mf.path);
        }
        ManagedState previous = Files.isRegularFile(managedFile)
                ? Json.readFile(managedFile, ManagedState.class) : null;
        // The old list holds only ENFORCE paths. Files of other policies dropped from the manifest
        // are removed only if they sit in a locked dir.
        if (previous != null && previous.files != null) {
            for (String old : previous.files) {
                if (!allowed.contains(old)) {
                    Path path = Paths.resolveSafe(instance, old);
                    Files.deleteIfExists(path);
                }
            }
        }
        ManagedState current = new ManagedState();
        for (ModpackManifest.ModpackFile mf : manifest.files) {
            if (mf.policy == ModpackManifest.FilePolicy.ENFORCE) {
                current.files.add(mf.path);
            }
        }
        // Written atomically so an interrupted write cannot leave a list that fails to parse on
        // the next sync.
        Json.writeAtomically(managedFile, current);
    }

    private static class ManagedState {
        List<String> files = new ArrayList<>();
    }

    /**
     * Borra los archivos de las carpetas protegidas que no están en el manifiesto.
     *
     * @return rutas relativas de lo eliminado.
     */
    public List<String> removeStrayFiles(ModpackManifest manifest) throws IOException {
        Set<String> allowedFiles = allowedFiles(manifest);
        Set<String> allowedDirs = allowedDirs(manifest);
        List<String> removed = new ArrayList<>();
        for (String dir : manifest.lockedDirs) {
            Path root = Paths.resolveSafe(instance, dir);
            Files.createDirectories(root);
            List<Path> all;
            try (Stream<Path> walk = Files.walk(root)) {
                // Inverso: se borra el contenido antes que su carpeta contenedora.
                all = walk.sorted(Comparator.reverseOrder()).toList();
            }
            for (Path path : all) {
                // The locked root is kept for the same reason as in FolderGuard: it need not be in
                // allowedDirs.
                if (path.equals(root)) continue;
                String rel = Paths.relativeUnixPath(instance, path);
                boolean allowed = Files.isDirectory(path) ? allowedDirs.contains(rel)
                        : allowedFiles.contains(rel);
                if (!allowed) {
                    // Anything that could not be deleted is left out of the result. FolderGuard
                    // reports it later if it is still there.
                    if (deleteRecursively(path)) {
                        removed.add(rel);
                    }
                }
            }
        }
        return removed;
    }

    public static Set<String> allowedFiles(ModpackManifest manifest) {
        Set<String> files = new HashSet<>();
        for (ModpackManifest.ModpackFile mf : manifest.files) {
            files.add(mf.path);
        }
        return files;
    }

    /** Carpetas que contienen algún archivo del manifiesto (todos sus ancestros). */
    public static Set<String> allowedDirs(ModpackManifest manifest) {
        Set<String> dirs = new HashSet<>();
        for (ModpackManifest.ModpackFile mf : manifest.files) {
            String rel = mf.path;
            int slash;
            // Collects every ancestor: "mods/extra/a.jar" adds "mods/extra" and then "mods". A
            // path without "/" adds nothing, and the loop stops at a slash in position 0.
            while ((slash = rel.lastIndexOf('/')) > 0) {
                rel = rel.substring(0, slash);
                dirs.add(rel);
            }
        }
        return dirs;
    }

    /** Borra un archivo o una carpeta completa. Devuelve false si algo no se pudo borrar. */
    static boolean deleteRecursively(Path path) {
        try {
            if (Files.isDirectory(path)) {
                try (Stream<Path> walk = Files.walk(path)) {
                    // Reverse order deletes contents before their folder. The first failure stops
                    // the loop and leaves the rest in place.
                    for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(p);
                    }
                }
            } else {
                Files.deleteIfExists(path);
            }
            return true;
        } catch (IOException | UncheckedIOException e) {
            return false;
        }
    }
}
