package com.welmetec.launcher.ui;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

/** Ejecuta código en el hilo de JavaFX (bajo Xvfb) y espera condiciones de la interfaz. */
final class Fx {
    private Fx() {
    }

    /**
     * Platform.startup throws IllegalStateException when the toolkit already runs in this JVM, so
     * every test class can call this and share one platform.
     */
    static void start() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // una sola plataforma por JVM
        }
        // Without this the platform would exit once a test hides its last window, and later
        // runLater tasks would never run, so each call would time out.
        Platform.setImplicitExit(false);
    }

    /**
     * Blocks the caller for up to 30 s. An error thrown by the action comes back wrapped in
     * ExecutionException. Never call this from the JavaFX thread: it would wait for a task queued
     * behind itself until the timeout.
     */
    static <T> T call(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable error) {
                result.completeExceptionally(error);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    static void run(Runnable action) throws Exception {
        call(() -> {
            action.run();
            return null;
        });
    }

    /** Lanza la acción sin esperarla: para las que abren un diálogo modal con showAndWait. */
    static void later(Runnable action) {
        // Errors thrown by the action are not passed back to the test.
        Platform.runLater(action);
    }

    /** Espera (hasta 30 s) a que {@code condition}, evaluada en el hilo de JavaFX, dé algo no nulo y no falso. */
    static <T> T waitFor(Supplier<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            // Each check is a separate call, so the condition sees the interface between events. A
            // condition that throws ends the wait at once.
            T value = call(condition::get);
            // FALSE is tested so a boolean condition can be used as is. Any other non-null value,
            // even an empty string or 0, counts as reached.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("La interfaz no llegó al estado esperado");
    }

    /** Textos de los controles con {@code selector} bajo {@code root}. */
    static List<String> texts(Parent root, String selector) {
        // Nodes that are not Labeled are dropped. The order is the one lookupAll gives.
        return root.lookupAll(selector).stream().filter(Labeled.class::isInstance)
                .map(node -> ((Labeled) node).getText()).toList();
    }

    /** El control con ese texto bajo {@code root}, o null. */
    static <T extends Labeled> T labeled(Parent root, Class<T> type, String text) {
        // The first match wins when several controls share the text.
        for (Node node : root.lookupAll("*")) {
            if (type.isInstance(node) && text.equals(((Labeled) node).getText())) {
                return type.cast(node);
            }
        }
        return null;
    }

    /** El diálogo abierto con ese encabezado, o null. */
    static DialogPane dialog(String header) {
        for (Window window : Window.getWindows()) {
            // Hidden windows and windows without a scene are skipped. Only the first .dialog-pane
            // of each window is checked.
            Node pane = window.isShowing() && window.getScene() != null
                    ? window.getScene().getRoot().lookup(".dialog-pane") : null;
            if (pane instanceof DialogPane dialog && header.equals(dialog.getHeaderText())) {
                return dialog;
            }
        }
        return null;
    }

    /** La raíz de la ventana abierta cuyo contenido tiene {@code selector}, o null. */
    static Parent window(String selector) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene() != null
                    && window.getScene().getRoot().lookup(selector) != null) {
                return window.getScene().getRoot();
            }
        }
        return null;
    }
}
