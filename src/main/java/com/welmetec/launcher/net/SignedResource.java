package com.welmetec.launcher.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welmetec.launcher.model.Signatures;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

/**
 * Fetches a small, signed JSON resource with offline fallback and rollback protection.
 */
public final class SignedResource {

    private SignedResource() {
    }

    /** A fetched resource plus whether it came from the offline cache. */
    public record Result(String json, boolean offline) {
    }

    /**
     * Fetches {@code url} (verifying {@code url + ".sig"} against {@code publicKey} when set),
     * caching into {@code target}. Falls back to the cached copy when offline, and refuses a
     * downgrade (server {@code buildTime} older than the cached one).
     *
     * @param label human-readable name used in error messages
     */
    public static Result fetchSigned(String url, String publicKey, Path target, String label)
            throws IOException {
        // The signature is cached next to the target as "<name>.sig".
        Path sigFile = target.resolveSibling(target.getFileName() + ".sig");
        byte[] body;
        String sigText = "";
        try {
            body = Http.getBytes(url);
            // An empty key disables both fetching and checking the signature. sigText then stays
            // "" and "" is cached.
            if (!publicKey.isEmpty()) {
                sigText = new String(Http.getBytes(url + ".sig"), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Offline fallback: the cached body is checked against the cached signature before it
            // is used, and a missing .sig file is passed as "".
            if (Files.isRegularFile(target)) {
                byte[] cachedBody = Files.readAllBytes(target);
                verifySignature(cachedBody, Files.isRegularFile(sigFile) ? Files.readString(sigFile) : "", publicKey, label);
                return new Result(new String(cachedBody, StandardCharsets.UTF_8), true);
            }
            throw new IOException("No se pudo descargar el " + label + ": " + e.getMessage(), e);
        }

        // Verified before the rollback check and before anything is written to the cache.
        verifySignature(body, sigText, publicKey, label);
        String json = new String(body, StandardCharsets.UTF_8);

        // -1 means no usable cached copy. A cached buildTime of 0, which also covers one that is
        // missing or unparseable, disables the rollback check too.
        long existingBuildTime = -1;
        try {
            if (Files.isRegularFile(target)) {
                existingBuildTime = parseBuildTime(Files.readString(target));
            }
        } catch (IOException | RuntimeException ignored) {
            // Treat an unreadable existing file as no cached build time.
        }
        // A server copy without buildTime parses as 0, so it is rejected whenever the cache holds
        // a positive buildTime.
        if (existingBuildTime > 0 && parseBuildTime(json) < existingBuildTime) {
            throw new IOException("El servidor devolvió una versión del " + label
                    + " más antigua que la que ya tienes; se rechaza por seguridad.");
        }

        Files.createDirectories(target.toAbsolutePath().getParent());
        // Body and signature are written as a pair, and only after both checks pass.
        Files.write(target, body);
        Files.writeString(sigFile, sigText);
        return new Result(json, false);
    }

    private static void verifySignature(byte[] body, String sigB64, String publicKey, String label)
            throws IOException {
        if (publicKey.isEmpty()) {
            return;
        }
        PublicKey pub;
        try {
            pub = Signatures.decodePublicKey(publicKey);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("La clave pública del " + label + " no es válida", e);
        }
        if (!Signatures.verify(body, sigB64, pub)) {
            throw new IOException("La firma del " + label
                    + " no es válida. El servidor puede estar comprometido; no se usará.");
        }
    }

    /** Returns the JSON's {@code buildTime}, or 0 if it can't be parsed. */
    private static long parseBuildTime(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            return o.has("buildTime") ? o.get("buildTime").getAsLong() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
