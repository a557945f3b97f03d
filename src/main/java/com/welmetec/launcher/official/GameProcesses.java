package com.welmetec.launcher.official;

import com.welmetec.launcher.game.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Finds running Minecraft game processes of a given instance.
 *
 * <p>Matches by command line (a {@code --gameDir} argument and the instance's game directory)
 * rather than by image name.
 */
public final class GameProcesses {

    private GameProcesses() {
    }

    /** Running processes whose command line has {@code --gameDir} and contains {@code gameDir} as a whole path. */
    public static List<ProcessHandle> findGameProcesses(Path gameDir) {
        // Both sides get the same normalization. Lowercasing makes the match case-insensitive on
        // every OS.
        String normalized = normalizePath(gameDir.toAbsolutePath().normalize().toString());
        List<ProcessHandle> found = new ArrayList<>();
        if (Platform.isWindows()) {
            // On Windows, java/javaw command lines are read via PowerShell's CIM query.
            for (long pid : queryJavaProcessIds(normalized)) {
                ProcessHandle.of(pid).ifPresent(found::add);
            }
            // Excludes this launcher's own process when it is itself a Java process.
            found.removeIf(h -> h.pid() == ProcessHandle.current().pid());
        } else {
            // Processes whose command line the OS doesn't expose are skipped.
            ProcessHandle.allProcesses().forEach(handle ->
                    handle.info().commandLine().ifPresent(cmd -> {
                        if (isGameDirCommand(normalizePath(cmd), normalized) && handle.pid() != ProcessHandle.current().pid()) {
                            found.add(handle);
                        }
                    }));
        }
        return found;
    }

    // Unifies path separators and case so paths compare regardless of how they were written.
    private static String normalizePath(String path) {
        return path.replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    private static boolean isGameDirCommand(String normalizedCmd, String normalizedGameDir) {
        // The path must end there (space, quote or end of line): "/x/evento" is not "/x/evento2".
        return normalizedCmd.contains("--gamedir")
                && Pattern.compile(Pattern.quote(normalizedGameDir) + "(?=[\\s\"]|$)").matcher(normalizedCmd).find();
    }

    /** Whether at least one game process is already running for this instance. */
    public static boolean isGameRunning(Path gameDir) {
        return !findGameProcesses(gameDir).isEmpty();
    }

    /** Force-terminates any running game processes of this instance. */
    public static void killGameProcesses(Path gameDir) {
        for (ProcessHandle handle : findGameProcesses(gameDir)) {
            // Forced termination, with no grace period for the game to save.
            handle.destroyForcibly();
        }
    }

    private static List<Long> queryJavaProcessIds(String normalizedGameDir) {
        List<Long> pids = new ArrayList<>();
        // One tab-separated "pid<TAB>command line" row per java/javaw process, written as UTF-8.
        String script = "[Console]::OutputEncoding = New-Object Text.UTF8Encoding $false;"
                + " Get-CimInstance Win32_Process -Filter \"Name='javaw.exe' OR Name='java.exe'\""
                + " | ForEach-Object { \"$($_.ProcessId)`t$($_.CommandLine)\" }";
        try {
            // -EncodedCommand takes Base64 of UTF-16LE text, which avoids quoting the embedded
            // double quotes on the command line.
            String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
            Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                    "-EncodedCommand", encoded).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    // Skips rows without a tab or with an empty pid field, such as blank or error
                    // lines merged in from stderr.
                    if (tab <= 0) continue;
                    if (!isGameDirCommand(normalizePath(line.substring(tab + 1)), normalizedGameDir)) continue;
                    try {
                        pids.add(Long.parseLong(line.substring(0, tab).trim()));
                    } catch (NumberFormatException ignored) {
                        // Ignore malformed process rows.
                    }
                }
            }
            // Waits only after the whole output has been read, so the process is never blocked on
            // a full pipe.
            process.waitFor();
        } catch (IOException e) {
            // PowerShell unavailable: return what was found so far.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return pids;
    }
}
