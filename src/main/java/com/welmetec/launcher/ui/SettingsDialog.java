/*
 * Shows a dialog that edits the shared Settings object: memory, window size, auto-join,
 * minimizing, and, in official-auth mode, the official launcher's path. Controls start from the
 * current settings and the manifest's memory limits, and only OK copies their values back and
 * writes settings.json. The folder and repair buttons act immediately, whether the dialog later
 * ends with OK or Cancel. Folders are relinked and opened on a background thread, and repair
 * deletes version and native files after a confirmation.
 */
package com.welmetec.launcher.ui;

import com.welmetec.launcher.config.LauncherConfig;
import com.welmetec.launcher.config.LauncherPaths;
import com.welmetec.launcher.config.Settings;
import com.welmetec.launcher.launch.GameDirectories;
import com.welmetec.launcher.launch.MemoryUtil;
import com.welmetec.launcher.model.Catalog.CatalogEvent;
import com.welmetec.launcher.model.ModpackManifest;
import com.welmetec.launcher.official.OfficialLauncher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

final class SettingsDialog extends Dialog<Void> {

    SettingsDialog(Stage owner, LauncherConfig config, LauncherPaths paths, Settings settings,
                   ModpackManifest manifest, Path instanceDir, CatalogEvent event) {
        UiHelpers.styleDialog(this, owner);
        setTitle("Ajustes");
        setHeaderText("Ajustes del juego");
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Without a manifest the range starts at 4096 MB with 8192 recommended. The max is raised
        // to at least the min so the range never inverts; for example, a min of 4096 with a
        // machine recommendation of 3072 gives a fixed 4096..4096 slider.
        int minMb = manifest != null ? manifest.minMemoryMb : 4096;
        int recMb = manifest != null ? manifest.recommendedMemoryMb : 8192;
        int maxMb = Math.max(minMb, MemoryUtil.recommendedMemoryMb());

        Slider memorySlider = new Slider(minMb, maxMb,
                MemoryUtil.memoryFor(settings.memoryMb, minMb, recMb));
        memorySlider.setMajorTickUnit(1024);
        memorySlider.setBlockIncrement(256);
        memorySlider.setSnapToTicks(false);
        memorySlider.setPrefWidth(260);
        Label memoryLabel = new Label();
        // The label rounds to a multiple of 256 exactly as OK saves it; for example, 5000 / 256 =
        // 19.53 rounds to 20 and shows 5120 MB.
        Runnable refresh = () -> memoryLabel.setText(
                Math.round(memorySlider.getValue() / 256) * 256 + " MB (recomendado " + recMb + ")");
        memorySlider.valueProperty().addListener((obs, oldValue, newValue) -> refresh.run());
        // Runs once so the label has text before the slider first moves.
        refresh.run();

        CheckBox autoJoin = new CheckBox("Entrar directamente al servidor al jugar");
        autoJoin.setSelected(settings.autoJoin);
        CheckBox minimizeOnLaunch = new CheckBox("Minimizar el launcher mientras juegas");
        minimizeOnLaunch.setSelected(settings.minimizeOnLaunch);

        Spinner<Integer> widthSpinner = new Spinner<>(640, 7680, settings.windowWidth, 10);
        Spinner<Integer> heightSpinner = new Spinner<>(480, 4320, settings.windowHeight, 10);
        widthSpinner.setEditable(true);
        heightSpinner.setEditable(true);
        widthSpinner.setPrefWidth(100);
        heightSpinner.setPrefWidth(100);

        // Relinks the game directories, discarding progress lines, on the folder thread before the
        // folder is created and opened.
        Runnable relink = () -> GameDirectories.linkAll(config, event, instanceDir, line -> {});
        Button openShots = new Button("Abrir capturas");
        openShots.setOnAction(e -> openFolderThen(GameDirectories.screenshotDir(config, event), relink));
        openShots.setDisable(instanceDir == null);
        Button openLogs = new Button("Abrir logs");
        openLogs.setOnAction(e -> openFolderThen(GameDirectories.profileDir(config, event), relink));
        openLogs.setDisable(instanceDir == null);
        Button repair = new Button("Reparar instalación");
        // Deletion happens as soon as the user confirms, even if the dialog is then cancelled;
        // declining returns without touching anything.
        repair.setOnAction(e -> {
            if (!UiHelpers.confirm(owner, "Reparar instalación",
                    "Se volverán a descargar Minecraft y NeoForge en el próximo inicio. "
                            + "Tus mundos y ajustes no se tocan.")) return;
            deleteContents(paths.versions);
            deleteContents(paths.natives);
        });

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(12);
        grid.setPadding(new Insets(8));
        int row = 0;
        grid.addRow(row++, new Label("Memoria"), new HBox(10, memorySlider, memoryLabel));
        grid.addRow(row++, new Label("Ventana"),
                new HBox(6, widthSpinner, new Label("x"), heightSpinner));
        // Auto-join is hidden in official-auth mode, but OK still writes the checkbox value, which
        // then equals the stored one.
        if (!config.isOfficialAuthMode()) {
            grid.add(autoJoin, 1, row++);
        }
        grid.add(minimizeOnLaunch, 1, row++);
        grid.addRow(row++, new Label("Carpetas"), new HBox(8, openShots, openLogs, repair));

        // A one-element array lets the browse handler replace the path from inside its lambda. The
        // choice reaches settings only on OK, so Cancel discards it.
        String[] officialPathHolder = {settings.officialLauncherPath};
        if (config.isOfficialAuthMode()) {
            Label officialInfo = new Label(describeOfficialLauncher(officialPathHolder[0]));
            officialInfo.getStyleClass().add("muted");
            officialInfo.setWrapText(true);
            officialInfo.setMaxWidth(330);
            Button officialBrowse = new Button("Buscar...");
            officialBrowse.setOnAction(e -> {
                FileChooser fc = new FileChooser();
                fc.setTitle("Elige el launcher oficial de Minecraft");
                fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Programas", "*.exe", "*"));
                File chosen = fc.showOpenDialog(getDialogPane().getScene().getWindow());
                if (chosen != null) {
                    officialPathHolder[0] = chosen.getAbsolutePath();
                    officialInfo.setText(describeOfficialLauncher(officialPathHolder[0]));
                }
            });
            grid.addRow(row++, new Label("Launcher oficial"), new HBox(8, officialInfo, officialBrowse));
        }

        getDialogPane().setContent(grid);

        // Fields are assigned before saving, so if the write fails the error is shown but the
        // in-memory settings keep the new values. Returns null for every button.
        setResultConverter(button -> {
            if (button == ButtonType.OK) {
                settings.officialLauncherPath = officialPathHolder[0];
                settings.memoryMb = (int) (Math.round(memorySlider.getValue() / 256) * 256);
                settings.autoJoin = autoJoin.isSelected();
                settings.minimizeOnLaunch = minimizeOnLaunch.isSelected();
                settings.windowWidth = widthSpinner.getValue();
                settings.windowHeight = heightSpinner.getValue();
                try {
                    settings.save(paths.rootPath("settings.json"));
                } catch (IOException ex) {
                    UiHelpers.showError(owner, "No se pudieron guardar los ajustes", ex.getMessage());
                }
            }
            return null;
        });
    }

    /**
     * An IOException from the install lookup becomes a prompt to browse for the executable.
     */
    private static String describeOfficialLauncher(String manualPath) {
        try {
            return OfficialLauncher.findInstall(manualPath).describe();
        } catch (IOException ex) {
            return "No encontrado: pulsa Buscar y elige MinecraftLauncher.exe";
        }
    }

    private static void openFolder(Path folder) {
        openFolderThen(folder, () -> {});
    }

    /**
     * Runs before, then creates the folder if missing, then opens it with the desktop shell, all
     * on a daemon thread so the dialog never waits. The first failure silently stops the sequence.
     */
    private static void openFolderThen(Path folder, Runnable before) {
        Thread t = new Thread(() -> {
            try {
                before.run();
                Files.createDirectories(folder);
                java.awt.Desktop.getDesktop().open(folder.toFile());
            } catch (Exception e) {
                // si no se puede abrir, no se hace nada
            }
        }, "open-folder");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Files.walk includes the directory itself, and reverse order visits children before parents,
     * so each entry is empty when deleted and the directory goes last. The paths are collected
     * before deleting. An IOException stops the loop and leaves the rest, and a missing directory
     * is a no-op.
     */
    private static void deleteContents(Path dir) {
        if (!Files.isDirectory(dir)) return;
        try (java.util.stream.Stream<Path> walk = Files.walk(dir)) {
            for (Path path : walk.sorted(java.util.Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        } catch (IOException ignored) {
            // reparar es best-effort
        }
    }
}
