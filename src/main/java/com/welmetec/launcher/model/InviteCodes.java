/*
 * Checks invitation codes by hashing them rather than comparing plain text: a code is normalized,
 * salted with a fixed prefix and the event id, hashed with SHA-256 and compared with the event's
 * stored hex hashes.
 */
package com.welmetec.launcher.model;

import com.welmetec.launcher.model.Catalog.CatalogEvent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/** Invitation-code normalization and salted-hash validation. */
public final class InviteCodes {
    private InviteCodes() {
    }

    /**
     * Removes whitespace and hyphens and uppercases, so "ab-12 cd" becomes "AB12CD"; null becomes
     * "".
     */
    public static String normalizeCode(String code) {
        return code == null ? "" : code.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    /** SHA-256("eclipse-invite:" + eventId + ":" + normalizedCode) as lowercase hex. */
    public static String codeHash(String eventId, String code) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(("eclipse-invite:" + eventId + ":" + normalizeCode(code))
                            .getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception); // SHA-256 is mandatory in Java
        }
    }

    public static boolean isValidCode(CatalogEvent event, String inputCode) {
        // A code that is empty after normalization is rejected before any hashing.
        if (normalizeCode(inputCode).isEmpty()) {
            return false;
        }
        String hash = codeHash(event.id, inputCode);
        // Stored hashes may be in either hex case.
        return event.access.codeHashes.stream().anyMatch(hash::equalsIgnoreCase);
    }
}
