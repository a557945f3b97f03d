/*
 * Wraps one shared Gson instance: the readers turn parse failures into IOException, and the writer
 * replaces a file through a temporary sibling so the target never holds partial JSON.
 */
package com.welmetec.launcher.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Gson helpers and atomic JSON writes (temp file + move). */
public final class Json {
    /** Pretty-printed gson with HTML escaping disabled. */
    public static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private Json() {
    }

    public static <T> T readFile(Path path, Class<T> type) throws IOException {
        try {
            // Both readers report malformed JSON as IOException, so callers handle parse and read
            // errors the same way.
            return GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), type);
        } catch (JsonParseException exception) {
            throw new IOException("Invalid JSON in " + path + ": " + exception.getMessage(), exception);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) throws IOException {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException exception) {
            throw new IOException("Invalid JSON: " + exception.getMessage(), exception);
        }
    }

    /** Serializes {@code value} into {@code path} atomically. */
    public static void writeAtomically(Path path, Object value) throws IOException {
        // The path is made absolute first so that a bare file name still has a parent directory to
        // create.
        Files.createDirectories(path.toAbsolutePath().getParent());
        // The temp file sits in the same directory, so the move stays on one file system and can
        // be atomic.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(value), StandardCharsets.UTF_8);
        // Readers see either the old or the new content; if the file system cannot move
        // atomically, this throws and the target is left unchanged.
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
