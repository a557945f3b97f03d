package com.welmetec.launcher.ui;

import com.welmetec.launcher.model.Catalog.EventStatus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

final class UiHelpers {

    private static final String STYLESHEET = UiHelpers.class
            .getResource("/ui/style.css").toExternalForm();

    private static String themeStyle = "";
    private static final List<Image> ICONS = new ArrayList<>();

    private UiHelpers() {
    }

    /** Fija los colores del tema y carga los iconos. */
    static void setTheme(String accent, String bg) {
        // These are CSS looked-up colours read by style.css. Until this runs, the theme style and
        // icon list are empty.
        themeStyle = "-accent: " + accent + "; -bg: " + bg + ";";
        for (String size : List.of("32", "64", "256")) {
            Image image = loadImage("/branding/icon-" + size + ".png");
            // Missing icon sizes are skipped, not treated as errors.
            if (image != null) ICONS.add(image);
        }
    }

    /** Aplica la hoja de estilo y los colores de marca a un panel completo. */
    static void applyStyle(Parent node) {
        node.getStylesheets().add(STYLESHEET);
        node.setStyle(themeStyle);
    }

    /** Hoja de estilo, colores y propietario para un diálogo, más el icono en su ventana. */
    static <T extends Dialog<?>> T styleDialog(T dialog, Window owner) {
        // A null owner leaves the dialog unowned.
        if (owner != null) dialog.initOwner(owner);
        dialog.getDialogPane().getStylesheets().add(STYLESHEET);
        dialog.getDialogPane().setStyle(themeStyle);
        dialog.setGraphic(null);

        // The dialog pane sits in a scene whose window is normally a Stage. The check keeps other
        // window types from failing.
        if (dialog.getDialogPane().getScene().getWindow() instanceof Stage stage) {
            stage.getIcons().setAll(ICONS);
        }
        return dialog;
    }

    /** Añade el icono de marca a una ventana. */
    static void applyIcons(Stage stage) {
        stage.getIcons().setAll(ICONS);
    }

    static boolean confirm(Window owner, String header, String message) {
        Alert alert = styleDialog(new Alert(Alert.AlertType.CONFIRMATION, "",
                ButtonType.YES, ButtonType.NO), owner);
        alert.setHeaderText(header);
        alert.getDialogPane().setContent(wrapLabel(message));
        // Closing the alert without a button counts as No.
        return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }

    static void showError(Window owner, String header, String message) {
        Alert alert = styleDialog(new Alert(Alert.AlertType.ERROR, "", ButtonType.OK), owner);
        alert.setHeaderText(header);
        // Null messages get a fixed text, so the alert body is never empty.
        alert.getDialogPane().setContent(wrapLabel(message != null ? message : "Error desconocido"));
        alert.showAndWait();
    }

    static Label wrapLabel(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(460);
        label.setMinHeight(Region.USE_PREF_SIZE); // el mensaje no se recorta a una línea
        return label;
    }

    /** Pastilla de estado (ABIERTO / PRÓXIMAMENTE / CERRADO) según el estado del evento. */
    static Label statusPill(EventStatus status) {
        // The switch has no default, so a new EventStatus constant will not compile until it gets
        // a text and a style class here.
        String text = switch (status) {
            case OPEN -> "ABIERTO";
            case UPCOMING -> "PRÓXIMAMENTE";
            case CLOSED -> "CERRADO";
        };
        Label pill = new Label(text);
        String clazz = switch (status) {
            case OPEN -> "pill-open";
            case UPCOMING -> "pill-upcoming";
            case CLOSED -> "pill-closed";
        };
        pill.getStyleClass().addAll("pill", clazz);
        pill.setMinWidth(Region.USE_PREF_SIZE); // la pastilla no se recorta junto a las fechas
        return pill;
    }

    /** Carga un recurso de imagen empaquetado, o null si no existe. */
    static Image loadImage(String resourcePath) {
        // A missing resource or an unreadable image gives null. The stream is always closed.
        try (InputStream stream = UiHelpers.class.getResourceAsStream(resourcePath)) {
            return stream != null ? new Image(stream) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
