package com.welmetec.launcher.ticket;

/** Reconstrucción XOR de la clave privada; utilizar cualquiera de los fragmentos no produce una firma válida. */
final class SigningKey {
    private SigningKey() {
    }

    static byte[] decodeKey() {
        // Valores de relleno: los fragmentos reales de la clave no se incluyen aquí.
        byte[] encoded = {0, 0, 0, 0};
        byte[] mask = {0, 0, 0, 0};
        // Each byte is XORed with the mask byte at the same index, so mask must be at least as
        // long as encoded.
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] = (byte) (encoded[i] ^ mask[i]);
        }
        // A new array is built on every call, so the caller may wipe it.
        return encoded;
    }
}
