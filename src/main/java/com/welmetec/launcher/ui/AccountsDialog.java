/*
 * Lets the user pick which account to play with by rebuilding one VBox body in place for each
 * screen: saved-account rows, an optional Microsoft device-code login and an optional offline
 * player name. A chosen account becomes the dialog result through setResult, and the Cancel button
 * yields null. Microsoft login runs on a background thread that requests a code, hands it to the
 * FX thread for display and then polls for a token. The volatile cancelled flag is how the dialog
 * tells that thread it was hidden.
 */
package com.welmetec.launcher.ui;

import com.welmetec.launcher.auth.Account;
import com.welmetec.launcher.auth.AccountStore;
import com.welmetec.launcher.auth.MicrosoftAuth;
import com.welmetec.launcher.config.LauncherConfig;

import java.awt.Desktop;
import java.net.URI;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** Elegir entre las cuentas guardadas, añadir una nueva de Microsoft
 *  (device code) u offline. */
final class AccountsDialog extends Dialog<Account> {
    private final LauncherConfig config;
    private final AccountStore accounts;
    private final VBox body = new VBox(12);
    /**
     * Written on the FX thread by the onHidden handler and read from the login thread through the
     * supplier given to pollForToken, hence volatile; it is never reset once true.
     */
    private volatile boolean cancelled;

    AccountsDialog(Stage owner, LauncherConfig config, AccountStore accounts) {
        this.config = config;
        this.accounts = accounts;
        UiHelpers.styleDialog(this, owner);
        setTitle("Cuentas");
        setHeaderText("Elige con qué cuenta jugar");
        MascotView mascot = new MascotView(MascotView.Pose.WAVING, 64);
        if (mascot.hasImage()) setGraphic(mascot);
        getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        getDialogPane().setPrefWidth(460);
        body.setPadding(new Insets(8));
        getDialogPane().setContent(body);
        // Every button press maps to null, so Cancel returns no account; real selections bypass
        // this converter by calling setResult directly.
        setResultConverter(bt -> null);
        // Fires on any close, including after a successful pick, so a pending Microsoft poll also
        // sees the dialog as cancelled.
        setOnHidden(e -> cancelled = true);
        reloadAccounts();
    }

    private void reloadAccounts() {
        body.getChildren().clear();
        for (Account a : accounts.getAccounts()) {
            // Stored offline accounts stay in the store but are not listed while the config
            // disallows them.
            if (a.type == Account.AccountType.OFFLINE && !config.allowOfflineAccounts) continue;
            Button select = new Button(a.name);
            select.getStyleClass().add("accent-button");
            select.setMaxWidth(Double.MAX_VALUE);
            select.setOnAction(e -> setResult(a));
            Button remove = new Button("Quitar");
            remove.getStyleClass().add("link-button");
            remove.setOnAction(e -> {
                // A failed removal is swallowed; the list is rebuilt from the store either way, so
                // the row simply reappears.
                try { accounts.removeAccount(a); } catch (Exception ignored) {}
                reloadAccounts();
            });
            HBox row = new HBox(8, AvatarFactory.createAvatar(a, 32), select, remove);
            row.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(select, Priority.ALWAYS);
            body.getChildren().add(row);
        }
        // The separator is added only when at least one account row was shown above it.
        if (!body.getChildren().isEmpty()) body.getChildren().add(new Separator());

        if (config.hasMsClientId()) {
            Button addMs = new Button("Añadir cuenta de Microsoft");
            addMs.getStyleClass().add("accent-button");
            addMs.setMaxWidth(Double.MAX_VALUE);
            addMs.setOnAction(e -> startMicrosoftLogin());
            body.getChildren().add(addMs);
        } else {
            Label hint = new Label("El inicio de sesión con Microsoft no está configurado en este launcher (falta msClientId).");
            hint.setWrapText(true);
            hint.getStyleClass().add("muted");
            body.getChildren().add(hint);
        }

        if (config.allowOfflineAccounts) {
            TextField name = new TextField();
            name.setPromptText("Nombre de jugador (offline)");
            Button use = new Button("Usar sin cuenta");
            use.setOnAction(e -> {
                String n = name.getText().trim();
                // Accepts 3 to 16 ASCII letters, digits or underscores: "Steve_01" passes, while
                // "ab" or "José" fails and only turns the field border red, keeping the dialog
                // open.
                if (!n.matches("[A-Za-z0-9_]{3,16}")) {
                    name.setStyle("-fx-border-color: -danger;");
                    return;
                }
                Account a = Account.createOffline(n);
                // A save failure is ignored, and the account is still returned for this session.
                try { accounts.addAccount(a); } catch (Exception ignored) {}
                setResult(a);
            });
            HBox row = new HBox(8, name, use);
            HBox.setHgrow(name, Priority.ALWAYS);
            body.getChildren().add(row);
        }
    }

    private void startMicrosoftLogin() {
        body.getChildren().clear();
        Label progress = new Label("Conectando con Microsoft...");
        body.getChildren().add(progress);
        MicrosoftAuth auth = new MicrosoftAuth(config.msClientId);
        // Network calls stay off the FX thread; every UI change is posted back through
        // Platform.runLater.
        Thread t = new Thread(() -> {
            try {
                MicrosoftAuth.DeviceCode code = auth.requestDeviceCode();
                Platform.runLater(() -> showDeviceCode(code));
                // The supplier lets polling observe the dialog being hidden while it waits.
                Account account = auth.pollForToken(code, () -> cancelled);
                accounts.addAccount(account);
                Platform.runLater(() -> setResult(account));
            } catch (Exception e) {
                // Once the dialog is hidden, any error is dropped because there is no visible body
                // left to report into.
                if (cancelled) return;
                Platform.runLater(() -> {
                    body.getChildren().clear();
                    Label err = new Label(e.getMessage());
                    err.setWrapText(true);
                    err.getStyleClass().add("error-text");
                    Button back = new Button("Volver");
                    back.setOnAction(ev -> reloadAccounts());
                    body.getChildren().addAll(err, back);
                });
            }
        }, "microsoft-login");
        // Daemon, so a login still polling does not keep the JVM alive after the app exits.
        t.setDaemon(true);
        t.start();
    }

    private void showDeviceCode(MicrosoftAuth.DeviceCode code) {
        body.getChildren().clear();
        Label help = new Label("1. Abre " + code.verificationUri() + " e inicia sesión con tu cuenta de Microsoft.");
        help.setWrapText(true);
        help.setMinHeight(Region.USE_PREF_SIZE);
        Label step2 = new Label("2. Escribe este código:");
        Label codeLabel = new Label(code.userCode());
        codeLabel.getStyleClass().add("device-code");
        Button copyOpen = new Button("Copiar código y abrir navegador");
        copyOpen.getStyleClass().add("accent-button");
        copyOpen.setOnAction(e -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(code.userCode());
            Clipboard.getSystemClipboard().setContent(content);
            openInBrowser(code.verificationUri());
        });
        Label waiting = new Label("Esperando a que completes el inicio de sesión...");
        waiting.getStyleClass().add("muted");
        Region spacer = new Region();
        spacer.setMinHeight(4);
        body.getChildren().addAll(help, step2, codeLabel, copyOpen, spacer, waiting);
        body.setAlignment(Pos.TOP_LEFT);
        // Needs the pane to be in a shown window; it resizes the dialog so the wrapped
        // instructions and code fit.
        getDialogPane().getScene().getWindow().sizeToScene(); // el diálogo crece con el código
        // Copies the code and opens the browser right away, as if the user had clicked.
        copyOpen.fire();
    }

    /**
     * Browsing runs on its own thread so the FX thread never waits on the desktop call; if Desktop
     * is unsupported or browse fails, nothing happens.
     */
    private static void openInBrowser(String url) {
        Thread t = new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(new URI(url));
                }
            } catch (Exception ignored) {}
        }, "browse");
        t.setDaemon(true);
        t.start();
    }
}
