/*
 * Opens a SettingsDialog twice over the same temp launcher tree. The first time it unticks two
 * checkboxes, sets the width spinner and presses OK; it then reads settings.json back and reopens
 * the dialog with the saved Settings to check that the controls show them. Last, it starts
 * "Reparar instalación" with Fx.later, because that opens a modal confirmation, answers YES, and
 * polls until versions/ and natives/ are gone.
 */
package com.welmetec.launcher.ui;

import com.welmetec.launcher.Fixtures;
import com.welmetec.launcher.config.LauncherConfig;
import com.welmetec.launcher.config.LauncherPaths;
import com.welmetec.launcher.config.Settings;
import com.welmetec.launcher.model.Catalog;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Ajustes: se guardan en settings.json, se muestran de nuevo y "Reparar instalación" vacía versions/ y natives/. */
class SettingsDialogTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        Fx.start();
    }

    @Test
    void savesTheSettingsShowsThemAgainAndRepairsTheInstallation() throws Exception {
        LauncherConfig config = Fixtures.config(dir, "authMode=microsoft");
        LauncherPaths paths = new LauncherPaths(config);
        // A fake installed version and natives folder give the repair something to delete.
        Files.createDirectories(paths.versions.resolve("1.20.4"));
        Files.writeString(paths.versions.resolve("1.20.4/1.20.4.json"), "{}");
        Files.createDirectories(paths.natives.resolve("1.20.4"));
        // Only id and name are set; the instance path passed to the dialog is built from the id.
        Catalog.CatalogEvent event = new Catalog.CatalogEvent();
        event.id = "primavera";
        event.name = "Torneo de primavera";

        SettingsDialog dialog = open(config, paths, Settings.load(paths.rootPath("settings.json")), event);
        Fx.run(() -> {
            DialogPane pane = dialog.getDialogPane();
            Fx.labeled(pane, CheckBox.class, "Minimizar el launcher mientras juegas").setSelected(false);
            Fx.labeled(pane, CheckBox.class, "Entrar directamente al servidor al jugar").setSelected(false);
            // The value is set through the spinner's value factory, and 1000 is expected back both
            // in the file and in the reopened dialog.
            width(pane).getValueFactory().setValue(1000);
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
        // Fx.run has waited for the OK click, and the test expects settings.json to be written by
        // then.
        Settings saved = Settings.load(paths.rootPath("settings.json"));
        assertFalse(saved.minimizeOnLaunch);
        assertFalse(saved.autoJoin);
        assertEquals(1000, saved.windowWidth);

        SettingsDialog again = open(config, paths, saved, event);
        DialogPane pane = again.getDialogPane();
        assertFalse(Fx.call(() -> Fx.labeled(pane, CheckBox.class, "Minimizar el launcher mientras juegas").isSelected()));
        assertEquals(1000, Fx.call(() -> width(pane).getValue()));

        Fx.later(() -> Fx.labeled(pane, Button.class, "Reparar instalación").fire());
        DialogPane confirm = Fx.waitFor(() -> Fx.dialog("Reparar instalación"));
        Fx.run(() -> ((Button) confirm.lookupButton(ButtonType.YES)).fire());
        // The condition returns a Boolean; false keeps waitFor polling and true ends the wait.
        assertTrue(Fx.waitFor(() -> !Files.exists(paths.versions) && !Files.exists(paths.natives)));
        Fx.run(again::close);
    }

    private static SettingsDialog open(LauncherConfig config, LauncherPaths paths, Settings settings,
                                       Catalog.CatalogEvent event) throws Exception {
        return Fx.call(() -> {
            SettingsDialog dialog = new SettingsDialog(null, config, paths, settings, null,
                    paths.instancePath(event.id), event);
            dialog.show();
            return dialog;
        });
    }

    @SuppressWarnings("unchecked")
    private static Spinner<Integer> width(DialogPane pane) {
        return (Spinner<Integer>) pane.lookup(".spinner");
    }
}
