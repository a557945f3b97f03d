/*
 * Loads a version JSON and every ancestor reached through `inheritsFrom`, child first, then
 * flattens the chain into final fields. Single values come from the nearest file that defines
 * them. Libraries are merged by key, and the child's entry wins. Argument arrays are concatenated
 * from base to child. The JAR paths are computed both for the requested version and for the root
 * base.
 */
package com.welmetec.launcher.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ResolvedVersion {
    public final String id;
    public final String baseId;
    public final String mainClass;
    public final String type;
    public final String legacyArguments;
    public final JsonArray jvmArguments = new JsonArray();
    public final JsonArray gameArguments = new JsonArray();
    public final JsonObject assetIndex;
    public final JsonObject logging;
    public final String javaComponent;
    public final int javaMajor;
    public final List<Library> libraries;
    public final Path jar;
    public final Path baseJar;

    /**
     * `chain.get(0)` is the requested version and the last element is the root with no
     * `inheritsFrom`. With a single file, both are the same object.
     */
    private ResolvedVersion(Path versionsRoot, List<JsonObject> chain) {
        JsonObject child = chain.get(0);
        JsonObject base = chain.get(chain.size() - 1);
        id = child.get("id").getAsString();
        baseId = base.get("id").getAsString();
        mainClass = findString(chain, "mainClass");
        type = findString(chain, "type");
        legacyArguments = findString(chain, "minecraftArguments");
        assetIndex = findObject(chain, "assetIndex");
        logging = findObject(chain, "logging");
        JsonObject javaVersion = findObject(chain, "javaVersion");
        // Without `javaVersion`, the component defaults to "jre-legacy" and the major version
        // defaults to 8.
        javaComponent = javaVersion != null && javaVersion.has("component")
                ? javaVersion.get("component").getAsString()
                : "jre-legacy";
        javaMajor = javaVersion != null && javaVersion.has("majorVersion")
                ? javaVersion.get("majorVersion").getAsInt()
                : 8;

        // Insertion order puts the child's libraries first. `putIfAbsent` means a base library
        // whose key the child already listed is dropped.
        Map<String, Library> merged = new LinkedHashMap<>();
        for (JsonObject object : chain) {
            if (!object.has("libraries")) continue;
            for (JsonElement element : object.getAsJsonArray("libraries")) {
                Library library = new Library(element.getAsJsonObject());
                merged.putIfAbsent(library.key, library);
            }
        }
        libraries = new ArrayList<>(merged.values());

        // Walks from base to child, so base arguments come first and the child's are appended.
        // Nothing is deduplicated.
        for (int i = chain.size() - 1; i >= 0; i--) {
            JsonObject object = chain.get(i);
            if (!object.has("arguments")) continue;
            JsonObject arguments = object.getAsJsonObject("arguments");
            if (arguments.has("jvm")) jvmArguments.addAll(arguments.getAsJsonArray("jvm"));
            if (arguments.has("game")) gameArguments.addAll(arguments.getAsJsonArray("game"));
        }

        // A `jar` key lets a version reuse another version's JAR. Otherwise the version's own id
        // is used.
        String jarId = child.has("jar") ? child.get("jar").getAsString() : id;
        String baseJarId = base.has("jar") ? base.get("jar").getAsString() : baseId;
        jar = versionsRoot.resolve(jarId).resolve(jarId + ".jar");
        baseJar = versionsRoot.resolve(baseJarId).resolve(baseJarId + ".jar");
    }

    public static ResolvedVersion load(Path versionsRoot, String requestedId) throws IOException {
        List<JsonObject> chain = new ArrayList<>();
        String currentId = requestedId;
        while (currentId != null) {
            // The check runs before each read, so at most 9 files load. A cycle or a deeper chain
            // throws on the tenth.
            if (chain.size() > 8) {
                throw new IOException("Version inheritance loop at " + currentId);
            }
            Path path = versionsRoot.resolve(currentId).resolve(currentId + ".json");
            if (!Files.isRegularFile(path)) {
                throw new IOException("Missing version file " + path);
            }
            JsonObject object = JsonParser
                    .parseString(Files.readString(path))
                    .getAsJsonObject();
            chain.add(object);
            currentId = object.has("inheritsFrom")
                    ? object.get("inheritsFrom").getAsString()
                    : null;
        }
        return new ResolvedVersion(versionsRoot, chain);
    }

    /**
     * Searches child first and accepts only primitives, so an array or object under the same name
     * is skipped. Returns null when no file has a primitive value for the name.
     */
    private static String findString(List<JsonObject> chain, String name) {
        for (JsonObject object : chain) {
            if (object.has(name) && object.get(name).isJsonPrimitive()) {
                return object.get(name).getAsString();
            }
        }
        return null;
    }

    /**
     * Same child-first search as `findString`, but it accepts only JSON objects.
     */
    private static JsonObject findObject(List<JsonObject> chain, String name) {
        for (JsonObject object : chain) {
            if (object.has(name) && object.get(name).isJsonObject()) {
                return object.getAsJsonObject(name);
            }
        }
        return null;
    }
}
