package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in del cliente de Minecraft: imprime los argumentos que recibe, escribe
 * {@code logs/latest.log} y una captura en {@code screenshots/} de su carpeta de juego,
 * sigue abierto unos segundos y termina con 0. Va dentro del client.jar que sirve
 * {@link Minecraft}, así que solo usa el JDK.
 */
public final class Game {
    private Game() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        List<String> arguments = Arrays.asList(args);
        int gameDirAt = arguments.indexOf("--gameDir");
        Path gameDir = Path.of(gameDirAt >= 0 ? args[gameDirAt + 1] : ".");
        String line = "[Juego de prueba] argumentos: " + String.join(" ", args);
        System.out.println(line);
        System.out.println("[Juego de prueba] loader: " + System.getProperty("stub.loader", "vanilla"));
        try (InputStream library = Game.class.getResourceAsStream("/stub-library.txt")) {
            System.out.println("[Juego de prueba] " + (library == null ? "falta la librería"
                    : new String(library.readAllBytes(), StandardCharsets.UTF_8)));
        }
        Files.createDirectories(gameDir.resolve("logs"));
        Files.writeString(gameDir.resolve("logs/latest.log"), line + "\n");
        Files.createDirectories(gameDir.resolve("screenshots"));
        Files.writeString(gameDir.resolve("screenshots/captura-" + System.currentTimeMillis() + ".png"), "captura");
        Thread.sleep(3000);
        System.out.println("[Juego de prueba] fin");
    }
}
