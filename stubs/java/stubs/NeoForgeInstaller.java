/*
 * Installs a client by copying the version.json and maven/ entries of its own jar into DIR; the
 * real NeoForge installer also downloads libraries and runs its install processors, which this
 * stub does not.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in del instalador de NeoForge ({@code java -jar instalador.jar --installClient DIR}):
 * exige el {@code launcher_profiles.json} de DIR, copia su {@code version.json} a
 * {@code versions/<id>/} y las librerías de su carpeta {@code maven/} a {@code libraries/}.
 * Va dentro del instalador que sirve {@link Minecraft}, así que solo usa el JDK.
 */
public final class NeoForgeInstaller {
    private NeoForgeInstaller() {
    }

    public static void main(String[] args) throws IOException, URISyntaxException {
        if (args.length != 2 || !args[0].equals("--installClient")) {
            System.out.println("Uso: --installClient <carpeta de Minecraft>");
            System.exit(2);
        }
        Path root = Path.of(args[1]);
        if (!Files.isRegularFile(root.resolve("launcher_profiles.json"))) {
            System.out.println("No hay launcher_profiles.json en " + root + ": abre antes el launcher.");
            System.exit(1);
        }
        Path self = Path.of(NeoForgeInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (ZipFile jar = new ZipFile(self.toFile())) {
            String json = read(jar, jar.getEntry("version.json"));
            Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
            if (!id.find()) {
                throw new IOException("version.json sin id");
            }
            Path version = root.resolve("versions").resolve(id.group(1)).resolve(id.group(1) + ".json");
            Files.createDirectories(version.getParent());
            Files.writeString(version, json);
            System.out.println("Versión " + id.group(1) + " instalada");
            for (ZipEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || !entry.getName().startsWith("maven/")) continue;
                Path library = root.resolve("libraries").resolve(entry.getName().substring("maven/".length()));
                Files.createDirectories(library.getParent());
                try (InputStream in = jar.getInputStream(entry)) {
                    Files.write(library, in.readAllBytes());
                }
                System.out.println("Librería " + library.getFileName());
            }
        }
    }

    private static String read(ZipFile jar, ZipEntry entry) throws IOException {
        try (InputStream in = jar.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
