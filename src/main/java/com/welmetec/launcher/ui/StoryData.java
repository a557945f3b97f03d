package com.welmetec.launcher.ui;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.welmetec.launcher.model.Json;

/** Línea de tiempo de la vista Historia, cargada desde el recurso historia/historia.json. */
final class StoryData {

    static final class Phase {
        String id;
        String name;
        int year;
        List<String> colors = List.of();
    }

    static final class StoryEvent {
        String id;
        String name;
        String by;
        String phase;
        String month;
        String mood;
        List<String> memories = List.of();
    }

    List<String> intro = List.of();
    List<String> next = List.of();
    List<Phase> phases = List.of();
    List<StoryEvent> events = List.of();

    /** {@code null} si el archivo falta o es ilegible: la vista se queda sin historia, sin fallar. */
    static StoryData load() {
        try (InputStream in = StoryData.class.getResourceAsStream("/historia/historia.json")) {
            if (in == null) return null;
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            StoryData data = Json.fromJson(text, StoryData.class);
            // Needs at least one event and a non-null phases list. phases may still be empty.
            return data != null && data.events != null && !data.events.isEmpty() && data.phases != null
                    ? data : null;
        } catch (Exception ex) {
            return null;
        }
    }

    Phase phaseById(String id) {
        // An unknown id falls back to the first phase, so phases must not be empty then, or get(0)
        // throws.
        return phases.stream().filter(phase -> phase.id.equals(id)).findFirst().orElse(phases.get(0));
    }
}
