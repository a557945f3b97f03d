/*
 * Checks that Updater.install stages a new app version next to the running one. The
 * jpackage.app-path property places the app under Launcher/app. The entry for same.jar points to a
 * URL the host does not serve, yet it ends up staged with its old contents, while changed.jar is
 * downloaded. Both land in updates/9.0.0/app, and a cmd script that copies them over the app is
 * written before the final start of cmd.exe fails.
 */
package com.welmetec.launcher.update;

import com.welmetec.launcher.Fixtures;
import com.welmetec.launcher.config.LauncherConfig;
import com.welmetec.launcher.config.LauncherPaths;
import com.welmetec.launcher.launch.ProgressSink;
import com.welmetec.launcher.model.FileIndex;
import com.welmetec.launcher.model.Sha1;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.EventHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdaterTest {
    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        // Cleared so later tests do not see this fake app location.
        System.clearProperty("jpackage.app-path");
    }

    /**
     * The sha1 and size are computed from data, so an entry matches a local file exactly when the
     * file holds the same bytes.
     */
    private static FileIndex.IndexEntry entry(String path, byte[] data, String url) {
        FileIndex.IndexEntry entry = new FileIndex.IndexEntry();
        entry.path = path;
        entry.sha1 = Sha1.bytesSha1(data);
        entry.size = data.length;
        entry.url = url;
        return entry;
    }

    @Test
    void stagesTheNewAppFilesAndWritesTheSwapScript() throws Exception {
        Path app = dir.resolve("Launcher/app");
        Files.createDirectories(app);
        byte[] same = "igual".getBytes(StandardCharsets.UTF_8);
        byte[] changed = "versión 2".getBytes(StandardCharsets.UTF_8);
        Files.write(app.resolve("same.jar"), same);
        Files.writeString(app.resolve("changed.jar"), "versión 1");
        // With Launcher/Launcher.exe as the app path, the installed files are expected in its
        // sibling folder Launcher/app.
        System.setProperty("jpackage.app-path", dir.resolve("Launcher/Launcher.exe").toString());

        try (EventHost host = new EventHost(0)) {
            host.put("launcher/files/changed.jar", changed);
            LauncherConfig config = Fixtures.config(dir, "catalogUrl=" + host.url("events.json"));
            LauncherPaths paths = new LauncherPaths(config);
            FileIndex info = new FileIndex();
            info.version = "9.0.0";
            info.files.add(entry("app/same.jar", same, "files/missing.jar"));
            info.files.add(entry("app/changed.jar", changed, "files/changed.jar"));

            // Fuera de Windows falla solo el arranque final de cmd.exe.
            IOException error = assertThrows(IOException.class,
                    () -> new Updater(config, paths).install(info, ProgressSink.NONE));
            assertTrue(error.getMessage().contains("cmd.exe"), error.getMessage());

            Path staged = paths.root.resolve("updates/9.0.0/app");
            assertEquals("igual", Files.readString(staged.resolve("same.jar")));
            assertEquals("versión 2", Files.readString(staged.resolve("changed.jar")));
            String script = Files.readString(paths.root.resolve("updates/aplicar-9.0.0.cmd"));
            // The script must copy from the staged folder to Launcher\app, with the backslash that
            // Windows uses.
            assertTrue(script.contains("robocopy.exe\" \"" + staged + "\" \"" + app.getParent() + "\\app\""), script);
            // The new version number 9.0.0 must also appear in the script.
            assertTrue(script.contains("echo 9.0.0"), script);
        }
    }
}
