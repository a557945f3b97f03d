/*
 * Plays event games and prepares official-launcher profiles end to end against local service stubs
 * and a loopback event host that serves the sample catalog. The config enables Microsoft auth and
 * also allows offline accounts. Each test builds a fresh LaunchService over an accounts.json in
 * the launcher root and passes it a Recorder, which keeps printed lines and guard violations and
 * opens a latch when the game starts. The tests cover a full offline launch and a profile written
 * and locked for the official launcher. They also cover refusals for closed or invitation-only
 * events, and the folder guard reacting to tampering while the game runs.
 */
package com.welmetec.launcher.launch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welmetec.launcher.Fixtures;
import com.welmetec.launcher.auth.Account;
import com.welmetec.launcher.auth.AccountStore;
import com.welmetec.launcher.config.LauncherConfig;
import com.welmetec.launcher.config.LauncherPaths;
import com.welmetec.launcher.config.Settings;
import com.welmetec.launcher.events.EventService;
import com.welmetec.launcher.model.Catalog;
import com.welmetec.launcher.pack.FolderGuard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.EventHost;
import stubs.Stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jugar y preparar el launcher oficial, como los unen Main y LauncherApp, contra los stand-ins. */
class LaunchServiceTest {
    @TempDir
    Path dir;
    private Stubs stubs;
    private EventHost host;
    private LauncherConfig config;
    private LauncherPaths paths;
    private Catalog catalog;

    /** Lo que el lanzamiento cuenta a la ventana o a la consola. */
    static final class Recorder implements LaunchService.LaunchListener {
        /**
         * Lines and violations are written from launch callbacks and read by the test thread, so
         * adding and reading both go through the Recorder's lock.
         */
        final List<String> lines = new ArrayList<>();
        final List<FolderGuard.Violation> violations = new ArrayList<>();
        /**
         * Opened once, by onGameStarted, so another thread can wait until the game is really
         * running.
         */
        final CountDownLatch started = new CountDownLatch(1);

        @Override public void setStatus(String status) {}
        @Override public void setProgress(double progress) {}
        @Override public synchronized void printLine(String line) { lines.add(line); }
        @Override public void onGameStarted() { started.countDown(); }
        @Override public synchronized void onViolation(FolderGuard.Violation violation) { violations.add(violation); }

        synchronized String output() { return String.join("\n", lines); }
    }

    @BeforeEach
    void serve() throws Exception {
        stubs = Stubs.services(Path.of("target/stubs"));
        host = new EventHost(0);
        // The catalog's game version and listed players come from the stubs, so the events match
        // the services they run against.
        host.publishSample(Stubs.MINECRAFT, Stubs.listedPlayers());
        config = Fixtures.config(dir, "catalogUrl=" + host.url("events.json"), "publicKey=" + host.publicKey(),
                "allowOfflineAccounts=true", "authMode=microsoft");
        paths = new LauncherPaths(config);
        catalog = new EventService(config, paths).loadCatalog().catalog();
    }

    @AfterEach
    void stop() {
        host.close();
        // System properties are JVM-wide; clearing them keeps the official launcher settings from
        // one test out of the rest.
        System.clearProperty("official.exe");
        System.clearProperty("official.workDir");
    }

    private LaunchService service() {
        // Each call makes a new service, but all share the same account store file.
        return new LaunchService(config, paths, new AccountStore(paths.rootPath("accounts.json")));
    }

    @Test
    void playsAnEventWithAnOfflineAccount() throws Exception {
        Recorder recorder = new Recorder();
        Catalog.CatalogEvent event = EventService.findEvent(catalog, "primavera");

        // launchGame blocks until the game exits and returns its exit code.
        int code = service().launchGame(catalog, event, Account.createOffline("Alba"), new Settings(), recorder);

        assertEquals(0, code, recorder.output());
        String output = recorder.output();
        // The game must receive the player name, the version and the event's instance folder as
        // its game directory.
        assertTrue(output.contains("--username Alba --version 1.20.4 --gameDir " + paths.instancePath("primavera")), output);
        // Default settings must give a 1280x720 window and quick play straight into the event's
        // server.
        assertTrue(output.contains("--width 1280 --height 720 --quickPlayMultiplayer primavera.welmetec.test"), output);
        assertTrue(output.contains("librería de prueba cargada"), output);
        assertTrue(Files.isRegularFile(paths.instancePath("primavera").resolve("mods/primavera-core.jar")));
        // The Java runtime is installed under runtimes/java-runtime-gamma and is not taken from
        // the host JVM.
        assertTrue(Files.isRegularFile(paths.runtimes.resolve("java-runtime-gamma/bin/java")));

        // The profile folder from GameDirectories collects the launcher output log and the game's
        // own latest.log, and screenshots go to a separate folder.
        Path profile = GameDirectories.profileDir(config, event);
        assertTrue(Files.readString(profile.resolve("launcher-output.log")).contains("[Juego de prueba] fin"));
        assertTrue(Files.readString(profile.resolve("logs/latest.log")).contains("--username Alba"));
        try (Stream<Path> shots = Files.list(GameDirectories.screenshotDir(config, event))) {
            assertTrue(shots.anyMatch(shot -> shot.getFileName().toString().startsWith("captura-")));
        }
    }

    @Test
    void preparesTheEventProfileInTheOfficialLauncher() throws Exception {
        Path workDir = dir.resolve("minecraft");
        // These properties point the service at the official launcher executable and its work
        // folder; stop clears them.
        System.setProperty("official.exe", stubs.officialExe.toString());
        System.setProperty("official.workDir", workDir.toString());
        Recorder recorder = new Recorder();

        try (LaunchService.LaunchSession session = service().openProfile(catalog,
                EventService.findEvent(catalog, "primavera"), new Settings(), recorder)) {
            // The profile is stored under the key eclipse-primavera, with the displayed name, the
            // event's game version and the session's instance folder.
            assertEquals("Eclipse · Torneo de primavera", session.profileName);
            JsonObject profile = JsonParser.parseString(Files.readString(workDir.resolve("launcher_profiles.json")))
                    .getAsJsonObject().getAsJsonObject("profiles").getAsJsonObject("eclipse-primavera");
            assertEquals("Eclipse · Torneo de primavera", profile.get("name").getAsString());
            assertEquals("1.20.4", profile.get("lastVersionId").getAsString());
            assertEquals(session.instance.toString(), profile.get("gameDir").getAsString());
            // The instance is ready before the official launcher starts: a non-empty server list,
            // screenshots as a symbolic link and the modpack synced.
            assertTrue(Files.size(session.instance.resolve("servers.dat")) > 0);
            assertTrue(Files.isSymbolicLink(session.instance.resolve("screenshots")));
            assertTrue(Files.isRegularFile(session.instance.resolve("mods/primavera-core.jar")));

            String shown = "Perfil eclipse-primavera: Eclipse · Torneo de primavera · versión 1.20.4 · carpeta "
                    + session.instance;
            // The official launcher runs on its own and writes its log later, so the test polls
            // every 100 ms for up to 20 s; the assertion after the loop makes a timeout fail
            // clearly.
            long deadline = System.currentTimeMillis() + 20_000;
            while (!(Files.exists(stubs.officialLog) && Files.readString(stubs.officialLog).contains(shown))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(stubs.officialLog).contains(shown));

            // Solo cuenta el juego de esta carpeta, no el de otra cuyo nombre empieza igual.
            Process other = new ProcessBuilder("bash", "-c", "read", "juego", "--gameDir", session.instance + "2").start();
            // bash -c read blocks on stdin, and the extra words become bash's positional
            // parameters, so each process shows a --gameDir in its command line without doing
            // anything; the other one's folder is this one plus a 2.
            Process game = new ProcessBuilder("bash", "-c", "read", "juego", "--gameDir", session.instance.toString()).start();
            try {
                // The profile counts as locked while a process runs with this exact folder; after
                // unlockProfile the game process is expected to end within 10 s, and the one with
                // the longer folder name must still be alive.
                assertTrue(session.isProfileLocked());
                session.unlockProfile();
                assertTrue(game.waitFor(10, TimeUnit.SECONDS));
                assertFalse(session.isProfileLocked());
                assertTrue(other.isAlive());
            } finally {
                // Both processes are killed even if an assertion failed, so no blocked bash
                // outlives the test.
                other.destroyForcibly();
                game.destroyForcibly();
            }
        }
    }

    @Test
    void refusesAnEventThatIsNotOpenOrWithoutInvitation() {
        Account player = Account.createOffline("Alba");
        // neo-night has not started yet, and fabric-fest needs an invitation that new Settings
        // does not hold.
        IOException upcoming = assertThrows(IOException.class, () -> service().launchGame(catalog,
                EventService.findEvent(catalog, "neo-night"), player, new Settings(), new Recorder()));
        assertTrue(upcoming.getMessage().contains("todavía no ha empezado"), upcoming.getMessage());

        IOException uninvited = assertThrows(IOException.class, () -> service().launchGame(catalog,
                EventService.findEvent(catalog, "fabric-fest"), player, new Settings(), new Recorder()));
        assertTrue(uninvited.getMessage().contains("No tienes invitación"), uninvited.getMessage());
    }

    @Test
    void folderGuardDeletesForeignFilesAndStopsTheGameWhenThePackIsTouched() throws Exception {
        Recorder recorder = new Recorder();
        Path mods = paths.instancePath("primavera").resolve("mods");
        // The thread waits up to a minute for the game to start, then 500 ms later drops a foreign
        // jar into mods, and 300 ms after that overwrites a file of the pack.
        Thread tamper = new Thread(() -> {
            try {
                recorder.started.await(1, TimeUnit.MINUTES);
                Thread.sleep(500);
                Files.writeString(mods.resolve("ajeno.jar"), "mod ajeno");
                Thread.sleep(300);
                Files.writeString(mods.resolve("primavera-core.jar"), "modificado");
            } catch (IOException | InterruptedException ignored) {
            }
        });
        tamper.start();

        int code = service().launchGame(catalog, EventService.findEvent(catalog, "primavera"),
                Account.createOffline("Alba"), new Settings(), recorder);
        // Joining makes sure both writes happened before the results are checked.
        tamper.join();

        // A modified pack file stops the game, so the exit code is not 0.
        assertNotEquals(0, code);
        // The foreign file is deleted and logged, not reported as a violation; only the modified
        // pack file appears in violations, exactly once.
        assertTrue(recorder.output().contains("[Guard] Eliminado archivo no permitido: mods/ajeno.jar"), recorder.output());
        assertFalse(Files.exists(mods.resolve("ajeno.jar")));
        assertEquals(List.of(new FolderGuard.Violation("mods/primavera-core.jar", "archivo del modpack modificado")),
                recorder.violations);
    }
}
