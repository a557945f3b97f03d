/*
 * Plays a sprite-sheet animation that loops on a timer and reacts to the mouse, with a glow region
 * layered under the image. The static factory reads the sheet image and a properties file, and it
 * yields null instead of throwing when either is missing or a value fails to parse. A Timeline
 * advances the shared current frame index at the configured fps, and clicks or jump() move that
 * same index so looping continues from the new frame.
 */
package com.welmetec.launcher.ui;

import java.io.InputStream;
import java.util.Properties;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/** Mascota animada: reproduce su hoja de sprites en bucle, se agranda al pasar el cursor y "ladra" al clic. */
final class Mascot extends StackPane implements Animatable {

    /**
     * Converted to a frame index by frameIndexAt, so the frame it reaches depends on the sheet's
     * fps.
     */
    private static final double BARK_AT = 6.0;     // segundo de la animación en que ladra.
    private static final double JUMP_AT = 9.3;     // segundo de la animación en mitad del salto.

    private final ImageView view;
    private final Region glow = new Region();
    private final Timeline player;
    private final int frameWidth;
    private final int frameHeight;
    private final int columns;
    private final int frames;
    private final double fps;
    /**
     * Current frame index, shared by the looping timeline, clicks and jump(); the next tick
     * continues from it.
     */
    private int frame;
    /**
     * Starts true because the constructor already calls player.play().
     */
    private boolean active = true;

    /** {@code null} si faltan los recursos o no son válidos. */
    static Mascot create(double size) {
        Image sprite = UiHelpers.loadImage("/branding/mascota/animada.png");
        Properties sheet = new Properties();
        try (InputStream in = Mascot.class.getResourceAsStream("/branding/mascota/animada.properties")) {
            // Checked inside the try so the stream is still closed when the image failed to load.
            if (sprite == null || in == null) return null;
            sheet.load(in);
            return new Mascot(sprite, sheet, size);
        } catch (Exception invalid) {
            // A missing key makes trim() throw and a bad number makes parse throw; both end up
            // here as null.
            return null;
        }
    }

    private Mascot(Image sprite, Properties sheet, double size) {
        frameWidth = Integer.parseInt(sheet.getProperty("frameWidth").trim());
        frameHeight = Integer.parseInt(sheet.getProperty("frameHeight").trim());
        columns = Integer.parseInt(sheet.getProperty("columns").trim());
        frames = Integer.parseInt(sheet.getProperty("frames").trim());
        fps = Double.parseDouble(sheet.getProperty("fps").trim());

        getStyleClass().add("mascot");
        setAlignment(Pos.BOTTOM_CENTER);
        // Only the visible children take mouse events, not the empty area of the pane's bounds.
        setPickOnBounds(false);

        glow.getStyleClass().add("mascot-glow");
        glow.setMouseTransparent(true);
        glow.setMaxSize(size * 1.0, size * 0.45);
        glow.setPrefSize(size * 1.0, size * 0.45);
        glow.setOpacity(0.7);

        view = new ImageView(sprite);
        view.setFitHeight(size);
        view.setPreserveRatio(true);
        view.setSmooth(true);
        getChildren().addAll(glow, view);
        showFrame(0);

        // One key frame lasting 1/fps seconds, repeated forever, moves one frame per cycle and
        // wraps at the frame count.
        player = new Timeline(new KeyFrame(Duration.seconds(1.0 / fps),
                e -> showFrame((frame + 1) % frames)));
        player.setCycleCount(Animation.INDEFINITE);
        player.play();

        setOnMouseEntered(e -> animateHover(true));
        setOnMouseExited(e -> animateHover(false));
        setOnMouseClicked(e -> showFrame(frameIndexAt(BARK_AT)));
    }

    @Override
    public void jump() {
        showFrame(frameIndexAt(JUMP_AT));
    }

    @Override
    public void setActive(boolean shown) {
        if (shown == active) return;
        active = shown;
        if (shown) player.play();
        else player.pause();
    }

    private int frameIndexAt(double seconds) {
        // For example, at fps 12 the bark time 6.0 s gives frame 72, then wrapped by the frame
        // count.
        return (int) Math.round(seconds * fps) % frames;
    }

    private void showFrame(int frameIndex) {
        frame = frameIndex;
        // Rows fill left to right: with 8 columns, frame 10 is column 2 and row 1, so x =
        // 2·frameWidth and y = frameHeight.
        view.setViewport(new Rectangle2D(
                (frameIndex % columns) * frameWidth,
                (frameIndex / columns) * frameHeight,
                frameWidth, frameHeight));
    }

    private void animateHover(boolean hovered) {
        // A new 180 ms timeline starts from the current scale and opacity, so leaving mid-grow
        // eases back smoothly.
        new Timeline(new KeyFrame(Duration.millis(180),
                new KeyValue(view.scaleXProperty(), hovered ? 1.04 : 1.0, Interpolator.EASE_BOTH),
                new KeyValue(view.scaleYProperty(), hovered ? 1.04 : 1.0, Interpolator.EASE_BOTH),
                new KeyValue(glow.opacityProperty(), hovered ? 1.0 : 0.7, Interpolator.EASE_BOTH))).play();
    }
}
