package com.welmetec.launcher.ui;

/** Nodo animado que puede saltar y pausar o reanudar sus animaciones. */
interface Animatable {
    /**
     * Plays a one-off jump.
     */
    void jump();

    /**
     * false pauses the running animations and true resumes them.
     */
    void setActive(boolean active);
}
