/*
 * Shows a character whose pose is drawn from one of three sprite sheets. The loader reads per-pose
 * frame count, fps and columns plus a shared frame size from a properties file, and returns null
 * when any image or value is missing or invalid. Nothing here runs a timer: the caller moves the
 * fractional frame playhead with advance() or walkBy(), and each call recomputes the viewport from
 * the current pose's sheet.
 */
package com.welmetec.launcher.ui;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import javafx.geometry.Rectangle2D;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

/** Nox caminando, sentado o saltando, animado desde sus hojas de sprites. */
final class SideNox extends ImageView {

    enum Pose { WALK, SIT, JUMP }
    private record Sheet(Image image, int frames, double fps, int columns) {}

    private final Map<Pose, Sheet> sheets;
    private final int frameWidth;
    private final int frameHeight;
    final double floor;
    private Pose clip;
    /**
     * Fractional playhead, so small time or distance steps accumulate across calls before the
     * shown frame changes.
     */
    private double frame;

    private SideNox(Map<Pose, Sheet> sheets, int frameWidth, int frameHeight, double floor, double height) {
        this.sheets = sheets;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.floor = floor;
        setFitHeight(height);
        setPreserveRatio(true);
        setSmooth(true);
        setMouseTransparent(true);
        setEffect(new DropShadow(18.0, Color.rgb(222, 162, 54, 0.55)));
        // clip is still null here, so this call always takes effect and sets the first image and
        // viewport.
        playPose(Pose.SIT);
    }

    /** null si falta la configuración o algún sprite, o si sus valores no son válidos. */
    static SideNox load(double height) {
        Properties config = new Properties();
        try (InputStream in = SideNox.class.getResourceAsStream("/historia/nox/nox.properties")) {
            if (in == null) return null;
            config.load(in);
            Map<Pose, Sheet> sheets = new EnumMap<>(Pose.class);
            for (Pose pose : Pose.values()) {
                String name = pose.name().toLowerCase();
                Image image = UiHelpers.loadImage("/historia/nox/" + name + ".png");
                if (image == null) return null;
                sheets.put(pose, new Sheet(image,
                        Integer.parseInt(config.getProperty(name + ".frames").trim()),
                        Double.parseDouble(config.getProperty(name + ".fps").trim()),
                        Integer.parseInt(config.getProperty(name + ".columns").trim())));
            }
            // floor falls back to 1 when the key is absent, while every other key is required.
            return new SideNox(sheets,
                    Integer.parseInt(config.getProperty("frameWidth").trim()),
                    Integer.parseInt(config.getProperty("frameHeight").trim()),
                    Double.parseDouble(config.getProperty("floor", "1").trim()), height);
        } catch (Exception invalid) {
            return null;
        }
    }

    Pose currentPose() { return clip; }

    /** Ancho mostrado de Nox según la altura ajustada. */
    double scaledWidth() {
        // For example, fit height 120 with 64×96 frames gives a width of 80.
        return getFitHeight() * frameWidth / frameHeight;
    }

    void playPose(Pose pose) {
        // Repeating the current pose is ignored, so calling this every tick does not restart the
        // animation.
        if (pose == clip) return;
        clip = pose;
        frame = 0;
        setImage(sheets.get(pose).image);
        updateViewport();
    }

    void setFacing(int direction) {
        // Mirrors the image horizontally; zero counts as facing right.
        setScaleX(direction < 0 ? -1 : 1);
    }

    void advance(double seconds) {
        Sheet sheet = sheets.get(clip);
        // The jump holds on its last frame instead of wrapping, which is what isJumpFinished
        // detects; other poses loop.
        frame = clip == Pose.JUMP ? Math.min(sheet.frames - 1, frame + sheet.fps * seconds)
                : (frame + sheet.fps * seconds) % sheet.frames;
        updateViewport();
    }

    /** Avanza el ciclo de caminar según la distancia recorrida: un ciclo por cada medio ancho de Nox. */
    void walkBy(double pixels) {
        Sheet sheet = sheets.get(Pose.WALK);
        // With a scaled width of 80 and 8 walk frames, moving 10 px advances 10 / 40 · 8 = 2
        // frames; direction does not matter.
        frame = (frame + Math.abs(pixels) / (scaledWidth() * 0.5) * sheet.frames) % sheet.frames;
        updateViewport();
    }

    boolean isJumpFinished() {
        return clip == Pose.JUMP && frame >= sheets.get(Pose.JUMP).frames - 1;
    }

    private void updateViewport() {
        Sheet sheet = sheets.get(clip);
        // Truncating the playhead picks the frame whose time slot it is in.
        int index = (int) frame;
        setViewport(new Rectangle2D((index % sheet.columns) * frameWidth,
                (index / sheet.columns) * frameHeight, frameWidth, frameHeight));
    }
}
