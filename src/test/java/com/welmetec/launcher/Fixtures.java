package com.welmetec.launcher;

import com.welmetec.launcher.config.LauncherConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Configuración de prueba del launcher y arranque de Main como lo arranca un usuario. */
public final class Fixtures {
    private Fixtures() {
    }

    /** Escribe el archivo de -Dlauncher.config en {@code dir} y fija launcher.config y launcher.home. */
    public static LauncherConfig config(Path dir, String... lines) throws IOException {
        Path file = dir.resolve("launcher.properties");
        Files.write(file, List.of(lines), StandardCharsets.UTF_8);
        System.setProperty("launcher.config", file.toString());
        System.setProperty("launcher.home", dir.resolve("home").toString());
        return LauncherConfig.load();
    }

    /** Salida y código de un comando {@code --cli-*}. */
    public record Run(int code, String output) {
    }

    /** Ejecuta Main en otra JVM con la configuración que dejó {@link #config}. */
    public static Run main(String... args) throws IOException, InterruptedException {
        // The child JVM gets the same classpath and the same network, trust store and home
        // properties as this JVM. That points it at the same stub services and temporary
        // directories.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dlauncher.config=" + System.getProperty("launcher.config"),
                "-Dlauncher.home=" + System.getProperty("launcher.home"),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=stubs-only",
                "-Duser.home=" + System.getProperty("user.home"),
                Main.class.getName()));
        command.addAll(List.of(args));
        // Stderr is merged into stdout, so one stream carries everything the command prints,
        // including errors.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waiting. If nothing drained the pipe, a child that
        // printed a lot could block on a full buffer and never exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The two-minute limit only starts counting after the child has closed its output.
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        return new Run(process.exitValue(), output);
    }
}
