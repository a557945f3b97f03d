/*
 * Fakes the Mojang and loader endpoints for one Minecraft version through ServiceHosts. publish
 * builds the version manifest, the version JSON with its library, native, asset, logging and
 * runtime entries, and the Java runtime index in one pass, storing each file under its hash. It
 * also registers handlers that answer Fabric and Quilt profile requests and build NeoForge or
 * Forge installers per request, caching each installer by version and kind.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.welmetec.launcher.game.Platform;
import com.welmetec.launcher.model.Sha1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/**
 * Stand-in de los servidores de Mojang (versiones, librerías, assets, Java) y de los de
 * Fabric, Quilt, NeoForge y Forge, para una sola versión de Minecraft. El cliente que
 * sirve es el juego de prueba {@link Game}; su Java ejecuta el Java de esta máquina.
 */
final class Minecraft {

    private static final String META = "piston-meta.mojang.com";
    private static final String LIBRARIES = "libraries.minecraft.net";
    private static final String JAVA_INDEX =
            "/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";
    private static final Pattern NEOFORGE = Pattern.compile(
            "/releases/net/neoforged/neoforge/((\\d+)\\.(\\d+)\\.[^/]+)/neoforge-\\1-installer\\.jar(\\.sha1)?");
    private static final Pattern FORGE = Pattern.compile(
            "/net/minecraftforge/forge/(([^/-]+)-([^/]+))/forge-\\1-installer\\.jar(\\.sha1)?");
    private static final Pattern PROFILE = Pattern.compile("/v\\d/versions/loader/([^/]+)/([^/]+)/profile/json");

    private final String version;
    private final Map<String, byte[]> installers = new ConcurrentHashMap<>();

    private Minecraft(String version) {
        this.version = version;
    }

    /** Publica la versión {@code version} y las respuestas de los loaders en {@code hosts}. */
    static void publish(ServiceHosts hosts, String version) {
        Minecraft minecraft = new Minecraft(version);
        // Unlike Mojang's version_manifest_v2.json, this one has no "latest" block and lists a
        // single version with no time or releaseTime fields.
        hosts.put(META, "/mc/game/version_manifest_v2.json", minecraft.versionManifest(hosts).getBytes(StandardCharsets.UTF_8));
        hosts.put("launchermeta.mojang.com", JAVA_INDEX, javaIndex(hosts).getBytes(StandardCharsets.UTF_8));
        hosts.handle("meta.fabricmc.net", exchange -> minecraft.profile(exchange, "fabric"));
        hosts.handle("meta.quiltmc.org", exchange -> minecraft.profile(exchange, "quilt"));
        hosts.handle("maven.neoforged.net", exchange -> minecraft.installer(exchange, NEOFORGE, true));
        hosts.handle("maven.minecraftforge.net", exchange -> minecraft.installer(exchange, FORGE, false));
    }

    private String versionManifest(ServiceHosts hosts) {
        JsonObject json = new JsonObject();
        json.addProperty("id", version);
        json.addProperty("type", "release");
        json.addProperty("mainClass", Game.class.getName());
        json.addProperty("assets", "stub");

        byte[] client = jar(Map.of(classEntry(Game.class), classBytes(Game.class)), null);
        JsonObject downloads = new JsonObject();
        downloads.add("client", download(hosts.putHashed(META, "/v1/objects/", "client.jar", client), client));
        json.add("downloads", downloads);

        JsonArray libraries = new JsonArray();
        byte[] text = jar(Map.of("stub-library.txt", "librería de prueba cargada".getBytes(StandardCharsets.UTF_8)), null);
        JsonObject textDownloads = new JsonObject();
        textDownloads.add("artifact", libraryDownload(hosts, "com/welmetec/stub/texto/1.0/texto-1.0.jar", text));
        JsonObject textLibrary = new JsonObject();
        textLibrary.addProperty("name", "com.welmetec.stub:texto:1.0");
        textLibrary.add("downloads", textDownloads);
        libraries.add(textLibrary);

        byte[] natives = jar(Map.of("libstub.so", "nativa de prueba".getBytes(StandardCharsets.UTF_8)), null);
        JsonObject classifiers = new JsonObject();
        classifiers.add("natives-linux", libraryDownload(hosts,
                "com/welmetec/stub/platform/1.0/platform-1.0-natives-linux.jar", natives));
        JsonObject nativesDownloads = new JsonObject();
        nativesDownloads.add("classifiers", classifiers);
        JsonObject os = new JsonObject();
        // Only a Linux natives classifier is published, whereas Mojang's older version files also
        // carry Windows and macOS classifiers.
        os.addProperty("linux", "natives-linux");
        JsonObject nativesLibrary = new JsonObject();
        nativesLibrary.addProperty("name", "com.welmetec.stub:platform:1.0");
        nativesLibrary.add("natives", os);
        nativesLibrary.add("downloads", nativesDownloads);
        libraries.add(nativesLibrary);
        json.add("libraries", libraries);

        JsonObject objects = new JsonObject();
        byte[] lang = "{\"menu.play\": \"Jugar\"}".getBytes(StandardCharsets.UTF_8);
        String hash = Sha1.bytesSha1(lang);
        hosts.put("resources.download.minecraft.net", "/" + hash.substring(0, 2) + "/" + hash, lang);
        JsonObject object = new JsonObject();
        object.addProperty("hash", hash);
        object.addProperty("size", lang.length);
        objects.add("minecraft/lang/es_es.json", object);
        JsonObject index = new JsonObject();
        index.add("objects", objects);
        byte[] indexBytes = index.toString().getBytes(StandardCharsets.UTF_8);
        JsonObject assetIndex = download(hosts.putHashed(META, "/v1/packages/", "stub.json", indexBytes), indexBytes);
        assetIndex.addProperty("id", "stub");
        json.add("assetIndex", assetIndex);

        byte[] logConfig = "<Configuration status=\"WARN\"/>".getBytes(StandardCharsets.UTF_8);
        JsonObject file = download(hosts.putHashed(META, "/v1/objects/", "client-1.12.xml", logConfig), logConfig);
        file.addProperty("id", "client-1.12.xml");
        JsonObject clientLog = new JsonObject();
        clientLog.addProperty("argument", "-Dlog4j.configurationFile=${path}");
        clientLog.add("file", file);
        clientLog.addProperty("type", "log4j2-xml");
        JsonObject logging = new JsonObject();
        logging.add("client", clientLog);
        json.add("logging", logging);

        JsonObject java = new JsonObject();
        java.addProperty("component", "java-runtime-gamma");
        java.addProperty("majorVersion", 17);
        json.add("javaVersion", java);
        json.add("arguments", JsonParser.parseString("""
                {"jvm": ["-Djava.library.path=${natives_directory}", "-cp", "${classpath}"],
                 "game": ["--username", "${auth_player_name}", "--version", "${version_name}",
                          "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}",
                          "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                          "--accessToken", "${auth_access_token}", "--userType", "${user_type}",
                          {"rules": [{"action": "allow", "features": {"has_custom_resolution": true}}],
                           "value": ["--width", "${resolution_width}", "--height", "${resolution_height}"]},
                          {"rules": [{"action": "allow", "features": {"is_quick_play_multiplayer": true}}],
                           "value": ["--quickPlayMultiplayer", "${quickPlayMultiplayer}"]}]}
                """));

        byte[] versionJson = json.toString().getBytes(StandardCharsets.UTF_8);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", version);
        entry.addProperty("type", "release");
        entry.addProperty("url", hosts.putHashed(META, "/v1/packages/", version + ".json", versionJson));
        entry.addProperty("sha1", Sha1.bytesSha1(versionJson));
        JsonArray versions = new JsonArray();
        versions.add(entry);
        JsonObject manifest = new JsonObject();
        manifest.add("versions", versions);
        return manifest.toString();
    }

    /** Índice de runtimes de Java: para la plataforma de esta máquina, un {@code bin/java} que usa su Java. */
    private static String javaIndex(ServiceHosts hosts) {
        byte[] launcher = ("#!/bin/sh\n# Stand-in del Java de Mojang: el Java de esta máquina.\nexec '"
                + System.getProperty("java.home") + "/bin/java' \"$@\"\n").getBytes(StandardCharsets.UTF_8);
        JsonObject raw = download(hosts.putHashed("launchermeta.mojang.com", "/v1/objects/", "java", launcher), launcher);
        JsonObject rawDownloads = new JsonObject();
        rawDownloads.add("raw", raw);
        JsonObject java = new JsonObject();
        java.addProperty("type", "file");
        java.addProperty("executable", true);
        java.add("downloads", rawDownloads);
        JsonObject files = new JsonObject();
        files.add("bin", JsonParser.parseString("{\"type\": \"directory\"}"));
        files.add("bin/java", java);
        files.add("java", JsonParser.parseString("{\"type\": \"link\", \"target\": \"bin/java\"}"));
        JsonObject manifest = new JsonObject();
        manifest.add("files", files);
        byte[] manifestBytes = manifest.toString().getBytes(StandardCharsets.UTF_8);

        JsonObject variant = new JsonObject();
        variant.add("manifest", download(hosts.putHashed("launchermeta.mojang.com", "/v1/packages/", "manifest.json",
                manifestBytes), manifestBytes));
        JsonArray variants = new JsonArray();
        variants.add(variant);
        JsonObject platform = new JsonObject();
        platform.add("java-runtime-gamma", variants);
        JsonObject index = new JsonObject();
        index.add(Platform.platformKey(), platform);
        return index.toString();
    }

    /** Fabric y Quilt: el perfil de la versión del loader pedida, si la versión de Minecraft existe. */
    private void profile(HttpExchange exchange, String loader) throws IOException {
        Matcher path = PROFILE.matcher(exchange.getRequestURI().getPath());
        if (!path.matches() || !path.group(1).equals(version)) {
            ServiceHosts.replyJson(exchange, 400, "{\"error\": \"versión no encontrada\"}");
            return;
        }
        ServiceHosts.replyJson(exchange, 200, loaderVersion(
                loader + "-loader-" + path.group(2) + "-" + version, loader + "-" + path.group(2)));
    }

    /** NeoForge (instalador que se ejecuta) y Forge antiguo (instalador que se desempaqueta), y su .sha1. */
    private void installer(HttpExchange exchange, Pattern pattern, boolean neoForge) throws IOException {
        Matcher path = pattern.matcher(exchange.getRequestURI().getPath());
        String minecraft = !path.matches() ? "" : neoForge
                ? "1." + path.group(2) + ("0".equals(path.group(3)) ? "" : "." + path.group(3))
                : path.group(2);
        if (!minecraft.equals(version)) {
            ServiceHosts.reply(exchange, 404, "text/plain", null);
            return;
        }
        String loaderVersion = neoForge ? path.group(1) : path.group(3);
        byte[] jar = installers.computeIfAbsent(path.group(1) + neoForge, key -> neoForge
                ? neoForgeInstaller(loaderVersion) : forgeInstaller(path.group(1), loaderVersion));
        ServiceHosts.reply(exchange, 200, "application/octet-stream", path.group(4) == null
                ? jar : Sha1.bytesSha1(jar).getBytes(StandardCharsets.UTF_8));
    }

    private byte[] neoForgeInstaller(String loaderVersion) {
        String library = "net/neoforged/neoforge/" + loaderVersion + "/neoforge-" + loaderVersion + "-client.jar";
        JsonObject json = loaderVersion("neoforge-" + loaderVersion, "neoforge-" + loaderVersion);
        JsonObject artifact = new JsonObject();
        artifact.addProperty("path", library);
        artifact.addProperty("url", "");
        JsonObject downloads = new JsonObject();
        downloads.add("artifact", artifact);
        JsonObject generated = new JsonObject();
        generated.addProperty("name", "net.neoforged:neoforge:" + loaderVersion + ":client");
        generated.add("downloads", downloads);
        json.getAsJsonArray("libraries").add(generated);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("version.json", json.toString().getBytes(StandardCharsets.UTF_8));
        entries.put("maven/" + library, jar(Map.of("neoforge.txt", loaderVersion.getBytes(StandardCharsets.UTF_8)), null));
        entries.put(classEntry(NeoForgeInstaller.class), classBytes(NeoForgeInstaller.class));
        return jar(entries, NeoForgeInstaller.class.getName());
    }

    private byte[] forgeInstaller(String full, String loaderVersion) {
        JsonObject versionInfo = loaderVersion(version + "-forge-" + loaderVersion, "forge-" + loaderVersion);
        JsonObject library = new JsonObject();
        library.addProperty("name", "net.minecraftforge:forge:" + full);
        library.addProperty("url", "https://maven.minecraftforge.net/");
        versionInfo.getAsJsonArray("libraries").add(library);
        JsonObject install = new JsonObject();
        install.addProperty("path", "net.minecraftforge:forge:" + full);
        install.addProperty("filePath", "forge-" + full + "-universal.jar");
        install.addProperty("minecraft", version);
        JsonObject profile = new JsonObject();
        profile.add("install", install);
        profile.add("versionInfo", versionInfo);
        return jar(Map.of("install_profile.json", profile.toString().getBytes(StandardCharsets.UTF_8),
                "forge-" + full + "-universal.jar", jar(Map.of("forge.txt", full.getBytes(StandardCharsets.UTF_8)), null)),
                null);
    }

    /** Versión de un loader: hereda de la de Minecraft y se anuncia al juego de prueba. */
    private JsonObject loaderVersion(String id, String label) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("inheritsFrom", version);
        json.addProperty("type", "release");
        json.addProperty("mainClass", Game.class.getName());
        json.add("arguments", JsonParser.parseString("{\"jvm\": [\"-Dstub.loader=" + label + "\"], \"game\": []}"));
        json.add("libraries", new JsonArray());
        return json;
    }

    /** Publica una librería en libraries.minecraft.net y devuelve su descarga, con la ruta. */
    private static JsonObject libraryDownload(ServiceHosts hosts, String path, byte[] jar) {
        JsonObject download = download(hosts.put(LIBRARIES, "/" + path, jar), jar);
        download.addProperty("path", path);
        return download;
    }

    private static JsonObject download(String url, byte[] data) {
        JsonObject json = new JsonObject();
        json.addProperty("sha1", Sha1.bytesSha1(data));
        json.addProperty("size", data.length);
        json.addProperty("url", url);
        return json;
    }

    private static String classEntry(Class<?> type) {
        return type.getName().replace('.', '/') + ".class";
    }

    private static byte[] classBytes(Class<?> type) {
        try (InputStream in = type.getResourceAsStream("/" + classEntry(type))) {
            return in.readAllBytes();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Un JAR con {@code entries}, ejecutable con {@code java -jar} si trae {@code mainClass}. */
    static byte[] jar(Map<String, byte[]> entries, String mainClass) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (mainClass != null) {
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return bytes.toByteArray();
    }
}
