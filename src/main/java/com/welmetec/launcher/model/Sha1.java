/*
 * Computes lowercase hex SHA-1 digests of files or byte arrays and checks a file against an
 * expected digest.
 */
package com.welmetec.launcher.model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-1 helpers for integrity checks. */
public final class Sha1 {
    private Sha1() {
    }

    public static String fileSha1(Path file) throws IOException {
        MessageDigest digest = newDigest();
        try (InputStream in = Files.newInputStream(file)) {
            // The file is streamed in 64 KiB chunks, so large files are never held in memory.
            byte[] buffer = new byte[65536];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    public static String bytesSha1(byte[] data) {
        return HexFormat.of().formatHex(newDigest().digest(data));
    }

    public static boolean matchesSha1(Path file, String expected) {
        // A missing path or a directory never matches.
        if (!Files.isRegularFile(file)) {
            return false;
        }
        if (expected == null || expected.isBlank()) {
            // With a blank or null expected digest, any existing regular file is accepted.
            return true; // nothing to verify against
        }
        try {
            return fileSha1(file).equalsIgnoreCase(expected);
        } catch (IOException exception) {
            // A read failure counts as a mismatch instead of propagating.
            return false;
        }
    }

    public static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception); // SHA-1 is mandatory in Java
        }
    }
}
