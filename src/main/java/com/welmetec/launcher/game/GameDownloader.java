/*
 * Brings the files that every version needs before launch up to date on disk.
 * `downloadVersionJson` looks the requested id up in the remote version manifest and stores its
 * JSON under `paths.versions`. `downloadLibraries` later reads the base version's JSON from that
 * same place, so it must run after the base id has been fetched. It gathers the client JAR, the
 * rule-allowed libraries, the natives and the logging config into one batch for
 * `Downloader.downloadAll`. It then copies the client JAR to the child version's JAR path when
 * they differ, and finishes with `downloadAssets`.
 */
package com.welmetec.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welmetec.launcher.config.LauncherPaths;
import com.welmetec.launcher.launch.ProgressSink;
import com.welmetec.launcher.model.Sha1;
import com.welmetec.launcher.net.Downloader;
import com.welmetec.launcher.net.Http;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Descarga los archivos base que necesita cualquier perfil antes de lanzar el cliente. */
public final class GameDownloader {

    private static final String VERSION_MANIFEST =
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String RESOURCES = "https://resources.download.minecraft.net/";

    private final LauncherPaths paths;

    public GameDownloader(LauncherPaths paths) {
        this.paths = paths;
    }

    /**
     * Writes `versions/<id>/<id>.json` and fetches it only when the local file's hash differs from
     * the manifest's `sha1`. An id that is absent from the manifest throws.
     */
    public void downloadVersionJson(String version, ProgressSink progress) throws IOException {
        Path versionJson = paths.versions.resolve(version).resolve(version + ".json");
        progress.setStatus("Buscando Minecraft " + version + "...");
        progress.setProgress(-1.0);
        JsonObject manifest;
        try {
            manifest = JsonParser.parseString(Http.getText(VERSION_MANIFEST)).getAsJsonObject();
        } catch (IOException error) {
            // This is the offline fallback: when the manifest can't be fetched but a local JSON
            // already exists, it is kept as is and its hash is not checked.
            if (Files.isRegularFile(versionJson)) return;
            throw new IOException("No se pudo contactar con los servidores de Mojang: "
                    + error.getMessage(), error);
        }
        for (JsonElement raw : manifest.getAsJsonArray("versions")) {
            JsonObject entry = raw.getAsJsonObject();
            if (entry.get("id").getAsString().equals(version)) {
                String checksum = entry.get("sha1").getAsString();
                if (!Sha1.matchesSha1(versionJson, checksum)) {
                    Http.downloadWithRetry(entry.get("url").getAsString(), versionJson, checksum, null);
                }
                return;
            }
        }
        throw new IOException("Minecraft " + version + " no existe en el manifiesto de Mojang.");
    }

    /**
     * Every file is queued into one task list and downloaded in a single batch. Only
     * installer-generated libraries that are absent stop the method, and they stop it before
     * anything is fetched.
     */
    public void downloadLibraries(
            ResolvedVersion version,
            Map<String, Boolean> features,
            ProgressSink progress
    ) throws IOException {
        List<Downloader.Task> tasks = new ArrayList<>();
        JsonObject baseJson = JsonParser.parseString(Files.readString(
                paths.versions.resolve(version.baseId)
                        .resolve(version.baseId + ".json"))).getAsJsonObject();
        JsonObject client = baseJson.getAsJsonObject("downloads").getAsJsonObject("client");
        String clientSha1 = client.get("sha1").getAsString();
        tasks.add(new Downloader.Task(
                client.get("url").getAsString(),
                version.baseJar,
                clientSha1,
                client.get("size").getAsLong()
        ));
        List<String> missing = new ArrayList<>();
        for (Library library : version.libraries) {
            // A library rejected by its rules is skipped entirely, and so is its native
            // classifier.
            if (!library.isAllowed(features)) continue;
            if (library.isDownloadable()) {
                Path path = library.resolveInstallPath(paths.libraries);
                // An empty URL marks a library that must already exist locally. Names are only
                // collected here, so that all missing ones are reported together in one exception.
                if (library.url.isEmpty()) {
                    if (!Files.isRegularFile(path)) {
                        missing.add(library.name);
                    }
                } else {
                    tasks.add(new Downloader.Task(
                            library.url,
                            path,
                            library.sha1,
                            library.size
                    ));
                }
            }
            // This check is separate from `isDownloadable`, so one library can queue both its main
            // artifact and a native artifact.
            JsonObject nativeArtifact = library.getNativeClassifier();
            if (nativeArtifact != null) {
                tasks.add(new Downloader.Task(
                        nativeArtifact.get("url").getAsString(),
                        paths.libraries.resolve(nativeArtifact.get("path").getAsString()),
                        nativeArtifact.get("sha1").getAsString(),
                        nativeArtifact.get("size").getAsLong()
                ));
            }
        }
        if (!missing.isEmpty()) {
            throw new MissingLibrariesException(missing);
        }
        // The logging config is optional. It is saved under `assets/log_configs` using its `id` as
        // the file name.
        if (version.logging != null && version.logging.has("client")) {
            JsonObject logConfig = version.logging.getAsJsonObject("client").getAsJsonObject("file");
            tasks.add(new Downloader.Task(
                    logConfig.get("url").getAsString(),
                    paths.assets.resolve("log_configs").resolve(logConfig.get("id").getAsString()),
                    logConfig.get("sha1").getAsString(),
                    logConfig.get("size").getAsLong()
            ));
        }
        Downloader.downloadAll(tasks, "librerías del juego", progress);
        // When the child names a different JAR, the base client JAR is copied there. A copy whose
        // hash already matches `clientSha1` is left alone. For example, a child `x` with no `jar`
        // key gets `versions/x/x.jar`, which differs from the base's JAR, so the copy happens.
        if (!version.jar.equals(version.baseJar)
                && !Sha1.matchesSha1(version.jar, clientSha1)) {
            Files.createDirectories(version.jar.getParent());
            Files.copy(
                    version.baseJar,
                    version.jar,
                    StandardCopyOption.REPLACE_EXISTING
            );
        }
        downloadAssets(version, progress);
    }

    /**
     * Does nothing when the version has no asset index. The index is re-fetched only on a hash
     * mismatch and is then read back from disk.
     */
    private void downloadAssets(ResolvedVersion version, ProgressSink progress) throws IOException {
        if (version.assetIndex == null) return;
        String assetId = version.assetIndex.get("id").getAsString();
        Path index = paths.assets.resolve("indexes").resolve(assetId + ".json");
        String indexSha1 = version.assetIndex.get("sha1").getAsString();
        if (!Sha1.matchesSha1(index, indexSha1)) {
            Http.downloadWithRetry(version.assetIndex.get("url").getAsString(), index, indexSha1, null);
        }
        JsonObject objects = JsonParser.parseString(Files.readString(index))
                .getAsJsonObject()
                .getAsJsonObject("objects");
        List<Downloader.Task> tasks = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, JsonElement> entry : objects.entrySet()) {
            JsonObject object = entry.getValue().getAsJsonObject();
            String sha1 = object.get("hash").getAsString();
            // Several asset names can point at the same hash. `seen` makes each blob queue only
            // once.
            if (!seen.add(sha1)) continue;
            // Objects are stored by content under a two-character prefix folder. For example, hash
            // `ab12…` becomes `ab/ab12…` for both the URL and the local path.
            String objectPath = sha1.substring(0, 2) + "/" + sha1;
            tasks.add(new Downloader.Task(
                    RESOURCES + objectPath,
                    paths.assets.resolve("objects").resolve(objectPath),
                    sha1,
                    object.get("size").getAsLong(),
                    true
            ));
        }
        Downloader.downloadAll(tasks, "recursos del juego", progress);
    }

    /**
     * Because it extends `IOException`, callers can catch it specifically while other handlers
     * still treat it as an I/O failure. The names are joined with ", ".
     */
    public static class MissingLibrariesException extends IOException {
        public MissingLibrariesException(List<String> names) {
            super("Faltan librerías generadas por el instalador: " + String.join(", ", names));
        }
    }
}
