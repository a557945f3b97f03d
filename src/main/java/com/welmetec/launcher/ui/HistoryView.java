/*
 * Steps a JavaFX panel through a story: the intro text, then one event per button press, then the
 * closing text, while the sprite walks along a track to each event's marker. An AnimationTimer
 * calls tick every frame, and tick moves the sprite toward targetX while it is in the walk pose.
 * On arrival, arrive picks a pose, shows the next memory in rotation and re-enables the button.
 * next and arrive share index and targetX, and layoutTrack reads both to reposition everything on
 * resize. The memories map belongs to the caller and save runs after each change; show fades the
 * panel in and starts the timer.
 */
package com.welmetec.launcher.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.animation.AnimationTimer;
import javafx.animation.FadeTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * La historia contada por Nox: la introducción, luego cada evento de la línea de tiempo
 * con su fase y uno de sus recuerdos, y el cierre. Nox camina de evento en evento y se
 * sienta o salta al llegar.
 */
final class HistoryView extends StackPane {

    private static final double WALK_SPEED = 320;  // píxeles por segundo
    /**
     * Horizontal inset at each end of the track: eventX puts the first event's centre at MARGIN
     * and the last at width minus MARGIN.
     */
    private static final double MARGIN = 70;

    private final StoryData story;
    private final SideNox nox;
    /**
     * Event id to the index of the memory last shown for it, read and updated by arrive so that
     * each visit shows the next one; save persists it.
     */
    private final Map<String, Integer> memories;
    private final Runnable save;
    private final Pane track = new Pane();
    private final Region ground = new Region();
    private final Label phaseLabel = new Label();
    private final Label eventLabel = new Label();
    private final Label memoryLabel = new Label();
    /**
     * One label per event, in the same order as story.events, so markers.get(i) is placed at
     * eventX(i).
     */
    private final List<Label> markers = new ArrayList<>();
    private final Button nextButton = new Button("Empezar");
    private final AnimationTimer timer;

    private int index = -1;       // -1 = introducción; events.size() = final
    private double targetX = -1;  // centro del evento al que camina Nox, o -1 si está quieto
    /**
     * Timestamp in nanoseconds of the previous frame, where 0 means there was none, so the first
     * frame after a start or resume moves nothing.
     */
    private long lastTick;
    /**
     * Whether the timer may run; show starts it only while this is true, and setActive toggles it.
     */
    private boolean active = true;

    HistoryView(StoryData story, SideNox nox, Map<String, Integer> memories, Runnable save, Runnable onClose) {
        this.story = story;
        this.nox = nox;
        this.memories = memories;
        this.save = save;
        getStyleClass().add("history-view");
        setOpacity(0);
        timer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                // Converts the nanosecond gap to seconds, or gives 0 on the first frame after
                // lastTick was reset.
                double seconds = lastTick == 0 ? 0 : (now - lastTick) / 1e9;
                lastTick = now;
                // Capped at 0.1 s so that a stalled frame cannot jump the sprite: after a 2 s
                // stall it walks at most 32 px instead of 640.
                tick(Math.min(seconds, 0.1));
            }
        };

        Label title = new Label("HISTORIA");
        title.getStyleClass().add("card-title");
        Button close = new Button("Cerrar");
        close.getStyleClass().add("flat-button");
        close.setOnAction(e -> {
            // The timer is stopped first so it does not keep animating the sprite after the view
            // closes.
            timer.stop();
            onClose.run();
        });
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox top = new HBox(12, title, grow, close);
        top.setAlignment(Pos.CENTER_LEFT);

        phaseLabel.getStyleClass().add("history-phase");
        eventLabel.getStyleClass().add("history-event");
        eventLabel.setWrapText(true);
        memoryLabel.getStyleClass().add("history-memory");
        memoryLabel.setWrapText(true);
        VBox text = new VBox(8, phaseLabel, eventLabel, memoryLabel);
        // Keeps each label at its preferred height so that wrapped text is not squeezed when the
        // VBox is short of space.
        text.getChildren().forEach(label -> ((Label) label).setMinHeight(Region.USE_PREF_SIZE));
        text.setAlignment(Pos.TOP_LEFT);

        ground.getStyleClass().add("history-ground");
        ground.setPrefHeight(3);
        // Room for the sprite standing above the ground line, plus the markers that layoutTrack
        // puts below it.
        track.setMinHeight(nox.getFitHeight() + 70);
        track.getChildren().add(ground);
        for (StoryData.StoryEvent event : story.events) {
            Label marker = new Label(event.name);
            marker.getStyleClass().add("history-marker");
            markers.add(marker);
            track.getChildren().add(marker);
        }
        // Added last so the sprite is drawn over the ground and the markers.
        track.getChildren().add(nox);
        // Event positions depend on the track's size, so any resize lays everything out again.
        track.widthProperty().addListener((o, was, now) -> layoutTrack());
        track.heightProperty().addListener((o, was, now) -> layoutTrack());

        nextButton.getStyleClass().add("accent-button");
        nextButton.setOnAction(e -> next());
        HBox bottom = new HBox(nextButton);
        bottom.setAlignment(Pos.CENTER_RIGHT);

        VBox content = new VBox(16, top, text, track, bottom);
        VBox.setVgrow(text, Priority.ALWAYS);
        content.getStyleClass().add("card");
        content.setPadding(new Insets(24));
        BorderPane frame = new BorderPane(content);
        frame.setPadding(new Insets(24));
        getChildren().add(frame);
    }

    /** Aparece con la introducción y pone a Nox sentado al principio del camino. */
    void show() {
        showText(story.intro);
        nox.playPose(SideNox.Pose.SIT);
        nox.setFacing(1);
        FadeTransition in = new FadeTransition(Duration.millis(250), this);
        in.setToValue(1);
        in.play();
        // If the view was paused before show, the timer waits for setActive(true).
        if (active) timer.start();
    }

    /** Pausa o reanuda la animación (por ejemplo, con la ventana minimizada). */
    void setActive(boolean newActive) {
        if (newActive == active) return;
        active = newActive;
        // Resetting lastTick makes the first frame after a resume count as 0 seconds instead of
        // the whole paused time.
        lastTick = 0;
        if (newActive) timer.start();
        else timer.stop();
    }

    /** La introducción o el cierre: solo texto, sin fase ni recuerdo. */
    private void showText(List<String> paragraphs) {
        phaseLabel.setText("");
        eventLabel.setText(String.join("\n\n", paragraphs));
        memoryLabel.setText("");
    }

    /** Camina al evento siguiente; tras el último, muestra el cierre de la historia. */
    private void next() {
        // Once the closing is shown, index equals events.size() and further presses do nothing.
        if (index >= story.events.size()) return;
        index++;
        // One step past the last event shows the closing text; the sprite sits wherever it stands
        // and the button stays disabled.
        if (index == story.events.size()) {
            targetX = -1;
            nox.playPose(SideNox.Pose.SIT);
            showText(story.next);
            nextButton.setDisable(true);
            return;
        }
        // Disabled while walking; arrive enables it again.
        nextButton.setDisable(true);
        StoryData.StoryEvent event = story.events.get(index);
        StoryData.Phase phase = story.phaseById(event.phase);
        phaseLabel.setText(phase.name + " · " + phase.year);
        // With no colours listed, the label keeps the colour set for an earlier phase; parseColor
        // turns an unparseable value into white.
        if (!phase.colors.isEmpty()) {
            phaseLabel.setTextFill(parseColor(phase.colors.get(0)));
        }
        eventLabel.setText(event.name + (event.month == null ? "" : " — " + event.month)
                + (event.by == null ? "" : "\npor " + event.by));
        memoryLabel.setText("");
        targetX = eventX(index);
        double center = nox.getLayoutX() + nox.scaledWidth() / 2;
        // Faces toward the target, comparing it with the sprite's current centre.
        nox.setFacing(targetX < center ? -1 : 1);
        nox.playPose(SideNox.Pose.WALK);
    }

    private void tick(double seconds) {
        switch (nox.currentPose()) {
            case WALK -> {
                // With no target (−1), the walk pose does not move the sprite.
                if (targetX < 0) return;
                double center = nox.getLayoutX() + nox.scaledWidth() / 2;
                // Signed step of speed × time, capped at the remaining distance so it never
                // overshoots: centre 100, target 300 and 1/60 s give +5.33 px.
                double step = Math.copySign(Math.min(WALK_SPEED * seconds, Math.abs(targetX - center)),
                        targetX - center);
                nox.setLayoutX(nox.getLayoutX() + step);
                nox.walkBy(step);
                // Because the step is capped at the remaining distance, the last step lands on the
                // target and the 0.5 px test triggers arrive exactly once.
                if (Math.abs(targetX - center - step) < 0.5) arrive();
            }
            case JUMP -> {
                nox.advance(seconds);
                // Switching to SIT when the jump ends sends later frames to the SIT branch.
                if (nox.isJumpFinished()) nox.playPose(SideNox.Pose.SIT);
            }
            case SIT -> nox.advance(seconds);
        }
    }

    /** Nox llega al evento: salta si el recuerdo es alegre, si no se sienta, y cuenta un recuerdo. */
    private void arrive() {
        // Clearing the target stops tick from walking and lets layoutTrack recentre the sprite on
        // this event after a resize.
        targetX = -1;
        StoryData.StoryEvent event = story.events.get(index);
        nox.playPose("alegre".equals(event.mood) ? SideNox.Pose.JUMP : SideNox.Pose.SIT);
        List<String> texts = event.memories == null ? List.of() : event.memories;
        if (!texts.isEmpty()) {
            // Rotates through the memories, starting at 0 when none was stored: with 3 memories, a
            // stored 2 wraps to 0, and the modulo also keeps an out-of-range stored 5 in range (6
            // % 3 = 0).
            int shown = (memories.getOrDefault(event.id, -1) + 1) % texts.size();
            memories.put(event.id, shown);
            memoryLabel.setText("«" + texts.get(shown) + "»");
            // Saves only when the map changed, that is, when the event has memories.
            save.run();
        }
        // The last event's button reads "Final" because its next press shows the closing.
        nextButton.setText(index + 1 < story.events.size() ? "Siguiente" : "Final");
        nextButton.setDisable(false);
    }

    /** Centro horizontal del evento {@code i}, repartidos a lo ancho del camino. */
    private double eventX(int i) {
        int count = story.events.size();
        // Clamped so that a track narrower than both margins gives 0 instead of a negative width.
        double usable = Math.max(0, track.getWidth() - 2 * MARGIN);
        // A single event is centred; otherwise the events are spread evenly: width 740 with 4
        // events gives usable 600 and centres 70, 270, 470 and 670.
        return MARGIN + (count <= 1 ? usable / 2 : usable * i / (count - 1));
    }

    /** El suelo y Nox de pie sobre él, según la línea del suelo de su hoja de sprites. */
    private void layoutTrack() {
        double floorY = track.getHeight() - 10;
        ground.resizeRelocate(0, floorY, track.getWidth(), 3);
        // Puts the point at fraction nox.floor of the sprite's height onto the ground line.
        nox.setLayoutY(floorY - nox.getFitHeight() * nox.floor);
        for (int i = 0; i < markers.size(); i++) {
            Label marker = markers.get(i);
            // Sized before its width is read, so that centring uses the current text.
            marker.autosize();
            marker.relocate(eventX(i) - marker.getWidth() / 2, floorY + 4);
        }
        // Before the first event, the sprite stands with its right edge at MARGIN (never left of
        // 0). When it is resting at an event, it is recentred on that event. While it walks, tick
        // owns its x position, and after the closing it stays where it is.
        if (index < 0) {
            nox.setLayoutX(Math.max(0, MARGIN - nox.scaledWidth()));
        } else if (targetX < 0 && index < story.events.size()) {
            nox.setLayoutX(eventX(index) - nox.scaledWidth() / 2);
        }
    }

    private static Color parseColor(String value) {
        try {
            // Color.web throws IllegalArgumentException for a value it cannot parse, and white is
            // used instead.
            return Color.web(value);
        } catch (IllegalArgumentException invalid) {
            return Color.WHITE;
        }
    }
}
