/*
 * Turns a resolved version description into a ProcessBuilder that starts the game. createProcess
 * derives feature flags from the Options, wipes and refills the per-version natives directory,
 * builds the classpath and a map of ${name} substitutions, and may copy assets into a resources or
 * virtual tree. It then emits, in order: the java executable, heap sizes, the caller's JVM
 * arguments, the version's JVM arguments (or a library path and -cp in the legacy case), an
 * optional logging argument, the main class and the game arguments. The JVM and game argument
 * lists share appendArguments and replacePlaceholders.
 */
package com.welmetec.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welmetec.launcher.auth.Account;
import com.welmetec.launcher.config.LauncherConfig;
import com.welmetec.launcher.config.LauncherPaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Construye el comando java a partir del JSON de la versión, con sustitución de variables y features. */
public final class GameLauncher {

    /**
     * memoryMb sets -Xmx and caps -Xms at 1024. Width or height of 0 or less turns off the
     * custom-resolution feature. A null or blank server turns off quick play.
     */
    public record Options(Path gameDir, Account account, int memoryMb,
                          List<String> extraJvmArgs, String server, int width, int height) {}

    private final LauncherConfig config;
    private final LauncherPaths paths;

    public GameLauncher(LauncherConfig config, LauncherPaths paths) {
        this.config = config;
        this.paths = paths;
    }

    /** Feature flags que decidirán qué argumentos opcionales se incluyen (resolución, quick play). */
    public static Map<String, Boolean> featureFlags(Options o) {
        Map<String, Boolean> f = new HashMap<>();
        // A null Options yields false for both flags. Version rules then drop any argument that
        // needs these features.
        f.put("has_custom_resolution", o != null && o.width() > 0 && o.height() > 0);
        f.put("is_quick_play_multiplayer", o != null && o.server() != null && !o.server().isBlank());
        return f;
    }

    public ProcessBuilder createProcess(ResolvedVersion v, Path java, Options opts) throws IOException {
        Map<String, Boolean> f = featureFlags(opts);
        // Natives are extracted before anything else because their directory feeds both the
        // natives_directory variable and the legacy -Djava.library.path.
        Path natives = paths.natives.resolve(v.id);
        extractNatives(v, f, natives);

        // LinkedHashSet keeps library order and drops duplicate paths. The version jar is added
        // last, so it always ends the classpath.
        Set<String> cp = new LinkedHashSet<>();
        for (Library lib : v.libraries) {
            // Libraries excluded by rules, or natives-only entries without a downloads.artifact,
            // stay off the classpath.
            if (lib.isAllowed(f) && lib.isDownloadable()) {
                cp.add(lib.resolveInstallPath(paths.libraries).toString());
            }
        }
        cp.add(v.jar.toString());

        // Mapa base de sustituciones para los ${...} de los argumentos.
        Account a = opts.account();
        Map<String, String> vars = new HashMap<>();
        vars.put("auth_player_name", a.name);
        vars.put("version_name", v.id);
        vars.put("game_directory", opts.gameDir().toString());
        vars.put("assets_root", paths.assets.toString());
        // resolveAssets may copy asset files to disk as a side effect, before any command is
        // built.
        vars.put("game_assets", resolveAssets(v, opts.gameDir()).toString());
        // "legacy" is the fallback index name when the version has no assetIndex.
        vars.put("assets_index_name", v.assetIndex != null ? v.assetIndex.get("id").getAsString() : "legacy");
        vars.put("auth_uuid", a.uuid);
        vars.put("auth_access_token", a.accessToken);
        vars.put("auth_session", a.accessToken);
        vars.put("clientid", "0");
        vars.put("auth_xuid", a.xuid != null ? a.xuid : "0");
        vars.put("user_type", a.authTypeName());
        vars.put("user_properties", "{}");
        vars.put("version_type", config.name);
        vars.put("natives_directory", natives.toString());
        // Spaces become hyphens, e.g. "My Launcher" becomes "My-Launcher".
        vars.put("launcher_name", config.name.replace(' ', '-'));
        vars.put("launcher_version", config.version);
        vars.put("classpath", String.join(File.pathSeparator, cp));
        vars.put("classpath_separator", File.pathSeparator);
        vars.put("library_directory", paths.libraries.toString());
        vars.put("resolution_width", String.valueOf(opts.width()));
        vars.put("resolution_height", String.valueOf(opts.height()));
        vars.put("quickPlayMultiplayer", opts.server() == null ? "" : opts.server());

        List<String> cmd = new ArrayList<>();
        cmd.add(java.toString());
        cmd.add("-Xmx" + opts.memoryMb() + "M");
        // For example, 4096 MB gives -Xms1024M, while 512 MB gives -Xms512M, so the initial heap
        // never exceeds the maximum.
        cmd.add("-Xms" + Math.min(1024, opts.memoryMb()) + "M");
        // Caller JVM arguments come before the version's own JVM arguments.
        cmd.addAll(opts.extraJvmArgs());

        // An empty JVM argument list marks the legacy format, so the library path and classpath
        // must be added by hand.
        if (v.jvmArguments.isEmpty()) { // formato legacy
            cmd.add("-Djava.library.path=" + natives);
            cmd.add("-cp");
            cmd.add(vars.get("classpath"));
        } else {
            appendArguments(cmd, v.jvmArguments, f, vars);
        }

        if (v.logging != null && v.logging.has("client")) {
            JsonObject client = v.logging.getAsJsonObject("client");
            Path path = paths.assets.resolve("log_configs")
                    .resolve(client.getAsJsonObject("file").get("id").getAsString());
            cmd.add(client.get("argument").getAsString().replace("${path}", path.toString()));
        }
        cmd.add(v.mainClass);

        // The legacy string is split on single spaces and each part is substituted. If both game
        // argument forms are absent, appendArguments gets an empty list and adds nothing.
        if (v.gameArguments.isEmpty() && v.legacyArguments != null) {
            for (String part : v.legacyArguments.split(" ")) {
                cmd.add(replacePlaceholders(part, vars));
            }
        } else {
            appendArguments(cmd, v.gameArguments, f, vars);
        }

        // The game directory must exist before it becomes the working directory.
        // redirectErrorStream merges stderr into stdout for the caller.
        Files.createDirectories(opts.gameDir());
        return new ProcessBuilder(cmd).directory(opts.gameDir().toFile()).redirectErrorStream(true);
    }

    private static void appendArguments(List<String> out, Iterable<JsonElement> args,
                                        Map<String, Boolean> f, Map<String, String> vars) {
        // Plain strings are always added after substitution. Objects are added only when their
        // rules pass, and their value may be a single string or an array of strings.
        for (JsonElement ae : args) {
            if (ae.isJsonPrimitive()) {
                out.add(replacePlaceholders(ae.getAsString(), vars));
            } else {
                JsonObject o = ae.getAsJsonObject();
                if (!RuleEvaluator.isAllowed(o.getAsJsonArray("rules"), f)) continue;
                JsonElement value = o.get("value");
                if (value.isJsonArray()) {
                    for (JsonElement e : value.getAsJsonArray()) {
                        out.add(replacePlaceholders(e.getAsString(), vars));
                    }
                } else {
                    out.add(replacePlaceholders(value.getAsString(), vars));
                }
            }
        }
    }

    /** Sustituye ${var}; las desconocidas se dejan intactas. */
    static String replacePlaceholders(String value, Map<String, String> vars) {
        Matcher m = PLACEHOLDER.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String rep = vars.get(m.group(1));
            // quoteReplacement stops backslashes in Windows paths, or a $ in a value, from being
            // read as group references. Unknown names keep the whole match, so "--width
            // ${resolution_width}" becomes "--width 854" when the width is 854, and "${foo}" stays
            // as is.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep != null ? rep : m.group(0)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Prepara resources/virtual para assets legacy y map_to_resources (objetos por hash). */
    private Path resolveAssets(ResolvedVersion v, Path gameDir) throws IOException {
        // Three cases return the shared assets root unchanged: no assetIndex, no index file on
        // disk, or an index with neither flag set.
        if (v.assetIndex == null) return paths.assets;
        String id = v.assetIndex.get("id").getAsString();
        Path indexFile = paths.assets.resolve("indexes").resolve(id + ".json");
        if (!Files.isRegularFile(indexFile)) return paths.assets;
        JsonObject index = JsonParser.parseString(Files.readString(indexFile)).getAsJsonObject();
        boolean mapToResources = index.has("map_to_resources") && index.get("map_to_resources").getAsBoolean();
        boolean virtual = index.has("virtual") && index.get("virtual").getAsBoolean();
        if (!mapToResources && !virtual) return paths.assets;

        // When both flags are set, map_to_resources wins and the target is gameDir/resources.
        Path target = mapToResources ? gameDir.resolve("resources") : paths.assets.resolve("virtual").resolve(id);
        for (var e : index.getAsJsonObject("objects").entrySet()) {
            String hash = e.getValue().getAsJsonObject().get("hash").getAsString();
            // e.getKey() procede del índice de assets: rechazar rutas que escapen el objetivo.
            Path dst = target.resolve(e.getKey()).normalize();
            if (!dst.startsWith(target)) continue;
            // Existing destinations are skipped, so repeated launches copy only what is missing.
            // Objects not yet downloaded are silently left out.
            if (Files.exists(dst)) continue;
            // Objects are stored as objects/<first two hash chars>/<hash>, e.g. hash "ab12…" lives
            // under objects/ab/.
            Path src = paths.assets.resolve("objects").resolve(hash.substring(0, 2)).resolve(hash);
            if (Files.isRegularFile(src)) {
                Files.createDirectories(dst.getParent());
                Files.copy(src, dst);
            }
        }
        return target;
    }

    private void extractNatives(ResolvedVersion v, Map<String, Boolean> f, Path dir) throws IOException {
        // Deleting in reverse sorted order removes children before their parents. Deletion errors
        // are ignored, so stale files may survive.
        if (Files.isDirectory(dir)) {
            try (var walk = Files.walk(dir)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                    try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                }
            }
        }
        Files.createDirectories(dir);
        for (Library lib : v.libraries) {
            if (!lib.isAllowed(f)) continue;
            JsonObject n = lib.getNativeClassifier();
            if (n == null) continue;
            // A missing or unreadable natives jar makes ZipFile throw, and that aborts
            // createProcess.
            Path jar = paths.libraries.resolve(n.get("path").getAsString());
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    // META-INF entries (manifests, signatures) are not extracted.
                    if (e.isDirectory() || e.getName().startsWith("META-INF")) continue;
                    Path dst = dir.resolve(e.getName()).normalize();
                    // e.getName() viene del zip: rechazar path traversal fuera del dir de natives.
                    if (!dst.startsWith(dir)) continue;
                    Files.createDirectories(dst.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        // REPLACE_EXISTING lets a later jar overwrite a file with the same name
                        // from an earlier one.
                        Files.copy(in, dst, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Group 1 captures the variable name. At least one character is required, so "${}" is never
     * matched.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");
}
