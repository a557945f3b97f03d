/*
 * Finds where the official Minecraft launcher lives and works with it: locating it, editing its
 * profile files, and starting or stopping its process. findInstall works out the work directory
 * (from a system property or the OS default) and finds either an executable from an ordered
 * candidate list or a store-package install. It returns an Install record, which writeProfile,
 * listProfileIds, removeProfile and launch all take. Profiles are edited by reading the launcher's
 * JSON, changing one entry under "profiles" and writing the whole file back. Running launcher
 * processes are found by executable file name and can be stopped gracefully with a forced
 * fallback.
 */
package com.welmetec.launcher.official;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welmetec.launcher.game.Platform;
import com.welmetec.launcher.model.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Integration with the official Minecraft launcher: locate the install, register a profile
 * the official launcher shows, and start it.
 */
public final class OfficialLauncher {

    /**
     * Package family name, used both to detect the store install directory and to build the app id
     * that launch opens.
     */
    private static final String STORE_FAMILY = "Microsoft.4297127D64EC6_8wekyb3d8bbwe";
    private static final String STORE_APP_ID = "shell:AppsFolder\\" + STORE_FAMILY + "!Minecraft";

    /** Where the official launcher is installed or will write its profiles. */
    public record Install(Path exe, boolean store, Path workDir, boolean customWorkDir) {
        /**
         * Prefers the executable path; a store install has no exe, so it is described by a fixed
         * label.
         */
        public String describe() {
            if (exe != null) {
                return exe.toString();
            }
            return store ? "Minecraft Launcher (Microsoft Store / Xbox app)" : "no encontrado";
        }
    }

    private OfficialLauncher() {
    }

    /** The official launcher's default data directory for this OS. */
    public static Path defaultWorkDir() {
        String home = System.getProperty("user.home");
        return switch (Platform.OS) {
            // Without APPDATA, the Windows default falls back to the user's home directory.
            case "windows" -> Path.of(System.getenv("APPDATA") != null ? System.getenv("APPDATA") : home,
                    ".minecraft");
            case "osx" -> Path.of(home, "Library", "Application Support", "minecraft");
            default -> Path.of(home, ".minecraft");
        };
    }

    /**
     * Locates the official launcher, honoring an override path; the work dir can be overridden
     * via {@code -Dofficial.workDir}. Throws if not installed.
     */
    public static Install findInstall(String manualPath) throws IOException {
        // Setting the property also marks the work dir as custom, which later makes launch pass it
        // with --workDir.
        String wd = System.getProperty("official.workDir");
        boolean customWorkDir = wd != null;
        Path workDir = wd != null ? Path.of(wd) : defaultWorkDir();

        // Candidates are checked in insertion order: the official.exe property, then the manual
        // path, then the platform defaults. The first regular file found wins, so the property
        // overrides a manual path.
        List<Path> candidates = new ArrayList<>();
        if (System.getProperty("official.exe") != null) {
            candidates.add(Path.of(System.getProperty("official.exe")));
        }
        if (manualPath != null && !manualPath.isBlank()) {
            candidates.add(Path.of(manualPath));
        }
        if (Platform.isWindows()) {
            String x86 = System.getenv("ProgramFiles(x86)");
            String pf = System.getenv("ProgramFiles");
            String local = System.getenv("LOCALAPPDATA");
            if (x86 != null) candidates.add(Path.of(x86, "Minecraft Launcher", "MinecraftLauncher.exe"));
            if (pf != null) candidates.add(Path.of(pf, "Minecraft Launcher", "MinecraftLauncher.exe"));
            if (local != null) candidates.add(Path.of(local, "Programs", "Minecraft Launcher", "MinecraftLauncher.exe"));
        } else if (Platform.OS.equals("osx")) {
            candidates.add(Path.of("/Applications/Minecraft.app/Contents/MacOS/launcher"));
        } else {
            candidates.add(Path.of("/usr/bin/minecraft-launcher"));
            candidates.add(Path.of("/opt/minecraft-launcher/minecraft-launcher"));
        }
        for (Path c : candidates) {
            if (Files.isRegularFile(c)) {
                return new Install(c, false, workDir, customWorkDir);
            }
        }
        // The store package is checked only when no executable was found, and gives an Install
        // with a null exe and store set to true.
        if (Platform.isWindows()) {
            String local = System.getenv("LOCALAPPDATA");
            if (local != null && Files.isDirectory(Path.of(local, "Packages", STORE_FAMILY))) {
                return new Install(null, true, workDir, customWorkDir);
            }
        }
        throw new IOException("No se encontró el launcher oficial de Minecraft. Instálalo desde "
                + "minecraft.net o elige dónde está en Ajustes → Launcher oficial.");
    }

    /** Whether the official launcher is currently running. */
    public static boolean isRunning() {
        return !findProcesses().isEmpty();
    }

    /** Terminates the official launcher (gracefully, then forcibly) if it is running. */
    public static void stopRunning() {
        // Asks each process to exit, polls every 200 ms for up to 5 seconds, then force-kills any
        // that remain. An interrupt returns early without forcing.
        for (ProcessHandle h : findProcesses()) {
            h.destroy();
        }
        long deadline = System.currentTimeMillis() + 5000;
        while (isRunning() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        for (ProcessHandle h : findProcesses()) {
            h.destroyForcibly();
        }
    }

    private static List<ProcessHandle> findProcesses() {
        List<ProcessHandle> result = new ArrayList<>();
        ProcessHandle.allProcesses().forEach(h -> h.info().command().ifPresent(cmd -> {
            // Matches on the executable's file name, lowercased, plus a path-suffix test for the
            // macOS app bundle, whose binary has a generic name.
            String name = Path.of(cmd).getFileName().toString().toLowerCase(Locale.ROOT);
            if (name.equals("minecraftlauncher.exe") || name.equals("minecraft.exe")
                    || name.equals("minecraft-launcher")
                    || cmd.toLowerCase(Locale.ROOT).endsWith("minecraft.app/contents/macos/launcher")) {
                result.add(h);
            }
        }));
        return result;
    }

    /**
     * Adds/updates a profile in {@code launcher_profiles.json} and, for Store installs or when
     * it exists, in {@code launcher_profiles_microsoft_store.json}.
     */
    public static void writeProfile(Install install, String profileId, String name, String versionId,
                                    Path gameDir, String javaArgs, String icon, int width, int height)
            throws IOException {
        // The work dir is created first because a missing profiles file is written fresh below.
        Files.createDirectories(install.workDir());
        List<Path> files = new ArrayList<>();
        files.add(install.workDir().resolve("launcher_profiles.json"));
        Path storeFile = install.workDir().resolve("launcher_profiles_microsoft_store.json");
        // The store profiles file is updated for store installs, or whenever it already exists, so
        // both copies stay in sync.
        if (install.store() || Files.exists(storeFile)) {
            files.add(storeFile);
        }

        // One timestamp is used for "created" and "lastUsed" in every file written in this call.
        String created = Instant.now().toString();
        for (Path file : files) {
            JsonObject root = Files.isRegularFile(file)
                    ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            if (!root.has("profiles")) root.add("profiles", new JsonObject());
            // "profiles" and "version" are added only when missing, so any other keys already in
            // the file are kept.
            if (!root.has("version")) root.addProperty("version", 3);

            JsonObject profiles = root.getAsJsonObject("profiles");
            // An existing profile object is updated in place, so keys not set here survive and its
            // original "created" value is kept.
            JsonObject p = profiles.has(profileId) ? profiles.getAsJsonObject(profileId) : new JsonObject();
            if (!p.has("created")) p.addProperty("created", created);
            p.addProperty("name", name);
            p.addProperty("type", "custom");
            p.addProperty("lastUsed", created);
            p.addProperty("lastVersionId", versionId);
            p.addProperty("gameDir", gameDir.toAbsolutePath().toString());
            p.addProperty("javaArgs", javaArgs);
            // Per-profile icon for the official launcher's profile list.
            if (icon != null) p.addProperty("icon", icon);
            // Initial window size.
            if (width > 0 && height > 0) {
                JsonObject res = new JsonObject();
                res.addProperty("width", width);
                res.addProperty("height", height);
                p.add("resolution", res);
            }
            profiles.add(profileId, p);

            Files.writeString(file, Json.GSON.toJson(root), StandardCharsets.UTF_8);
        }
    }

    /** All profile ids in the official launcher's {@code launcher_profiles.json}. */
    public static Set<String> listProfileIds(Install install) throws IOException {
        Path file = install.workDir().resolve("launcher_profiles.json");
        Set<String> ids = new HashSet<>();
        // A missing file gives an empty set rather than an error.
        if (!Files.isRegularFile(file)) return ids;
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        if (root.has("profiles")) ids.addAll(root.getAsJsonObject("profiles").keySet());
        return ids;
    }

    /**
     * Removes one profile from the official launcher's {@code launcher_profiles.json} and, when it
     * exists, {@code launcher_profiles_microsoft_store.json}.
     */
    public static void removeProfile(Install install, String profileId) throws IOException {
        for (String name : List.of("launcher_profiles.json", "launcher_profiles_microsoft_store.json")) {
            Path file = install.workDir().resolve(name);
            if (!Files.isRegularFile(file)) continue;
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A file is rewritten only when it actually held the profile; an absent file or an
            // unknown id leaves it untouched.
            if (root.has("profiles") && root.getAsJsonObject("profiles").remove(profileId) != null) {
                Files.writeString(file, Json.GSON.toJson(root), StandardCharsets.UTF_8);
            }
        }
    }

    /** Starts the official launcher detached. */
    public static void launch(Install install) throws IOException {
        List<String> command = new ArrayList<>();
        if (install.exe() != null) {
            // An executable inside a macOS .app bundle is started through "open -a Minecraft", so
            // --workDir is not passed in that case.
            if (Platform.OS.equals("osx") && install.exe().toString().contains(".app/")) {
                command.addAll(List.of("open", "-a", "Minecraft"));
            } else {
                command.add(install.exe().toString());
                // A custom work dir is passed to the launcher explicitly.
                if (install.customWorkDir()) {
                    command.addAll(List.of("--workDir", install.workDir().toString()));
                }
            }
        } else if (install.store()) {
            // Store installs have no executable, so the app is opened through explorer.exe with
            // its shell app id.
            command.addAll(List.of("explorer.exe", STORE_APP_ID));
        } else {
            throw new IOException("No se encontró el launcher oficial de Minecraft.");
        }
        // The process is started and not waited on. ProcessBuilder.start throws an IOException if
        // the work dir does not exist; writeProfile is what creates it.
        new ProcessBuilder(command).directory(install.workDir().toFile()).start();
    }
}
