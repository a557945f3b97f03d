/*
 * Fetches a signed modpack manifest from a loopback host with PackSync and syncs it into an
 * instance folder, with a download cache beside it. The publish helper signs each manifest on the
 * host, and a higher buildTime marks a newer build. fetchAndSync always runs fetch first and then
 * hands its manifest and offline flag to sync, as the launcher does. The tests cover file
 * policies, removal of stray and dropped files, rejection of unsafe paths and bad checksums, and
 * running offline from files already on disk.
 */
package com.welmetec.launcher.pack;

import com.welmetec.launcher.launch.ProgressSink;
import com.welmetec.launcher.model.ModpackManifest;
import com.welmetec.launcher.model.ModpackManifest.FilePolicy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.EventHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackSyncTest {
    @TempDir
    Path dir;
    private EventHost host;
    private PackSync sync;
    private Path instance;

    @BeforeEach
    void serve() throws Exception {
        host = new EventHost(0);
        instance = dir.resolve("instance");
        // The sync is bound to one manifest URL, its public key, the instance folder and the cache
        // folder for the whole test.
        sync = new PackSync(host.url("manifest.json"), host.publicKey(), instance, dir.resolve("cache"));
    }

    @AfterEach
    void stop() {
        host.close();
    }

    private ModpackManifest publish(long buildTime, ModpackManifest.ModpackFile... files) throws Exception {
        ModpackManifest manifest = new ModpackManifest();
        manifest.buildTime = buildTime;
        // Files are added as given; packFile has already put their content on the host under the
        // "e" prefix.
        manifest.files.addAll(java.util.List.of(files));
        host.putSigned("manifest.json", manifest);
        return manifest;
    }

    private void fetchAndSync() throws IOException {
        PackSync.Fetched fetched = sync.fetch(ProgressSink.NONE);
        // sync needs the offline flag from fetch, which the last test uses after the host has been
        // closed.
        sync.sync(fetched.manifest(), fetched.offline(), ProgressSink.NONE);
    }

    @Test
    void keepsOnceFilesAndRestoresEnforcedOnes() throws Exception {
        // ENFORCE files are rewritten with the published content on every sync, and ONCE files are
        // written only when missing.
        publish(1, host.packFile("e", "mods/core.jar", "núcleo", FilePolicy.ENFORCE),
                host.packFile("e", "mods/opciones.jar", "por defecto", FilePolicy.ONCE));
        fetchAndSync();
        Files.writeString(instance.resolve("mods/core.jar"), "tocado");
        Files.writeString(instance.resolve("mods/opciones.jar"), "a mi gusto");

        // After local edits to both files, only the ENFORCE file goes back to "núcleo"; the ONCE
        // file keeps the player's content.
        fetchAndSync();
        assertEquals("núcleo", Files.readString(instance.resolve("mods/core.jar")));
        assertEquals("a mi gusto", Files.readString(instance.resolve("mods/opciones.jar")));
    }

    @Test
    void deletesStrayFilesAndWhatThePreviousVersionManaged() throws Exception {
        publish(1, host.packFile("e", "mods/core.jar", "núcleo", FilePolicy.ENFORCE),
                host.packFile("e", "config/viejo.toml", "v1", FilePolicy.ENFORCE));
        fetchAndSync();
        Files.createDirectories(instance.resolve("mods/extra"));
        Files.writeString(instance.resolve("mods/extra/trampa.jar"), "x");
        Files.writeString(instance.resolve("config/mio.toml"), "del jugador");

        // Build 2 drops config/viejo.toml, which build 1 managed, so it has to be deleted, while
        // config/mio.toml, never managed, survives.
        publish(2, host.packFile("e", "mods/core.jar", "núcleo", FilePolicy.ENFORCE));
        fetchAndSync();
        // The unlisted mods/extra folder with its jar is removed as a whole, unlike the player's
        // file in config.
        assertFalse(Files.exists(instance.resolve("mods/extra")));
        assertFalse(Files.exists(instance.resolve("config/viejo.toml")));
        assertTrue(Files.exists(instance.resolve("config/mio.toml")));
        assertTrue(Files.exists(instance.resolve("mods/core.jar")));
    }

    @Test
    void refusesUnsafePathsInTheManifest() throws Exception {
        ModpackManifest.ModpackFile escape = host.packFile("e", "mods/a.jar", "a", FilePolicy.ENFORCE);
        // The path is changed after packFile has served the content, so the manifest entry points
        // outside the instance and fetch refuses it with "Unsafe path".
        escape.path = "../fuera.jar";
        publish(1, escape);

        IOException error = assertThrows(IOException.class, () -> sync.fetch(ProgressSink.NONE));
        assertTrue(error.getMessage().contains("Unsafe path"), error.getMessage());
    }

    @Test
    void refusesAFileWhoseSha1DoesNotMatch() throws Exception {
        publish(1, host.packFile("e", "mods/core.jar", "núcleo", FilePolicy.ENFORCE));
        // The served bytes no longer match the checksum in the manifest, so sync must fail and
        // leave no file at the target.
        host.put("files/e/mods/core.jar", "otra cosa".getBytes());

        IOException error = assertThrows(IOException.class, this::fetchAndSync);
        assertTrue(error.getMessage().contains("Checksum mismatch"), error.getMessage());
        assertFalse(Files.exists(instance.resolve("mods/core.jar")));
    }

    @Test
    void offlineGoesOnOnlyWhenEveryFileIsOnDisk() throws Exception {
        publish(1, host.packFile("e", "mods/core.jar", "núcleo", FilePolicy.ENFORCE));
        fetchAndSync();
        // With the host closed, fetch falls back to offline, and sync still succeeds while every
        // file is on disk.
        host.close();

        fetchAndSync();
        Files.delete(instance.resolve("mods/core.jar"));
        // Once a managed file is missing offline there is nothing to download it from, so the run
        // fails with "faltan archivos".
        IOException error = assertThrows(IOException.class, this::fetchAndSync);
        assertTrue(error.getMessage().contains("faltan archivos"), error.getMessage());
    }
}
