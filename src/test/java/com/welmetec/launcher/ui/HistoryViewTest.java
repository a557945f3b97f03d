/*
 * Drives one HistoryView step on a real stage: it checks the opening event text, fires "Empezar",
 * waits for the memory label to fill, and then fires "Cerrar". The memories map and the two
 * counters are the state and callbacks handed to the view, and the test reads them back once the
 * UI settles. Every call that touches nodes goes through Fx.call or Fx.run, so it runs on the
 * JavaFX thread.
 */
package com.welmetec.launcher.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** La historia: Nox camina a cada evento, cuenta el recuerdo siguiente al de la última vez y se cierra. */
class HistoryViewTest {

    @BeforeAll
    static void startFx() {
        Fx.start();
    }

    @Test
    void noxWalksToTheEventAndTellsTheNextMemory() throws Exception {
        // Copied into a HashMap because the view must raise "primera-noche" from 0 to 1, and the
        // map from Map.of cannot be changed.
        Map<String, Integer> memories = new HashMap<>(Map.of("primera-noche", 0));
        AtomicInteger saved = new AtomicInteger();
        AtomicInteger closed = new AtomicInteger();
        StoryData story = StoryData.load();
        // Unlike StoryData, SideNox is loaded on the JavaFX thread.
        SideNox nox = Fx.call(() -> SideNox.load(104));
        assertNotNull(story);
        assertNotNull(nox);

        HistoryView view = Fx.call(() -> {
            // Each callback adds one, so the checks below expect exactly one save and one close.
            HistoryView history = new HistoryView(story, nox, memories, saved::incrementAndGet, closed::incrementAndGet);
            UiHelpers.setTheme("#e0703a", "#14110f");
            UiHelpers.applyStyle(history);
            Stage stage = new Stage();
            stage.setScene(new Scene(history, 900, 600));
            stage.show();
            history.show();
            return history;
        });
        assertTrue(Fx.call(() -> Fx.texts(view, ".history-event").get(0)).startsWith("Soy Nox."));

        // The pose is read in the same FX task as the click, so it sees WALK before the walk ends;
        // the SIT check further down comes only after the memory has appeared.
        assertEquals(SideNox.Pose.WALK, Fx.call(() -> {
            Fx.labeled(view, Button.class, "Empezar").fire();
            return nox.currentPose();
        }));
        // The memory arrives asynchronously after the walk, so an empty label maps to null and
        // waitFor keeps polling.
        String memory = Fx.waitFor(() -> {
            String text = ((Label) view.lookup(".history-memory")).getText();
            return text.isEmpty() ? null : text;
        });
        assertEquals("«Construimos la primera casa bajo la lluvia.»", memory);
        assertEquals(1, memories.get("primera-noche"));
        assertEquals(1, saved.get());
        assertEquals(SideNox.Pose.SIT, Fx.call(nox::currentPose));
        assertEquals("Los orígenes · 2024", Fx.call(() -> Fx.texts(view, ".history-phase").get(0)));

        Fx.run(() -> Fx.labeled(view, Button.class, "Cerrar").fire());
        assertEquals(1, closed.get());
        // Fx.start turns off implicit exit, so the stage has to be hidden here or it stays open
        // after the test.
        Fx.run(() -> view.getScene().getWindow().hide());
    }
}
