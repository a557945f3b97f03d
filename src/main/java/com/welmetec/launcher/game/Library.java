/*
 * Parses one library entry of a version JSON into its install path, download URL, checksum and
 * size. Explicit downloads.artifact data is used when present. Otherwise the path is built from
 * the colon-separated name and joined to a base URL. The raw JSON is kept so that isAllowed,
 * getNativeClassifier and isDownloadable can answer later from the same entry.
 */
package com.welmetec.launcher.game;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Map;

/** Librería resuelta: ruta en disco, URL de descarga y verificación. */
public final class Library {
    public final String name;       // group:artifact:version[:classifier]
    public final String key;        // group:artifact[:classifier], sin versión
    public final String path;       // ruta relativa dentro de libraries/
    public final String url;
    public final String sha1;
    public final long size;
    /**
     * Kept so rule checks and native lookups can read fields the constructor does not copy out.
     */
    public final JsonObject json;

    public Library(JsonObject json) {
        this.json = json;
        this.name = json.get("name").getAsString();

        // The name needs at least group and artifact parts. With fewer, parts[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = name.split(":");
        String extension = "jar";
        String last = parts[parts.length - 1];
        // A suffix after '@' sets the file extension, e.g. "com.example:util:1.2@zip" gives
        // util-1.2.zip instead of a jar.
        if (last.contains("@")) {
            extension = last.substring(last.indexOf('@') + 1);
            parts[parts.length - 1] = last.substring(0, last.indexOf('@'));
        }
        String group = parts[0], artifact = parts[1];
        String version = parts.length > 2 ? parts[2] : "";
        String classifier = parts.length > 3 ? parts[3] : "";
        this.key = group + ":" + artifact + (classifier.isEmpty() ? "" : ":" + classifier);

        // Example: "com.example:util:1.2:extra" gives key "com.example:util:extra" and path
        // "com/example/util/1.2/util-1.2-extra.jar".
        String defaultPath = group.replace('.', '/') + "/" + artifact + "/" + version + "/"
            + artifact + "-" + version + (classifier.isEmpty() ? "" : "-" + classifier) + "." + extension;

        JsonObject artifactObj = null;
        if (json.has("downloads") && json.getAsJsonObject("downloads").has("artifact")) {
            artifactObj = json.getAsJsonObject("downloads").getAsJsonObject("artifact");
        }

        if (artifactObj != null) {
            // Missing sha1 or url become empty strings, and a missing size becomes 0.
            this.path = artifactObj.has("path") ? artifactObj.get("path").getAsString() : defaultPath;
            this.url = artifactObj.has("url") ? artifactObj.get("url").getAsString() : "";
            this.sha1 = artifactObj.has("sha1") ? artifactObj.get("sha1").getAsString() : "";
            this.size = artifactObj.has("size") ? artifactObj.get("size").getAsLong() : 0;
        } else {
            this.path = defaultPath;
            String base = json.has("url") ? json.get("url").getAsString() : "https://libraries.minecraft.net/";
            if (!base.endsWith("/")) base += "/";
            // Natives entries without their own url get no artifact URL. Their files come from
            // classifiers instead.
            this.url = (json.has("natives") && !json.has("url")) ? "" : base + defaultPath;
            this.sha1 = json.has("sha1") ? json.get("sha1").getAsString() : "";
            this.size = json.has("size") ? json.get("size").getAsLong() : 0;
        }
    }

    public boolean isAllowed(Map<String, Boolean> features) {
        // clientreq set to false excludes the library before any rules are checked.
        if (json.has("clientreq") && !json.get("clientreq").getAsBoolean()) return false;
        return RuleEvaluator.isAllowed(json.getAsJsonArray("rules"), features);
    }

    public boolean hasNatives() { return json.has("natives"); }

    /** Objeto {path,url,sha1,size} del classifier nativo para el SO actual, o null. */
    public JsonObject getNativeClassifier() {
        if (!json.has("natives")) return null;
        JsonObject natives = json.getAsJsonObject("natives");
        if (!natives.has(Platform.OS)) return null;
        // ${arch} becomes "32" on x86 and "64" otherwise, e.g. "natives-windows-${arch}" becomes
        // "natives-windows-64".
        String classifier = natives.get(Platform.OS).getAsString()
            .replace("${arch}", Platform.X86 ? "32" : "64");
        JsonObject downloads = json.getAsJsonObject("downloads");
        if (downloads == null || !downloads.has("classifiers")) return null;
        JsonObject classifiers = downloads.getAsJsonObject("classifiers");
        return classifiers.has(classifier) ? classifiers.getAsJsonObject(classifier) : null;
    }

    public Path resolveInstallPath(Path librariesDir) { return librariesDir.resolve(path); }

    /* Las librerías con natives solo cuentan si además traen downloads.artifact. */
    public boolean isDownloadable() { return !hasNatives() || json.has("downloads") && json.getAsJsonObject("downloads").has("artifact"); }
}
