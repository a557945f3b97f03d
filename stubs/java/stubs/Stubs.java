package stubs;

import com.welmetec.launcher.auth.Account;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Arranca los stand-ins de stubs/: los servidores HTTPS externos ({@link ServiceHosts}), el
 * launcher oficial de prueba y, desde {@link #main}, el servidor de eventos con sus datos de
 * ejemplo y el archivo de configuración del launcher que apunta a él.
 */
public final class Stubs {

    /** La versión de Minecraft que sirven los stand-ins. */
    public static final String MINECRAFT = "1.20.4";
    /** Jugador offline invitado al evento con lista de jugadores de los datos de ejemplo. */
    public static final String LISTED_PLAYER = "Nox";

    private static Stubs running;

    /** Ejecutable del launcher oficial de prueba, para {@code -Dofficial.exe}. */
    public final Path officialExe;
    /** Lo que imprime el launcher oficial de prueba cada vez que se abre. */
    public final Path officialLog;
    private final ServiceHosts hosts;

    private Stubs(Path dir) throws IOException, GeneralSecurityException {
        hosts = new ServiceHosts(Path.of("stubs/tls/keystore.p12"));
        Minecraft.publish(hosts, MINECRAFT);
        SignIn.publish(hosts);
        Path folder = Files.createDirectories(dir).toAbsolutePath();
        officialLog = folder.resolve("official-launcher.log");
        officialExe = folder.resolve("official-launcher");
        // The official launcher becomes a POSIX shell script that runs MinecraftLauncher with this
        // process's Java and class path and appends all output to officialLog. The real launcher
        // is a separate program and writes no such log.
        Files.writeString(officialExe, "#!/bin/sh\n# Stand-in del launcher oficial de Minecraft.\nexec '"
                + Path.of(System.getProperty("java.home"), "bin", "java") + "' -cp '" + absoluteClassPath()
                + "' " + MinecraftLauncher.class.getName() + " \"$@\" >> '" + officialLog + "' 2>&1\n");
        Files.setPosixFilePermissions(officialExe, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    /** El class path de este proceso con rutas absolutas: el launcher oficial arranca en otra carpeta. */
    private static String absoluteClassPath() {
        return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> Path.of(entry).toAbsolutePath().toString())
                .collect(Collectors.joining(File.pathSeparator));
    }

    /** Los servicios HTTPS y el launcher oficial de prueba, una vez por proceso (el puerto 443 es uno). */
    public static synchronized Stubs services(Path dir) throws IOException, GeneralSecurityException {
        if (running == null) {
            running = new Stubs(dir);
        }
        return running;
    }

    /** Cuentas offline que los datos de ejemplo invitan al evento con lista de jugadores. */
    public static List<Account> listedPlayers() {
        return List.of(Account.createOffline(LISTED_PLAYER));
    }

    /**
     * {@code Stubs CARPETA PUERTO MODO}: arranca todo, escribe {@code CARPETA/launcher.properties} para
     * {@code -Dlauncher.config} (con {@code authMode=MODO}) y deja {@code CARPETA/ready} cuando está
     * listo. Sigue hasta que lo cierran.
     */
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        Stubs stubs = services(dir);
        EventHost events = new EventHost(Integer.parseInt(args[1]));
        events.publishSample(MINECRAFT, listedPlayers());
        Files.write(dir.resolve("launcher.properties"), List.of(
                "# Configuración que apunta el launcher a los stand-ins de stubs/.",
                "catalogUrl=" + events.url("events.json"),
                "publicKey=" + events.publicKey(),
                "allowOfflineAccounts=true",
                "msClientId=stub-client-id",
                "authMode=" + args[2]), StandardCharsets.UTF_8);
        Files.writeString(dir.resolve("ready"), stubs.officialExe.toString());
        System.out.println("Stand-ins listos: eventos en " + events.url("events.json")
                + ", código de invitación " + EventHost.SAMPLE_CODE);
        Thread.currentThread().join();
    }
}
