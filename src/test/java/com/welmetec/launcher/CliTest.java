/*
 * Runs the launcher's command-line modes in a separate JVM against a loopback event host, checking
 * exit codes, printed text and files under the temporary home. Before each test a sample catalog
 * for game version 1.20.4 is published with the offline guest account among its listed players. A
 * config is then written that points at that host and its public key and allows offline accounts.
 * Fixtures.main reads the system properties that config set, so every run sees the same server and
 * home.
 */
package com.welmetec.launcher;

import com.welmetec.launcher.auth.Account;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.EventHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Los comandos --cli-events, --cli-code y --cli-sync contra un servidor de eventos en loopback. */
class CliTest {
    @TempDir
    Path dir;
    private EventHost host;

    @BeforeEach
    void serve() throws Exception {
        host = new EventHost(0);
        host.publishSample("1.20.4", List.of(Account.createOffline("Invitado")));
        // Fixtures.config sets launcher.config and launcher.home, which Fixtures.main forwards to
        // the child JVM, so it has to run before any main call.
        Fixtures.config(dir, "catalogUrl=" + host.url("events.json"), "publicKey=" + host.publicKey(),
                "allowOfflineAccounts=true");
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void listsTheAnnouncementAndTheEventsThePlayerMaySee() throws Exception {
        Fixtures.Run run = Fixtures.main("--cli-events", "Invitado");

        // The output is passed as the failure message so a failed check shows what the command
        // printed.
        assertEquals(0, run.code(), run.output());
        assertTrue(run.output().contains("Eventos de ejemplo del stand-in"), run.output());
        assertTrue(run.output().contains("primavera"), run.output());
        assertTrue(run.output().contains("quilt-cup"), run.output());
        // fabric-fest stays hidden from the guest until an invitation is redeemed, as the next
        // test shows.
        assertFalse(run.output().contains("fabric-fest"), run.output());
    }

    @Test
    void redeemsAnInvitationCodeAndRefusesAWrongOne() throws Exception {
        Fixtures.Run wrong = Fixtures.main("--cli-code", "NADA-0000");
        assertEquals(1, wrong.code());
        assertTrue(wrong.output().contains("Código no válido."), wrong.output());

        // The code is typed lower-case with a space, yet settings.json must end up holding
        // WELME2026, so the saved form is upper-case without the space.
        Fixtures.Run valid = Fixtures.main("--cli-code", "welme 2026");
        assertEquals(0, valid.code(), valid.output());
        assertTrue(valid.output().contains("Invitación aceptada: Fabric Fest"), valid.output());
        assertTrue(Files.readString(dir.resolve("home/settings.json")).contains("WELME2026"));
        // This run gives no player name and is a new process, so fabric-fest can only be listed
        // from the invitation saved to settings by the previous run.
        assertTrue(Fixtures.main("--cli-events").output().contains("fabric-fest"));
    }

    @Test
    void syncsTheModpackOfAnEvent() throws Exception {
        Fixtures.Run run = Fixtures.main("--cli-sync", "primavera");

        assertEquals(0, run.code(), run.output());
        // Synced files land under home/instances/<event id>/mods.
        Path mods = dir.resolve("home/instances/primavera/mods");
        assertEquals("núcleo de primavera", Files.readString(mods.resolve("primavera-core.jar")));
        assertTrue(Files.isRegularFile(mods.resolve("ajustes-iniciales.jar")));
    }
}
