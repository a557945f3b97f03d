package com.welmetec.launcher.launch;

/**
 * Canal por el que el lanzamiento informa de su estado, su progreso y la salida
 * del juego a quien lo usa.
 */
public interface ProgressSink {

    /** Receptor que descarta el estado y el progreso. */
    ProgressSink NONE = new ProgressSink() {
        // Status and progress are dropped, but printLine still writes to stdout.
        @Override public void setStatus(String status) {}
        @Override public void setProgress(double progress) {}
    };

    void setStatus(String status);

    /** @param progress 0.0–1.0, o {@code -1} para indeterminado */
    void setProgress(double progress);

    /** Recibe una línea de salida. Por defecto, la escribe en stdout. */
    default void printLine(String line) {
        System.out.println(line);
    }
}
