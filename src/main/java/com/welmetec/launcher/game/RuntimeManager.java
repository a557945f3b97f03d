/*
 * Ensures a Java runtime of the requested version exists under the runtimes directory and returns
 * its java and javaw executables. install reads the remote runtime index for the current platform,
 * takes the first variant's manifest, then fetches the manifest's file list. It creates
 * directories and symlinks, queues file downloads for Downloader, marks executables and finally
 * records the manifest sha1 in a marker file. If the index cannot be read, the installed runtime
 * is reused, provided both the marker and bin/java exist.
 */
package com.welmetec.launcher.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welmetec.launcher.config.LauncherPaths;
import com.welmetec.launcher.launch.ProgressSink;
import com.welmetec.launcher.model.Paths;
import com.welmetec.launcher.net.Downloader;
import com.welmetec.launcher.net.Http;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Descarga el Java que pide cada versión desde el índice oficial de Mojang. */
public final class RuntimeManager {

    /**
     * Fixed index URL covering every platform and Java version.
     */
    private static final String INDEX =
        "https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";

    private final LauncherPaths paths;

    public RuntimeManager(LauncherPaths paths) {
        this.paths = paths;
    }

    public record Runtime(Path java, Path javaw) {}

    /** Devuelve las rutas del ejecutable java para esa versión de Java (descarga si hace falta). */
    public Runtime install(String javaVersion, ProgressSink progress) throws IOException {
        Path runtimeDir = paths.runtimes.resolve(javaVersion);
        Path sha1File = runtimeDir.resolve(".manifest-sha1");
        progress.setStatus("Preparando Java (" + javaVersion + ")...");
        // -1.0 puts the progress display into its indeterminate state while the index is fetched.
        progress.setProgress(-1.0);

        // Si el índice no se puede obtener, se usa el runtime ya instalado, si lo hay.
        JsonObject manifest;
        try {
            JsonObject index = JsonParser.parseString(Http.getText(INDEX)).getAsJsonObject();
            JsonObject platform = index.getAsJsonObject(Platform.platformKey());
            JsonArray variants = platform == null ? null : platform.getAsJsonArray(javaVersion);
            if (variants == null || variants.isEmpty()) {
                throw new IOException("Mojang no publica Java '" + javaVersion
                    + "' para " + Platform.platformKey());
            }
            // Only the first published variant for the platform is used.
            manifest = variants.get(0).getAsJsonObject().getAsJsonObject("manifest");
        } catch (IOException indexError) {
            Runtime existing = findRuntime(runtimeDir);
            // Reuse needs both the marker file and a java binary found by findRuntime. Otherwise
            // the original index error propagates.
            if (Files.isRegularFile(sha1File) && existing != null) return existing;
            throw indexError;
        }

        // Manifest fetch failures below are outside the fallback, so they propagate even when a
        // runtime is installed.
        String sha1 = manifest.get("sha1").getAsString();
        // true si el runtime instalado corresponde a este mismo manifest.
        boolean freshEnough = Files.isRegularFile(sha1File)
            && Files.readString(sha1File).trim().equals(sha1);

        JsonObject files = JsonParser.parseString(Http.getText(manifest.get("url").getAsString()))
            .getAsJsonObject().getAsJsonObject("files");

        List<Downloader.Task> tasks = new ArrayList<>();
        List<Path> executables = new ArrayList<>();
        for (var entry : files.entrySet()) {
            JsonObject file = entry.getValue().getAsJsonObject();
            Path dest = Paths.resolveSafe(runtimeDir, entry.getKey());
            switch (file.get("type").getAsString()) {
                case "directory" -> Files.createDirectories(dest);
                case "file" -> {
                    JsonObject raw = file.getAsJsonObject("downloads").getAsJsonObject("raw");
                    tasks.add(new Downloader.Task(raw.get("url").getAsString(), dest,
                        raw.get("sha1").getAsString(), raw.get("size").getAsLong(), freshEnough));
                    if (file.has("executable") && file.get("executable").getAsBoolean()) {
                        executables.add(dest);
                    }
                }
                case "link" -> {
                    // Los enlaces simbólicos no se crean en Windows.
                    if (!Platform.isWindows() && !Files.exists(dest, LinkOption.NOFOLLOW_LINKS)) {
                        Files.createDirectories(dest.getParent());
                        Files.createSymbolicLink(dest, Path.of(file.get("target").getAsString()));
                    }
                }
                // Unknown entry types are ignored.
                default -> {}
            }
        }
        Downloader.downloadAll(tasks, "Java", progress);
        // Execute permission is set only after all downloads finish, because the files must exist
        // first.
        for (Path exe : executables) exe.toFile().setExecutable(true);

        // The marker is written last, after downloads and permissions.
        Files.writeString(sha1File, sha1);
        Runtime result = findRuntime(runtimeDir);
        if (result == null) throw new IOException("El Java descargado no contiene bin/java");
        return result;
    }

    private static Runtime findRuntime(Path runtimeDir) {
        // On macOS the runtime sits inside jre.bundle/Contents/Home. Elsewhere bin sits directly
        // in the runtime directory.
        Path bundle = Platform.OS.equals("osx")
            ? runtimeDir.resolve("jre.bundle/Contents/Home") : runtimeDir;
        Path binDir = bundle.resolve("bin");
        if (Platform.isWindows()) {
            Path java = binDir.resolve("java.exe");
            Path javaw = binDir.resolve("javaw.exe");
            return Files.isRegularFile(java)
                ? new Runtime(java, Files.isRegularFile(javaw) ? javaw : java) : null;
        }
        Path java = binDir.resolve("java");
        return Files.isRegularFile(java) ? new Runtime(java, java) : null;
    }
}
