/*
 * Turns a modpack's loader entry into a version id that exists under `root/versions`. A null
 * loader, a null type or the vanilla type returns the game version unchanged. The two
 * profile-based types fetch a JSON profile and write it as the version file. The two
 * installer-based types download an installer JAR into `cache`. Such a JAR is either run as a
 * child Java process when it carries `version.json`, or unpacked by hand when it carries
 * `install_profile.json`.
 */
package com.welmetec.launcher.game;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welmetec.launcher.launch.ProgressSink;
import com.welmetec.launcher.model.ModpackManifest;
import com.welmetec.launcher.net.Http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Instala loaders de mods en el directorio de juego:
 * Fabric/Quilt se instalan escribiendo su perfil JSON como versión, y Forge/NeoForge
 * se obtienen a partir de su JAR instalador. En todos los casos el resultado es una entrada
 * en versions/, de modo que el resto del lanzador no necesita casos especiales:
 * ResolvedVersion ya soporta la herencia inheritsFrom.
 */
public final class LoaderInstaller {

    /**
     * Game directory holding `versions/`, `libraries/` and `launcher_profiles.json`. It is also
     * passed to the installer process as its target.
     */
    private final Path root;
    /**
     * Holds the downloaded installer JARs and serves as the installer process's working directory.
     */
    private final Path cache;

    public LoaderInstaller(Path root, Path cache) {
        this.root = root;
        this.cache = cache;
    }

    /**
     * Instala el loader indicado y devuelve el id de versión a lanzar.
     */
    public String installLoader(ModpackManifest.ModpackLoader loader, String minecraft,
                                PathSupplier javaPath, boolean redownload,
                                ProgressSink progress) throws IOException {
        // The type is lower-cased with `Locale.ROOT`, so matching ignores case regardless of the
        // default locale. A null version becomes an empty string.
        String type = loader == null || loader.type == null ? "vanilla" : loader.type.toLowerCase(Locale.ROOT);
        String loaderVersion = loader == null || loader.version == null ? "" : loader.version.trim();
        switch (type) {
            case "vanilla":
                return minecraft;
            case "fabric":
                return fetchLoaderProfile("Fabric",
                        "https://meta.fabricmc.net/v2/versions/loader/" + minecraft + "/" + loaderVersion + "/profile/json",
                        progress);
            case "quilt":
                return fetchLoaderProfile("Quilt",
                        "https://meta.quiltmc.org/v3/versions/loader/" + minecraft + "/" + loaderVersion + "/profile/json",
                        progress);
            case "neoforge":
                return installFromInstaller("NeoForge", neoForgeInstallerUrl(loaderVersion),
                        javaPath, redownload, progress);
            case "forge":
                return installFromInstaller("Forge", forgeInstallerUrl(minecraft, loaderVersion),
                        javaPath, redownload, progress);
            default:
                // `loader` can't be null here, since a null loader maps to vanilla. The message
                // shows the type in its original case.
                throw new IOException("Loader desconocido en el modpack: " + loader.type);
        }
    }

    /** Etiqueta legible del loader, p.ej. "Fabric 0.15.11". */
    public static String loaderDisplayName(ModpackManifest.ModpackLoader loader) {
        String type = loader == null || loader.type == null ? "vanilla" : loader.type.toLowerCase(Locale.ROOT);
        switch (type) {
            case "fabric": return "Fabric " + loader.version;
            case "quilt": return "Quilt " + loader.version;
            case "neoforge": return "NeoForge " + loader.version;
            case "forge": return "Forge " + loader.version;
            default: return "Vanilla";
        }
    }

    /** Fabric/Quilt: descarga el perfil JSON del servicio meta y lo escribe como version json. */
    private String fetchLoaderProfile(String loaderName, String url, ProgressSink progress) throws IOException {
        progress.setStatus("Preparando " + loaderName + "...");
        progress.setProgress(-1.0);
        Http.Response response = Http.get(url);
        // 404 and 400 are read as "this loader version doesn't exist for this game version". They
        // get a clearer message than other non-OK statuses.
        if (response.status() == 404 || response.status() == 400) {
            throw new IOException(loaderName + " no tiene esa versión para esta versión de Minecraft (" + url + ")");
        }
        if (!response.ok()) {
            throw new IOException("No se pudo descargar la versión de " + loaderName + " (HTTP "
                    + response.status() + ")");
        }
        JsonObject profile = response.json();
        String id = profile.get("id").getAsString();
        writeVersionJson(id, profile.toString());
        return id;
    }

    /**
     * Traced: "1.20.1-47.1.100" builds the URL on the older forge artifact, while "20.4.80" uses
     * the neoforge artifact. In both cases the version appears in the folder and in the JAR name.
     */
    static String neoForgeInstallerUrl(String version) {
        // Los primeros NeoForge usan el artefacto antiguo "net.neoforged:forge" bajo el prefijo 1.20.1
        if (version.startsWith("1.20.1-")) {
            return "https://maven.neoforged.net/releases/net/neoforged/forge/" + version
                    + "/forge-" + version + "-installer.jar";
        }
        return "https://maven.neoforged.net/releases/net/neoforged/neoforge/" + version
                + "/neoforge-" + version + "-installer.jar";
    }

    static String forgeInstallerUrl(String minecraft, String version) {
        // Adds the game-version prefix only when it is missing. With game version 1.20.1, "47.2.0"
        // becomes "1.20.1-47.2.0", and "1.20.1-47.2.0" stays unchanged.
        String full = version.startsWith(minecraft + "-") ? version : minecraft + "-" + version;
        return "https://maven.minecraftforge.net/net/minecraftforge/forge/" + full
                + "/forge-" + full + "-installer.jar";
    }

    /** Forge/NeoForge: descarga el JAR instalador; si trae version.json lo ejecuta, y si trae
     *  install_profile.json extrae la librería del cliente sin ejecutarlo. */
    private String installFromInstaller(String loaderName, String url, PathSupplier javaPath,
                                        boolean redownload, ProgressSink progress) throws IOException {
        progress.setStatus("Preparando " + loaderName + "...");
        progress.setProgress(-1.0);
        // The cache file is named after the URL's last path segment. Once cached it is reused even
        // when `redownload` is true.
        Path installer = cache.resolve(url.substring(url.lastIndexOf('/') + 1));
        if (!Files.isRegularFile(installer)) {
            String checksum = null;
            try {
                checksum = Http.getText(url + ".sha1").trim();
            } catch (IOException ignored) {
                // sin sha1 se descarga sin verificar
            }
            try {
                // Any download failure is rewrapped with a hint about the pack settings, keeping
                // the original as the cause.
                Http.downloadWithRetry(url, installer, checksum, null);
            } catch (IOException error) {
                throw new IOException(loaderName + ": no existe el instalador " + url
                        + " (revisa minecraft y loader.version en pack.json)", error);
            }
        }
        try (ZipFile zip = new ZipFile(installer.toFile())) {
            ZipEntry versionJsonEntry = zip.getEntry("version.json");
            if (versionJsonEntry != null) {
                // Instaladores modernos: se ejecutan para que generen la versión
                JsonObject versionJson = JsonParser.parseString(readZipEntry(zip, versionJsonEntry)).getAsJsonObject();
                String id = versionJson.get("id").getAsString();
                // An existing version file skips the slow installer run unless `redownload` is
                // set.
                if (!redownload && Files.isRegularFile(versionJsonPath(id))) {
                    return id;
                }
                // Java is resolved only here, so the supplier runs only when an installer actually
                // has to be executed.
                runInstallerProcess(loaderName, installer, javaPath.get(), progress);
                // A zero exit code alone isn't trusted. The expected version file must now exist.
                if (!Files.isRegularFile(versionJsonPath(id))) {
                    throw new IOException("El instalador de " + loaderName + " no creó la versión " + id);
                }
                return id;
            }
            ZipEntry installProfileEntry = zip.getEntry("install_profile.json");
            if (installProfileEntry == null) {
                throw new IOException("Instalador de " + loaderName + " no reconocido: " + installer.getFileName());
            }
            JsonObject installProfile = JsonParser.parseString(readZipEntry(zip, installProfileEntry)).getAsJsonObject();
            JsonObject version = installProfile.getAsJsonObject("versionInfo");
            JsonObject install = installProfile.getAsJsonObject("install");
            String id = version.get("id").getAsString();
            // A JSON object holding only the `name` key is enough for `Library` to give the
            // library's relative path under `libraries/`.
            Library clientLibrary = new Library(libraryNameObject(install.get("path").getAsString()));
            Path libraryPath = root.resolve("libraries").resolve(clientLibrary.path);

            // Reinstalls when forced, or when either the version file or the library JAR is
            // missing.
            if (redownload || !Files.isRegularFile(versionJsonPath(id)) || !Files.isRegularFile(libraryPath)) {
                progress.setStatus("Instalando " + loaderName + "...");
                ZipEntry libraryEntry = zip.getEntry(install.get("filePath").getAsString());
                if (libraryEntry == null) {
                    throw new IOException("El instalador de " + loaderName + " no contiene "
                            + install.get("filePath").getAsString());
                }
                Files.createDirectories(libraryPath.getParent());
                try (InputStream input = zip.getInputStream(libraryEntry)) {
                    Files.copy(input, libraryPath, StandardCopyOption.REPLACE_EXISTING);
                }
                // Written after the library copy, so if extraction fails no version file exists
                // and the next call retries the install.
                writeVersionJson(id, version.toString());
            }
            return id;
        }
    }

    /** Ejecuta java -jar instalador.jar --installClient <root> y vuelca su salida al progreso. */
    private void runInstallerProcess(String loaderName, Path installer, Path java,
                                     ProgressSink progress) throws IOException {
        progress.setStatus("Instalando " + loaderName + " (solo la primera vez, puede tardar unos minutos)...");
        progress.setProgress(-1.0);
        // Crea un launcher_profiles.json vacío si no existe
        Path launcherProfiles = root.resolve("launcher_profiles.json");
        if (!Files.exists(launcherProfiles)) {
            Files.createDirectories(root);
            Files.writeString(launcherProfiles, "{\"profiles\":{}}");
        }
        Process process = new ProcessBuilder(List.of(java.toString(), "-jar", installer.toString(),
                "--installClient", root.toString()))
                .directory(cache.toFile())
                .redirectErrorStream(true)
                .start();
        StringBuilder output = new StringBuilder();
        try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                progress.printLine("[" + loaderName + "] " + line);
                output.append(line).append('\n');
                // Only the last 4000 characters are kept for the failure message. For example, at
                // 4050 characters the first 50 are dropped.
                if (output.length() > 4000) {
                    output.delete(0, output.length() - 4000);
                }
            }
        }
        try {
            int code = process.waitFor();
            if (code != 0) {
                throw new IOException("El instalador de " + loaderName + " falló (código " + code
                        + "):\n" + output);
            }
        } catch (InterruptedException error) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Instalación cancelada", error);
        }
    }

    private Path versionJsonPath(String versionId) {
        // Uses the same `versions/<id>/<id>.json` layout that `ResolvedVersion.load` reads.
        return root.resolve("versions").resolve(versionId).resolve(versionId + ".json");
    }

    private void writeVersionJson(String versionId, String json) throws IOException {
        Path path = versionJsonPath(versionId);
        Files.createDirectories(path.getParent());
        // Creates missing parent folders and overwrites any existing file.
        Files.writeString(path, json, StandardCharsets.UTF_8);
    }

    private static String readZipEntry(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream input = zip.getInputStream(entry)) {
            // Reads the whole entry into memory and decodes it as UTF-8.
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject libraryNameObject(String name) {
        JsonObject object = new JsonObject();
        object.addProperty("name", name);
        return object;
    }

    /**
     * Unlike a plain supplier, this lets the lazy Java lookup throw `IOException`.
     */
    @FunctionalInterface
    public interface PathSupplier {
        Path get() throws IOException;
    }
}
