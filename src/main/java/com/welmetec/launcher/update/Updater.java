package com.welmetec.launcher.update;

import com.welmetec.launcher.config.LauncherConfig;
import com.welmetec.launcher.config.LauncherPaths;
import com.welmetec.launcher.game.Platform;
import com.welmetec.launcher.launch.ProgressSink;
import com.welmetec.launcher.model.FileIndex;
import com.welmetec.launcher.model.Json;
import com.welmetec.launcher.model.Paths;
import com.welmetec.launcher.model.Sha1;
import com.welmetec.launcher.model.VersionCompare;
import com.welmetec.launcher.net.Downloader;
import com.welmetec.launcher.net.SignedResource;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Auto-actualización del launcher, solo en la distribución jpackage de Windows. Descarga los archivos verificando
 * su SHA-1 y aplica la actualización con un script por lotes una vez cerrado el launcher.
 */
public final class Updater {
    private final LauncherConfig config;
    private final LauncherPaths paths;

    public Updater(LauncherConfig config, LauncherPaths paths) {
        this.config = config;
        this.paths = paths;
    }

    /** Carpeta de la aplicación, o null fuera de jpackage (el launcher no puede actualizarse a sí mismo). */
    public static Path findAppRoot() {
        String appPath = System.getProperty("jpackage.app-path");
        if (appPath == null || appPath.isBlank()) {
            return null;
        }
        Path parent = Path.of(appPath).toAbsolutePath().getParent();
        // The executable's folder must contain app/, because that is the folder the update script
        // replaces.
        return parent != null && Files.isDirectory(parent.resolve("app")) ? parent : null;
    }

    /** null si no hay nada que actualizar o no aplica; lanza si el aviso de actualización no se pudo obtener o verificar. */
    public FileIndex checkForUpdate() throws IOException {
        // Running with -Dlauncher.noUpdate=true turns updates off.
        if (findAppRoot() == null || !Platform.isWindows() || Boolean.getBoolean("launcher.noUpdate")) {
            return null;
        }
        if (config.catalogUrl.isEmpty() || config.catalogUrl.contains("example.com")) {
            return null;
        }
        String url = buildUpdateUrl();
        SignedResource.Result result;
        try {
            result = SignedResource.fetchSigned(url, config.publicKey, paths.cache.resolve("launcher-update.json"),
                "aviso de actualización");
        } catch (IOException e) {
            // Un 404 se trata como que no hay actualización.
            if (e.getMessage() != null && e.getMessage().contains("HTTP 404")) {
                return null;
            }
            throw e;
        }
        // A notice that is not fresh never triggers an install.
        if (result.offline()) {
            return null;
        }
        FileIndex info = Json.fromJson(result.json(), FileIndex.class);
        if (info == null || info.files == null || info.formatVersion > FileIndex.FORMAT_VERSION) {
            return null;
        }
        // Only a strictly newer version is offered.
        return VersionCompare.compare(info.version, config.version) > 0 ? info : null;
    }

    private String buildUpdateUrl() {
        return URI.create(config.catalogUrl).resolve("launcher/update.json").toString();
    }

    /** Descarga todos los archivos de app/ de la versión nueva y lanza el script que completa la actualización. */
    public void install(FileIndex info, ProgressSink progress) throws IOException {
        Path appRoot = findAppRoot();
        if (appRoot == null) {
            throw new IOException("Esta copia del launcher no se puede actualizar sola.");
        }
        // Staging is per version and cleared first, so files from an interrupted attempt do not
        // survive.
        Path staging = paths.root.resolve("updates").resolve(info.version);
        clearDirectory(staging);
        Files.createDirectories(staging);
        URI base = URI.create(buildUpdateUrl());
        List<Downloader.Task> downloads = new ArrayList<>();
        for (FileIndex.IndexEntry entry : info.files) {
            // Any entry outside app/ aborts the install before anything is downloaded.
            if (entry.path == null || !entry.path.startsWith("app/")) {
                throw new IOException("Archivo de actualización no válido: " + entry.path);
            }
            Path target = Paths.resolveSafe(staging, entry.path);
            Path current = Paths.resolveSafe(appRoot, entry.path);
            if (Sha1.matchesSha1(current, entry.sha1)) {
                // Archivo idéntico a la versión actual: se copia en vez de descargarlo.
                Files.createDirectories(target.getParent());
                Files.copy(current, target, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            // Entry URLs resolve relative to launcher/update.json.
            downloads.add(new Downloader.Task(base.resolve(entry.url).toString(), target, entry.sha1, entry.size));
        }
        Downloader.downloadAll(downloads, "la actualización del launcher", progress);
        // Copied files are checked too. The script mirrors staging/app with /MIR, so a missing
        // file here would be deleted from the installed app.
        for (FileIndex.IndexEntry entry : info.files) {
            if (!Sha1.matchesSha1(Paths.resolveSafe(staging, entry.path), entry.sha1)) {
                throw new IOException("La actualización descargada está incompleta: " + entry.path);
            }
        }
        progress.setStatus("Instalando la versión " + info.version + "...");
        // The script sits in updates/, outside staging, so removing staging does not remove it; it
        // deletes itself at the end.
        Path script = paths.root.resolve("updates").resolve("aplicar-" + info.version + ".cmd");
        Files.writeString(script,
            buildUpdateScript(appRoot, Path.of(System.getProperty("jpackage.app-path")).toAbsolutePath(),
                staging.resolve("app"), info.version, ProcessHandle.current().pid()),
            StandardCharsets.UTF_8);
        // The empty "" is start's window title, which keeps the quoted script path from being
        // taken as the title.
        new ProcessBuilder("cmd.exe", "/c", "start", "\"\"", "/min", script.toString())
            .directory(paths.root.toFile())
            .start();
    }

    /**
     * Script que se autodestruye: espera a que se cierre el launcher, respalda app/, copia la versión nueva
     * (restaurando el respaldo si la copia falla), registra la versión y vuelve a abrir el launcher.
     */
    static String buildUpdateScript(Path appRoot, Path exe, Path newAppPath, String version, long pid) {
        String root = appRoot.toString();
        String appPath = root + "\\app";
        String backup = root + "\\app.bak";
        // Lines use CRLF, and chcp 65001 lets cmd read the UTF-8 paths. The wait loop pings twice,
        // about one second, until the PID is gone. Robocopy exit codes of 8 or more mean failure:
        // the backup is restored, and .version and cleanup are skipped.
        return String.join("\r\n",
            "@echo off",
            "chcp 65001 >nul",
            "title Actualizando Eclipse Studio Launcher",
            ":wait",
            "\"%SystemRoot%\\System32\\tasklist.exe\" /FI \"PID eq " + pid + "\" 2>nul | \"%SystemRoot%\\System32\\find.exe\" \"" + pid + "\" >nul",
            "if not errorlevel 1 (",
            "  \"%SystemRoot%\\System32\\ping.exe\" -n 2 127.0.0.1 >nul",
            "  goto wait",
            ")",
            "\"%SystemRoot%\\System32\\robocopy.exe\" \"" + appPath + "\" \"" + backup + "\" /MIR /R:2 /W:1 /NFL /NDL /NJH /NJS >nul",
            "\"%SystemRoot%\\System32\\robocopy.exe\" \"" + newAppPath + "\" \"" + appPath + "\" /MIR /R:10 /W:1 /NFL /NDL /NJH /NJS >nul",
            "if errorlevel 8 (",
            "  \"%SystemRoot%\\System32\\robocopy.exe\" \"" + backup + "\" \"" + appPath + "\" /MIR /R:10 /W:1 /NFL /NDL /NJH /NJS >nul",
            "  goto start",
            ")",
            "> \"" + root + "\\.version\" echo " + version,
            "rmdir /s /q \"" + backup + "\"",
            "rmdir /s /q \"" + newAppPath.getParent() + "\"",
            ":start",
            "start \"\" \"" + exe + "\"",
            "(goto) 2>nul & del \"%~f0\"",
            "");
    }

    private static void clearDirectory(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (var stream = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (Path path : stream.sorted(java.util.Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }
}
