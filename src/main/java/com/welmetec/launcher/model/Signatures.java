/*
 * Creates Ed25519 keys, stores them as Base64 strings (X.509 encoding for public keys, PKCS#8 for
 * private ones), signs bytes and checks signatures. Decoding trims surrounding whitespace, so keys
 * read from files with trailing newlines still work.
 */
package com.welmetec.launcher.model;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Ed25519 key and signature helpers. */
public final class Signatures {
    private static final String ALGORITHM = "Ed25519";

    private Signatures() {
    }

    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair();
    }

    public static String encodePublicKey(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static String encodePrivateKey(PrivateKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static PublicKey decodePublicKey(String encoded) throws GeneralSecurityException {
        // Invalid Base64 throws IllegalArgumentException here, which is not a
        // GeneralSecurityException.
        return KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded.trim())));
    }

    public static PrivateKey decodePrivateKey(String encoded) throws GeneralSecurityException {
        return KeyFactory.getInstance(ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(encoded.trim())));
    }

    /**
     * The signature is Base64-encoded so it can travel in text formats next to the data.
     */
    public static String sign(byte[] data, PrivateKey key) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(ALGORITHM);
        signature.initSign(key);
        signature.update(data);
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * verify never throws for a bad key, a malformed Base64 signature or a wrong signature; it
     * returns false in each case.
     */
    public static boolean verify(byte[] data, String signatureBase64, PublicKey key) {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(Base64.getDecoder().decode(signatureBase64.trim()));
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return false;
        }
    }
}
