/*
 * Opens a fresh LauncherApp window for each test, against a local EventHost that serves the signed
 * sample catalog. The config written into the temp dir points at that host and its public key. The
 * catalog loads asynchronously, so each test first waits for the expected number of cards before
 * it reads or clicks anything. Actions that open a modal dialog are started with Fx.later and the
 * dialog is then found by its header. Teardown hides the stage and stops the server.
 */
package com.welmetec.launcher.ui;

import com.welmetec.launcher.Fixtures;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.EventHost;
import stubs.Stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** La ventana principal contra el servidor de eventos de prueba. */
class LauncherAppTest {
    @TempDir
    Path dir;
    private EventHost host;
    private Stage stage;
    private Parent root;

    @BeforeAll
    static void startFx() {
        Fx.start();
    }

    @BeforeEach
    void open() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the real port back.
        host = new EventHost(0);
        host.publishSample(Stubs.MINECRAFT, Stubs.listedPlayers());
        // catalogUrl and publicKey come from this host, so the app fetches and verifies the
        // catalog signed by this test's key.
        Fixtures.config(dir, "catalogUrl=" + host.url("events.json"), "publicKey=" + host.publicKey(),
                "allowOfflineAccounts=true", "authMode=microsoft");
        stage = Fx.call(() -> {
            Stage window = new Stage();
            new LauncherApp().start(window);
            return window;
        });
        root = stage.getScene().getRoot();
    }

    @AfterEach
    void close() throws Exception {
        Fx.run(stage::hide);
        host.close();
    }

    /**
     * Returns the card names only when exactly count cards are shown; null keeps waitFor polling,
     * so cards(4) waits past the 3-card state until the redeemed event appears.
     */
    private List<String> cards(int count) throws Exception {
        return Fx.waitFor(() -> {
            List<String> names = Fx.texts(root, ".event-card-name");
            return names.size() == count ? names : null;
        });
    }

    @Test
    void showsTheEventsAndTheSelectedEventDetails() throws Exception {
        // Five events are published, but only the three public ones show here; the invite-code
        // event and the player-list event are absent.
        assertEquals(List.of("Torneo de primavera", "Noche NeoForge", "La forja"), cards(3));
        // "1.0.9" is the manifest version "1.0." plus the length of "primavera" (9), and "2
        // archivos" is its two pack files. Waiting for it makes sure the selected event's manifest
        // has loaded before the checks below.
        Fx.waitFor(() -> Fx.texts(root, ".info-value").contains("1.0.9 · 2 archivos"));

        assertTrue(Fx.call(() -> Fx.texts(root, ".muted")).contains("Eventos de ejemplo del stand-in de stubs/."));
        assertEquals(List.of("Torneo de primavera"), Fx.call(() -> Fx.texts(root, ".event-title")));
        List<String> pills = Fx.call(() -> Fx.texts(root, ".pill"));
        assertTrue(pills.containsAll(List.of("ABIERTO", "PRÓXIMAMENTE")), pills.toString());
        // These are the startsAt and endsAt values that every sample event gets.
        assertTrue(Fx.call(() -> Fx.texts(root, ".label")).contains("2026-12-01 18:00  →  2026-12-31 23:00"));
        assertTrue(Fx.call(() -> Fx.texts(root, ".news")).contains("Torneo de primavera: evento de ejemplo con vanilla."));
        List<String> info = Fx.call(() -> Fx.texts(root, ".info-value"));
        assertTrue(info.containsAll(List.of("primavera.welmetec.test", "Minecraft 1.20.4\nVanilla")), info.toString());

        // The log console opens in its own window, found by its selector and hidden again so it
        // does not outlive the test.
        Fx.run(() -> Fx.labeled(root, Button.class, "Registro").fire());
        assertNotNull(Fx.waitFor(() -> Fx.window(".console")));
        Fx.run(() -> Fx.window(".console").getScene().getWindow().hide());
    }

    private void typeCode(String code) throws Exception {
        // The click opens a modal dialog; Fx.call would block until that dialog closes and then
        // time out after 30 s, so the action is launched without waiting.
        Fx.later(() -> Fx.labeled(root, Button.class, "Tengo un código de invitación").fire());
        DialogPane input = Fx.waitFor(() -> Fx.dialog("Escribe el código que te dio Northwind Games"));
        Fx.run(() -> {
            ((TextField) input.lookup(".text-field")).setText(code);
            ((Button) input.lookupButton(ButtonType.OK)).fire();
        });
    }

    @Test
    void redeemsAnInvitationCodeFromTheDialog() throws Exception {
        cards(3);
        // "nada-1234" matches no code hash, so an error dialog with the header "Código no válido"
        // appears and must be dismissed before the next attempt.
        typeCode("nada-1234");
        DialogPane error = Fx.waitFor(() -> Fx.dialog("Código no válido"));
        Fx.run(() -> ((Button) error.lookupButton(ButtonType.OK)).fire());

        // "welme 2026" differs from SAMPLE_CODE in case and separator. The test still expects it
        // to unlock Fabric Fest and to be saved in settings.json as "WELME2026".
        typeCode("welme 2026");
        assertTrue(cards(4).contains("Fabric Fest"));
        // After redeeming a code the selection moves to the new event, which may happen after the
        // fourth card appears.
        assertEquals(List.of("Fabric Fest"), Fx.waitFor(() -> {
            List<String> title = Fx.texts(root, ".event-title");
            return title.equals(List.of("Fabric Fest")) ? title : null;
        }));
        assertTrue(Files.readString(dir.resolve("home/settings.json")).contains("\"fabric-fest\": \"WELME2026\""));
    }

    @Test
    void theMascotBreathesAgainAfterTheJumpOfJugar() throws Exception {
        // The mascot is built on its own, apart from the launcher window.
        MascotView mascot = Fx.call(() -> new MascotView(MascotView.Pose.SITTING, 90));
        // The first child is taken to be the glow region whose opacity pulses.
        Region glow = (Region) mascot.getChildrenUnmodifiable().get(0);
        Fx.run(mascot::jump);
        Thread.sleep(2500); // los tres saltos duran menos de 2 s
        double pulse = Fx.call(glow::getOpacity);
        Thread.sleep(300);
        // Two opacity reads taken 300 ms apart must differ, which shows the idle pulse is running
        // again after the jump.
        assertNotEquals(pulse, Fx.call(glow::getOpacity));
    }
}
