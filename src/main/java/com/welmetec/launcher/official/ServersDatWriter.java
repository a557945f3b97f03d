package com.welmetec.launcher.official;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Writes a minimal {@code servers.dat} listing a single server. */
public final class ServersDatWriter {

    /**
     * NBT tag type ids. The file is written as uncompressed NBT.
     */
    private static final byte TAG_END = 0, TAG_BYTE = 1, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10;

    private ServersDatWriter() {
    }

    /**
     * Writes {@code servers.dat} with one entry (only if the file does not exist yet). No-op when no address.
     *
     * @throws IOException if the file cannot be written
     */
    public static void writeServersDat(Path gameDir, String serverName, String serverAddress) throws IOException {
        if (serverAddress == null || serverAddress.isBlank()) return;
        Path path = gameDir.resolve("servers.dat");
        // Only a missing file is written, so an existing server list is never overwritten.
        if (Files.exists(path)) return; // an existing list is respected as-is
        Files.createDirectories(gameDir);

        try (OutputStream out = Files.newOutputStream(path);
             DataOutputStream d = new DataOutputStream(out)) {
            // Root compound with an empty name.
            d.writeByte(TAG_COMPOUND);
            // writeUTF writes a 2-byte length followed by modified UTF-8, which is the string
            // encoding NBT uses.
            d.writeUTF("");
            // "servers": list of one compound.
            d.writeByte(TAG_LIST);
            d.writeUTF("servers");
            // A list header is the element tag type followed by a 4-byte element count.
            d.writeByte(TAG_COMPOUND);
            d.writeInt(1); // one server
            writeStringTag(d, "name", serverName);
            writeStringTag(d, "ip", serverAddress.trim());
            // The server is not hidden.
            d.writeByte(TAG_BYTE);
            d.writeUTF("hidden");
            d.writeByte(0); // 0 = false, do not hide
            d.writeByte(TAG_END); // end of that server compound
            d.writeByte(TAG_END); // end of root compound
        }
    }

    private static void writeStringTag(DataOutputStream d, String name, String value) throws IOException {
        d.writeByte(TAG_STRING);
        d.writeUTF(name);
        d.writeUTF(value);
    }
}
