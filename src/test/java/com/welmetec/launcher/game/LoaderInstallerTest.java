/*
 * Installs each mod loader type as a game version in a temporary directory, using local service
 * stubs, and checks the version id returned and the base version it inherits from. Every call
 * builds a new LoaderInstaller over the same directory with a cache subfolder, so installed
 * versions and libraries pile up across the calls in one test. Unknown loader types and versions
 * with no installer must fail with an IOException.
 */
package com.welmetec.launcher.game;

import com.welmetec.launcher.launch.ProgressSink;
import com.welmetec.launcher.model.ModpackManifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.Stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoaderInstallerTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void serve() throws Exception {
        Stubs.services(Path.of("target/stubs"));
    }

    private String install(String type, String version) throws IOException {
        ModpackManifest.ModpackLoader loader = new ModpackManifest.ModpackLoader();
        loader.type = type;
        loader.version = version;
        // The supplier hands the installer the running JVM's java executable, and the game version
        // is always Stubs.MINECRAFT.
        return new LoaderInstaller(dir, dir.resolve("cache")).installLoader(loader, Stubs.MINECRAFT,
                () -> Path.of(System.getProperty("java.home"), "bin", "java"), false, ProgressSink.NONE);
    }

    private String inheritsFrom(String id) throws IOException {
        // baseId is read back from the installed version JSON under versions.
        return ResolvedVersion.load(dir.resolve("versions"), id).baseId;
    }

    @Test
    void installsEachLoaderAsAVersionThatInheritsFromMinecraft() throws Exception {
        // A minimal base version JSON holding only its id is enough for the loader versions to
        // inherit from.
        Files.createDirectories(dir.resolve("cache"));
        Files.createDirectories(dir.resolve("versions/1.20.4"));
        Files.writeString(dir.resolve("versions/1.20.4/1.20.4.json"), "{\"id\": \"1.20.4\"}");

        // The vanilla type with an empty version returns the base id unchanged.
        assertEquals("1.20.4", install("vanilla", ""));
        // Ids take the forms fabric-loader-<loader>-<game>, neoforge-<version> and
        // <game>-forge-<version>.
        assertEquals("fabric-loader-0.16.10-1.20.4", install("fabric", "0.16.10"));
        assertEquals("1.20.4", inheritsFrom("fabric-loader-0.16.10-1.20.4"));

        assertEquals("neoforge-20.4.237", install("neoforge", "20.4.237"));
        assertEquals("1.20.4", inheritsFrom("neoforge-20.4.237"));
        // The neoforge and forge installs also put their client jar in the libraries tree, in the
        // group/artifact/version layout.
        assertTrue(Files.isRegularFile(dir.resolve(
                "libraries/net/neoforged/neoforge/20.4.237/neoforge-20.4.237-client.jar")));

        assertEquals("1.20.4-forge-49.1.0", install("forge", "49.1.0"));
        assertTrue(Files.isRegularFile(dir.resolve(
                "libraries/net/minecraftforge/forge/1.20.4-49.1.0/forge-1.20.4-49.1.0.jar")));
    }

    @Test
    void refusesAnUnknownLoaderOrVersion() {
        IOException unknown = assertThrows(IOException.class, () -> install("liteloader", "1.0"));
        assertTrue(unknown.getMessage().contains("Loader desconocido"), unknown.getMessage());

        // A known type with a version that has no installer gives a different message from an
        // unknown type.
        IOException missing = assertThrows(IOException.class, () -> install("neoforge", "99.1.0"));
        assertTrue(missing.getMessage().contains("no existe el instalador"), missing.getMessage());
    }
}
