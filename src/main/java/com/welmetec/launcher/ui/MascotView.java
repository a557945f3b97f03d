/*
 * Draws an animated mascot as a StackPane holding a glow region, an ImageView and three "z"
 * labels. setPose swaps the pose image, fetched from a static per-pose cache with fallbacks, and
 * rebuilds the idle animations in restartIdle. Those animations are breathing on a shared Scale
 * transform, a glow pulse and, only when sleeping, looping floating z's. hop plays a
 * squash-and-stretch jump on the same Scale and translateY. It stops the idle animations first and
 * rebuilds them when it finishes. setActive pauses or resumes only the idle set.
 */
package com.welmetec.launcher.ui;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.transform.Scale;
import javafx.util.Duration;

/**
 * La mascota del launcher como un actor vivo: posturas, respiración idle,
 * "z" flotantes al dormir, salto al hacer clic o al llamar a jump().
 */
final class MascotView extends StackPane implements Animatable {

    /**
     * Each pose names its PNG base name and a pose whose image is used when that file is missing.
     */
    enum Pose {
        HERO("hero", null),
        SITTING("sentado", null),
        SLEEPING("dormido", null),
        /**
         * Fallbacks only point at constants declared above, which are already initialised when
         * these are built.
         */
        WAVING("saludo", Pose.SITTING),
        JUMPING("salto", Pose.HERO);

        final String file;
        final Pose fallback;

        Pose(String file, Pose fallback) {
            this.file = file;
            this.fallback = fallback;
        }
    }

    /**
     * Shared by every instance; a pose whose image and fallback both load as null gets no entry,
     * because computeIfAbsent stores nothing for null, so it is retried on each call.
     */
    private static final Map<Pose, Image> IMAGES = new EnumMap<>(Pose.class);

    private final ImageView view = new ImageView();
    private final Region glow = new Region();
    /**
     * Pivot is bottom-centre (set in the bounds listener), so breathing and squash scale upward
     * from the feet; both breathing and hop animate this same transform.
     */
    private final Scale breath = new Scale(1, 1);
    /**
     * Holds only the current idle animations; restartIdle replaces them and hop stops them.
     */
    private final List<Animation> idle = new ArrayList<>();
    private final List<Label> sleepZs = new ArrayList<>();
    private final double height;

    private Pose pose;
    /**
     * The latest jump timeline, kept so a new hop can stop a running one.
     */
    private Animation hop;
    private boolean active = true;

    MascotView(Pose initialPose, double height) {
        this.height = height;
        getStyleClass().add("mascot");
        setAlignment(Pos.BOTTOM_CENTER);
        setPickOnBounds(false);

        glow.getStyleClass().add("mascot-glow");
        glow.setMouseTransparent(true);
        // Glow is 1.15 times the height wide and 0.7 times tall: at height 64 that is 73.6 by
        // 44.8.
        glow.setMaxSize(height * 1.15, height * 0.7);
        glow.setPrefSize(height * 1.15, height * 0.7);
        StackPane.setAlignment(glow, Pos.BOTTOM_CENTER);

        view.setFitHeight(height);
        view.setPreserveRatio(true);
        view.setSmooth(true);
        // Recomputed whenever the image bounds change, such as after a pose swap with a different
        // aspect ratio.
        view.layoutBoundsProperty().addListener((o, a, b) -> {
            breath.setPivotX(b.getWidth() / 2);
            breath.setPivotY(b.getHeight());
        });
        view.getTransforms().add(breath);

        getChildren().addAll(glow, view);

        // "z" flotantes para el estado dormido
        for (int i = 0; i < 3; i++) {
            Label z = new Label("z");
            z.getStyleClass().add("mascot-z");
            z.setMouseTransparent(true);
            z.setOpacity(0);
            StackPane.setAlignment(z, Pos.TOP_RIGHT);
            sleepZs.add(z);
            getChildren().add(z);
        }

        setOnMouseEntered(e -> animateHover(true));
        setOnMouseExited(e -> animateHover(false));
        setOnMouseClicked(e -> hop(1));

        // pose is still null here, so this takes setPose's instant path without a fade.
        setPose(initialPose);
    }

    boolean hasImage() {
        return view.getImage() != null;
    }

    Pose getPose() {
        return pose;
    }

    void setPose(Pose newPose) {
        if (newPose == pose) return;
        Image image = loadImage(newPose);
        // No fade when there is no earlier pose or no image showing; otherwise it fades out in 140
        // ms, swaps, then fades in over 220 ms.
        boolean instant = pose == null || view.getImage() == null;
        // Set before the fade completes, so getPose reports the new pose during the transition.
        pose = newPose;
        if (instant) {
            view.setImage(image);
            restartIdle();
            return;
        }
        FadeTransition out = new FadeTransition(Duration.millis(140), view);
        out.setToValue(0);
        out.setOnFinished(e -> {
            view.setImage(image);
            restartIdle();
            FadeTransition in = new FadeTransition(Duration.millis(220), view);
            in.setToValue(1);
            in.play();
        });
        out.play();
    }

    /** Salto (tres veces) y vuelta a la postura anterior. */
    @Override
    public void jump() {
        // jump never changes the pose field; it only swaps the displayed image and restores
        // returnTo's image afterwards.
        Pose returnTo = pose;
        Image jumping = loadImage(Pose.JUMPING);
        // With no jumping image (nor its HERO fallback), the current image keeps showing while it
        // hops.
        if (jumping != null && returnTo != Pose.JUMPING) {
            view.setImage(jumping);
        }
        Animation anim = hop(3);
        // Replaces the restartIdle handler that hop installed, so idle is restarted here after the
        // image is restored.
        anim.setOnFinished(e -> {
            view.setImage(loadImage(returnTo));
            restartIdle();
        });
    }

    @Override
    public void setActive(boolean newActive) {
        if (newActive == active) return;
        active = newActive;
        // Only idle animations react; a running hop keeps playing.
        for (Animation a : idle) {
            if (newActive) a.play();
            else a.pause();
        }
    }

    /**
     * One cycle lasts 580 ms: squash to 0.92 by 90 ms, rise to lift while stretching to 1.04 by
     * 260 ms, land by 430 ms, squash to 0.96 at 500 ms, settle at 580 ms. At height 64 the lift is
     * -7.68 px.
     */
    private Animation hop(int cycles) {
        if (hop != null) hop.stop();
        Duration a = Duration.millis(90);
        Duration b = Duration.millis(260);
        Duration c = Duration.millis(430);
        double lift = -height * 0.12;
        Timeline t = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(view.translateYProperty(), 0),
                        new KeyValue(breath.yProperty(), 1)),
                // anticipación + aplastamiento
                new KeyFrame(a,
                        new KeyValue(breath.yProperty(), 0.92, Interpolator.EASE_OUT),
                        new KeyValue(view.translateYProperty(), 0)),
                // vuelo
                new KeyFrame(b,
                        new KeyValue(view.translateYProperty(), lift, Interpolator.EASE_OUT),
                        new KeyValue(breath.yProperty(), 1.04, Interpolator.EASE_OUT)),
                // caída + aterrizaje con squash
                new KeyFrame(c,
                        new KeyValue(view.translateYProperty(), 0, Interpolator.EASE_IN),
                        new KeyValue(breath.yProperty(), 1, Interpolator.EASE_IN)),
                new KeyFrame(c.add(Duration.millis(70)),
                        new KeyValue(breath.yProperty(), 0.96, Interpolator.EASE_OUT)),
                new KeyFrame(c.add(Duration.millis(150)),
                        new KeyValue(breath.yProperty(), 1, Interpolator.EASE_BOTH))
        );
        t.setCycleCount(cycles);
        t.setOnFinished(e -> restartIdle());
        // Idle breathing drives breath.y too, so it must stop or the two timelines would fight
        // over the scale.
        idle.forEach(Animation::stop);
        hop = t;
        t.play();
        return t;
    }

    /**
     * A fresh 180 ms timeline starts from the current values, so quick enter/exit reverses
     * smoothly: scale 1.04, tilt -2 degrees, glow opacity 1.0 while hovered, else back to 1, 0 and
     * 0.7.
     */
    private void animateHover(boolean over) {
        new Timeline(
                new KeyFrame(Duration.millis(180),
                        new KeyValue(view.scaleXProperty(), over ? 1.04 : 1, Interpolator.EASE_BOTH),
                        new KeyValue(view.scaleYProperty(), over ? 1.04 : 1, Interpolator.EASE_BOTH),
                        new KeyValue(view.rotateProperty(), over ? -2 : 0, Interpolator.EASE_BOTH),
                        new KeyValue(glow.opacityProperty(), over ? 1.0 : 0.7, Interpolator.EASE_BOTH))
        ).play();
    }

    private void restartIdle() {
        // Clears leftovers from a hop or earlier pose so each rebuild starts from the neutral
        // scale and position.
        idle.forEach(Animation::stop);
        idle.clear();
        breath.setX(1);
        breath.setY(1);
        view.setTranslateY(0);

        boolean sleeping = pose == Pose.SLEEPING;
        // With auto-reverse, one full breath is twice this period: 4.4 s asleep, 3.2 s awake.
        Duration period = Duration.seconds(sleeping ? 2.2 : 1.6);

        Timeline breathing = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(breath.yProperty(), 1),
                        new KeyValue(breath.xProperty(), 1)),
                new KeyFrame(period,
                        new KeyValue(breath.yProperty(), sleeping ? 1.035 : 1.022, Interpolator.EASE_BOTH),
                        new KeyValue(breath.xProperty(), sleeping ? 1.010 : 0.996, Interpolator.EASE_BOTH))
        );
        breathing.setAutoReverse(true);
        breathing.setCycleCount(Animation.INDEFINITE);
        idle.add(breathing);

        // brillo de fondo que pulsa en todas las posturas
        Timeline glowPulse = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(glow.opacityProperty(), 0.45)),
                new KeyFrame(Duration.seconds(2.8), new KeyValue(glow.opacityProperty(), 0.85, Interpolator.EASE_BOTH))
        );
        glowPulse.setAutoReverse(true);
        glowPulse.setCycleCount(Animation.INDEFINITE);
        idle.add(glowPulse);

        // Each z waits 0.8·i s, rises and fades for 2.4 s, then pauses 0.8·(n−1−i) s. With three
        // z's every loop lasts 4.0 s (i=0: 0+2.4+1.6; i=2: 1.6+2.4+0), so they stay 0.8 s apart.
        for (int i = 0; i < sleepZs.size(); i++) {
            Label z = sleepZs.get(i);
            // Reset on every rebuild, so the z's stay hidden in any non-sleeping pose.
            z.setOpacity(0);
            if (!sleeping) continue;
            final double dx = -height * 0.25;
            z.setTranslateX(dx);
            TranslateTransition rise = new TranslateTransition(Duration.seconds(2.4), z);
            // At height 64 the z's start 22.4 px down and end 3.2 px up, shifted 16 px left.
            rise.setFromY(height * 0.35);
            rise.setToY(-height * 0.05);
            FadeTransition fade = new FadeTransition(Duration.seconds(2.4), z);
            fade.setFromValue(0.9);
            fade.setToValue(0);
            ParallelTransition zAnim = new ParallelTransition(rise, fade);
            SequentialTransition loop = new SequentialTransition(
                    new PauseTransition(Duration.seconds(0.8 * i)),
                    zAnim,
                    new PauseTransition(Duration.seconds(0.8 * (sleepZs.size() - 1 - i))));
            loop.setCycleCount(Animation.INDEFINITE);
            idle.add(loop);
        }

        // Built but left stopped while inactive; setActive(true) starts them later.
        if (active) idle.forEach(Animation::play);
    }

    private static Image loadImage(Pose p) {
        return IMAGES.computeIfAbsent(p, key -> {
            Image img = UiHelpers.loadImage("/branding/mascota/" + key.file + ".png");
            // The fallback image is cached under this pose too; WAVING with no file reuses
            // SITTING's image.
            if (img == null && key.fallback != null) img = loadImage(key.fallback);
            return img;
        });
    }
}
