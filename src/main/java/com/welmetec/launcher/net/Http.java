/*
 * Wraps one shared JDK HttpClient that follows redirects and has a 15-second connect timeout.
 * Every request is built by requestBuilder, which adds a 60-second request timeout and the current
 * User-Agent. Text calls go through send and return a Response holding the status and body without
 * judging the status, while getText and getBytes throw on failure statuses. File downloads stream
 * into a ".part" sibling and hash as they go, check the SHA-1, and only then move into place;
 * downloadWithRetry repeats this up to three times. A thread interrupt is turned into an
 * IOException after the interrupt flag is restored.
 */
package com.welmetec.launcher.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welmetec.launcher.model.Sha1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.stream.Collectors;

/** Small HTTP helpers built on the JDK {@link HttpClient}. */
public final class Http {

    /**
     * One HttpClient is shared by all callers, including the parallel download workers; JDK
     * HttpClient instances are immutable and safe to use from many threads.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();
    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    /**
     * volatile so that a value set through setUserAgent is seen by requests built on other
     * threads.
     */
    private static volatile String userAgent = "Launcher/1.0";

    private Http() {
    }

    /** Overrides the User-Agent sent with every request. */
    public static void setUserAgent(String ua) {
        userAgent = ua;
    }

    /** A parsed HTTP response. */
    public record Response(int status, String body) {
        public boolean ok() {
            return status >= 200 && status < 300;
        }

        /**
         * A body that parses but is not an object throws an IOException, which is not a
         * RuntimeException, so it passes through the catch unchanged; Gson parse errors are
         * wrapped instead.
         */
        public JsonObject json() throws IOException {
            try {
                JsonElement e = JsonParser.parseString(body);
                if (!e.isJsonObject()) {
                    throw new IOException("Expected a JSON object, got: " + truncateForLog(body));
                }
                return e.getAsJsonObject();
            } catch (RuntimeException e) {
                throw new IOException("Invalid JSON response: " + truncateForLog(body), e);
            }
        }
    }

    /** Base request builder with the request timeout and User-Agent set. */
    private static HttpRequest.Builder requestBuilder(String url) {
        // URI.create throws an unchecked IllegalArgumentException for a malformed URL, and it is
        // not converted to IOException here.
        return HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("User-Agent", userAgent);
    }

    /** GETs a URL (following redirects), returning the full response. */
    public static Response get(String url) throws IOException {
        return send(requestBuilder(url).GET().build());
    }

    /** GETs with {@code Authorization: Bearer}, returning the full response. */
    public static Response getWithBearer(String url, String token) throws IOException {
        return send(requestBuilder(url).header("Authorization", "Bearer " + token).GET().build());
    }

    /** GETs a URL and returns its body, failing on a non-2xx status. */
    public static String getText(String url) throws IOException {
        Response r = get(url);
        if (!r.ok()) {
            throw new IOException("HTTP " + r.status() + " for " + url);
        }
        return r.body();
    }

    /** GETs a URL and returns its raw bytes, failing on a status other than 200. */
    public static byte[] getBytes(String url) throws IOException {
        try {
            HttpResponse<byte[]> resp = CLIENT.send(requestBuilder(url).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            // Only exactly 200 is accepted here, so 204 fails, while getText accepts any 2xx.
            if (resp.statusCode() != 200) {
                throw new IOException("HTTP " + resp.statusCode() + " for " + url);
            }
            return resp.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    /** POSTs an application/x-www-form-urlencoded body, returning the full response. */
    public static Response postForm(String url, Map<String, String> form) throws IOException {
        // Keys and values are UTF-8 URL-encoded and joined with "&"; for example {"a b": "c&d"}
        // becomes "a+b=c%26d".
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(requestBuilder(url)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build());
    }

    /** POSTs a JSON body, returning the response. */
    public static Response postJson(String url, JsonObject body) throws IOException {
        return send(requestBuilder(url)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build());
    }

    private static Response send(HttpRequest req) throws IOException {
        try {
            // Non-2xx statuses are returned as-is, so callers must check ok().
            HttpResponse<String> resp = CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
            return new Response(resp.statusCode(), resp.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    /** Downloads a URL to {@code target}, verifying SHA-1 when given, in up to 3 attempts. */
    public static void downloadWithRetry(String url, Path target, String sha1, LongConsumer progress)
            throws IOException {
        IOException last = null;
        // After each failed attempt the thread waits 500 ms times the attempt number (500, 1000,
        // then 1500 ms), unless it was interrupted, which stops retrying at once. last is always
        // set when the throw is reached, because the loop only continues after a caught failure.
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                downloadOnce(url, target, sha1, progress);
                return;
            } catch (IOException e) {
                last = e;
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                try {
                    Thread.sleep(500L * attempt);
                } catch (InterruptedException e2) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw last;
    }

    private static void downloadOnce(String url, Path target, String sha1, LongConsumer progress)
            throws IOException {
        // toAbsolutePath first: a bare filename has no parent, which would make
        // createDirectories(null) throw.
        Files.createDirectories(target.toAbsolutePath().getParent());
        // For example "lib.jar" downloads to "lib.jar.part", so an existing target is replaced
        // only by a complete, verified file.
        Path tmp = target.resolveSibling(target.getFileName() + ".part");
        MessageDigest digest = Sha1.newDigest();

        try {
            HttpResponse<InputStream> resp = CLIENT.send(requestBuilder(url).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The body stream is opened in the try-with-resources before the status check, so it
            // is closed on an error status as well.
            try (InputStream in = resp.body()) {
                if (resp.statusCode() != 200) {
                    throw new IOException("HTTP " + resp.statusCode() + " for " + url);
                }
                try (OutputStream out = Files.newOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    int n;
                    // read returns -1 at end of stream, and with a non-empty buffer it blocks
                    // rather than returning 0, so the > 0 test ends the loop only at EOF.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        digest.update(buf, 0, n);
                        if (progress != null) {
                            progress.accept(n);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Files.deleteIfExists(tmp);
            throw new IOException("Interrupted", e);
        } catch (IOException e) {
            // Any failure removes the partial temp file, so the next attempt starts from an empty
            // ".part".
            Files.deleteIfExists(tmp);
            throw e;
        }

        String actual = HexFormat.of().formatHex(digest.digest());
        // A null or blank checksum skips verification. The comparison ignores case because
        // HexFormat produces lowercase hex.
        if (sha1 != null && !sha1.isBlank() && !actual.equalsIgnoreCase(sha1)) {
            Files.deleteIfExists(tmp);
            throw new IOException("Checksum mismatch for " + url + " (expected " + sha1 + ", got " + actual + ")");
        }
        // REPLACE_EXISTING overwrites a stale or corrupt target left by an earlier run.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Caps bodies quoted in error messages at 300 characters plus "...", and maps null to "".
     */
    static String truncateForLog(String body) {
        if (body == null) return "";
        return body.length() > 300 ? body.substring(0, 300) + "..." : body;
    }
}
