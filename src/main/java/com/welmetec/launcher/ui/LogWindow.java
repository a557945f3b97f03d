package com.welmetec.launcher.ui;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/** Ventana de registro; las líneas se guardan en memoria para poder abrirla en cualquier momento. */
final class LogWindow {

    /**
     * Cap on kept lines. The oldest is dropped once 3000 is exceeded.
     */
    private static final int MAX_LINES = 3000;

    private final Deque<String> lines = new ArrayDeque<>();
    private final StringBuilder pending = new StringBuilder();
    private Stage stage;
    private TextArea area;

    private boolean flushQueued;

    /** Guarda la línea y agenda un único volcado a la ventana por cada lote. */
    synchronized void append(String line) {
        lines.addLast(line);
        if (lines.size() > MAX_LINES) lines.removeFirst();
        pending.append(line).append('\n');
        // Many appends between two frames cost one runLater. The flag is cleared inside the flush
        // under the same lock.
        if (!flushQueued) {
            flushQueued = true;
            Platform.runLater(this::flushPending);
        }
    }

    synchronized void clear() {
        lines.clear();
        pending.setLength(0);
        if (area != null) area.clear();
    }

    /** Vuelca el lote recibido desde el último volcado como una sola actualización visible. */
    private void flushPending() {
        String chunk;
        synchronized (this) {
            chunk = pending.toString();
            pending.setLength(0);
            flushQueued = false;
        }
        // Before the first show() the chunk is discarded. The lines deque is what seeds the
        // window.
        if (area == null) return;
        area.appendText(chunk);
        // Trims back to the last 300,000 characters once past 400,000, so trimming happens only
        // every 100,000 new characters.
        if (area.getLength() > 400_000) {
            area.deleteText(0, area.getLength() - 300_000);
        }
    }

    void show(Stage owner) {
        if (stage == null) {
            area = new TextArea();
            area.setEditable(false);
            area.getStyleClass().add("console");
            stage = new Stage();
            stage.initOwner(owner);
            stage.setTitle("Registro");
            UiHelpers.applyStyle(area);
            UiHelpers.applyIcons(stage);
            Scene scene = new Scene(area, 900, 500);
            stage.setScene(scene);
            synchronized (this) {
                area.setText(String.join("\n", lines) + (lines.isEmpty() ? "" : "\n"));
                // The text already includes pending, so a flush still queued would otherwise
                // append those lines twice.
                pending.setLength(0);
            }
        }
        stage.show();
        stage.toFront();
    }
}
