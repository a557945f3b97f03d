/*
 * Drives AccountsDialog on the JavaFX thread through the Fx helpers, with an account store in a
 * temporary folder and a config that allows offline accounts and sets a stub Microsoft client id.
 * One test adds an offline account after a rejected name, chooses it in a reopened dialog and then
 * removes it. The other completes device-code sign-in by posting the code shown in the dialog to
 * the stub verification address, and waits for the result and the avatar. Each open builds and
 * shows a new dialog over the same store, so accounts saved by one dialog appear in the next.
 */
package com.welmetec.launcher.ui;

import com.welmetec.launcher.Fixtures;
import com.welmetec.launcher.auth.Account;
import com.welmetec.launcher.auth.AccountStore;
import com.welmetec.launcher.config.LauncherConfig;
import com.welmetec.launcher.net.Http;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.SignIn;
import stubs.Stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** El diálogo de cuentas: offline (nombre válido o rechazado), quitar, e inicio de sesión de Microsoft. */
class AccountsDialogTest {
    @TempDir
    Path dir;
    private LauncherConfig config;
    private AccountStore store;

    @BeforeAll
    static void startFx() throws Exception {
        // The JavaFX toolkit and the service stubs are started once for the class.
        Fx.start();
        Stubs.services(Path.of("target/stubs"));
    }

    @BeforeEach
    void configure() throws Exception {
        config = Fixtures.config(dir, "allowOfflineAccounts=true", "msClientId=stub-client-id");
        store = new AccountStore(dir.resolve("accounts.json"));
    }

    private AccountsDialog open() throws Exception {
        return Fx.call(() -> {
            // The dialog is built and shown on the FX thread with no owner window; Fx.call hands
            // it back to the test.
            AccountsDialog dialog = new AccountsDialog(null, config, store);
            dialog.show();
            return dialog;
        });
    }

    @Test
    void addsAnOfflineAccountRefusesABadNameChoosesAndRemovesIt() throws Exception {
        AccountsDialog dialog = open();
        // The first text field in the pane is the offline name field.
        TextField name = Fx.call(() -> (TextField) dialog.getDialogPane().lookup(".text-field"));
        Button use = Fx.call(() -> Fx.labeled(dialog.getDialogPane(), Button.class, "Usar sin cuenta"));

        // Setting the text and firing go in one Fx.run, so they happen in order on the FX thread.
        Fx.run(() -> {
            name.setText("a!");
            use.fire();
        });
        // A rejected name marks the field with a -danger style, leaves the dialog without a result
        // and saves nothing.
        assertTrue(name.getStyle().contains("-danger"));
        assertNull(dialog.getResult());
        assertTrue(store.getAccounts().isEmpty());

        Fx.run(() -> {
            name.setText("Alba");
            use.fire();
        });
        // A valid name gives the dialog its result and saves the account in the store.
        assertEquals("Alba", dialog.getResult().name);
        assertEquals(List.of("Alba"), store.getAccounts().stream().map(a -> a.name).toList());

        AccountsDialog choose = open();
        // A saved account shows as a button with its name, and clicking it returns that account,
        // matched by profileKey.
        Fx.run(() -> Fx.labeled(choose.getDialogPane(), Button.class, "Alba").fire());
        assertEquals(store.getAccounts().get(0).profileKey(), choose.getResult().profileKey());

        AccountsDialog again = open();
        // Removing deletes the account from the store and from the open dialog; the dialog is
        // closed by hand because it has no result.
        Fx.run(() -> Fx.labeled(again.getDialogPane(), Button.class, "Quitar").fire());
        assertTrue(store.getAccounts().isEmpty());
        assertNull(Fx.call(() -> Fx.labeled(again.getDialogPane(), Button.class, "Alba")));
        Fx.run(again::close);
    }

    @Test
    void signsInWithMicrosoftAndShowsTheSkinFace() throws Exception {
        AccountsDialog dialog = open();
        Fx.run(() -> Fx.labeled(dialog.getDialogPane(), Button.class, "Añadir cuenta de Microsoft").fire());
        // Fx.waitFor polls until the device-code label exists and has text, since the code arrives
        // from a background request.
        String code = Fx.waitFor(() -> {
            Label shown = (Label) dialog.getDialogPane().lookup(".device-code");
            return shown == null ? null : shown.getText();
        });

        Http.postForm(SignIn.VERIFICATION, Map.of("code", code, "name", "Alba"));
        // The result is set only after the background poll sees the completed sign-in, so it is
        // waited for, not read once.
        Account account = Fx.waitFor(dialog::getResult);
        assertEquals(Account.AccountType.MICROSOFT, account.type);
        assertEquals("Alba", account.name);
        assertEquals(account.profileKey(), store.getAccounts().get(0).profileKey());

        StackPane avatar = Fx.call(() -> AvatarFactory.createAvatar(account, 44));
        // The test waits until the first child of the 44-pixel avatar is an ImageView, rather than
        // checking it once.
        assertTrue(Fx.waitFor(() -> avatar.getChildren().get(0) instanceof ImageView));
    }
}
