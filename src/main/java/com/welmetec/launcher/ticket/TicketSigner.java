/*
 * Builds an access ticket from a compact JSON payload holding the account, the event, and issue
 * and expiry times in epoch seconds. An Ed25519 signature is computed over those exact payload
 * bytes. The payload and signature are each base64url-encoded without padding and joined by a dot.
 * The key bytes come from SigningKey in PKCS#8 form and are overwritten with zeros once parsed.
 */
package com.welmetec.launcher.ticket;

import com.google.gson.JsonObject;
import com.welmetec.launcher.auth.Account;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

/** Firma con Ed25519 un ticket de acceso a un evento para una cuenta, válido durante 12 horas. */
public final class TicketSigner {
    public static final String ENV = "ECLIPSE_GUARD_TICKET";
    /**
     * 12 × 60 × 60 = 43200 seconds.
     */
    private static final long LIFETIME_SECONDS = 12 * 60 * 60L;

    private TicketSigner() {
    }

    public static boolean hasSigningKey() {
        return SigningKey.decodeKey() != null;
    }

    public static String createTicket(Account account, String eventId) throws GeneralSecurityException {
        byte[] privateKeyBytes = SigningKey.decodeKey();
        if (privateKeyBytes == null) {
            throw new GeneralSecurityException("Este launcher se compiló sin la clave de eclipse-guard.");
        }
        long now = System.currentTimeMillis() / 1000L;
        JsonObject payload = new JsonObject();
        payload.addProperty("v", 1);
        // Uses the same dash-free lowercase UUID form as the event staff and player lists.
        payload.addProperty("uuid", account.uuid.replace("-", "").toLowerCase(java.util.Locale.ROOT));
        payload.addProperty("name", account.name);
        payload.addProperty("event", eventId);
        payload.addProperty("iat", now);
        payload.addProperty("exp", now + LIFETIME_SECONDS);
        // The signature covers these exact bytes, so checks must use the decoded first segment
        // rather than a re-serialized copy.
        byte[] payloadJson = payload.toString().getBytes(StandardCharsets.UTF_8);
        PrivateKey key;
        try {
            key = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
        } finally {
            // Runs even when key parsing fails, so the raw bytes are cleared either way.
            Arrays.fill(privateKeyBytes, (byte) 0);
        }
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(key);
        signature.update(payloadJson);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // Produces "payload.signature" with two URL-safe segments and no padding.
        return encoder.encodeToString(payloadJson) + "." + encoder.encodeToString(signature.sign());
    }
}
