package com.welmetec.launcher.launch;

import com.welmetec.launcher.auth.Account;
import com.welmetec.launcher.auth.AccountStore;
import com.welmetec.launcher.auth.MicrosoftAuth;
import com.welmetec.launcher.config.LauncherConfig;
import com.welmetec.launcher.config.LauncherPaths;
import com.welmetec.launcher.config.Settings;
import com.welmetec.launcher.events.EventService;
import com.welmetec.launcher.game.GameDownloader;
import com.welmetec.launcher.game.GameLauncher;
import com.welmetec.launcher.game.LoaderInstaller;
import com.welmetec.launcher.game.RuntimeManager;
import com.welmetec.launcher.game.ResolvedVersion;
import com.welmetec.launcher.model.Catalog;
import com.welmetec.launcher.model.ModpackManifest;
import com.welmetec.launcher.model.VersionCompare;
import com.welmetec.launcher.official.GameProcesses;
import com.welmetec.launcher.official.OfficialLauncher;
import com.welmetec.launcher.official.ServersDatWriter;
import com.welmetec.launcher.pack.FolderGuard;
import com.welmetec.launcher.pack.PackSync;
import com.welmetec.launcher.ticket.TicketSigner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Orquesta el lanzamiento de un evento sin depender de la interfaz: el progreso,
 * la salida del juego y las violaciones del guardián se informan vía {@link LaunchListener}.
 */
public final class LaunchService {

    private final LauncherConfig config;
    private final LauncherPaths paths;
    private final AccountStore accounts;

    public LaunchService(LauncherConfig config, LauncherPaths paths, AccountStore accounts) {
        this.config = config;
        this.paths = paths;
        this.accounts = accounts;
    }

    /** El catálogo o el manifiesto exigen una versión más nueva del launcher. */
    public static class UpdateRequiredException extends IOException {
        /**
         * Comes from either the catalog or the manifest, whichever demanded the update.
         */
        public final String downloadUrl;

        public UpdateRequiredException(String minVersion, String downloadUrl) {
            super("Hay una versión nueva del launcher (" + minVersion + "). Descárgala para seguir jugando.");
            this.downloadUrl = downloadUrl;
        }
    }

    /** Ciclo de vida del juego lanzado, además del progreso y la salida. */
    public interface LaunchListener extends ProgressSink {

        default void onGameStarted() {}

        /** El guardián cortó el juego por una violación. */
        default void onViolation(FolderGuard.Violation v) {}
    }

    /**
     * Instance and cache paths are keyed by event id. The manifest URL and public key are resolved
     * per event.
     */
    private PackSync newSync(Catalog.CatalogEvent event) {
        EventService eventService = new EventService(config, paths);
        return new PackSync(eventService.resolveManifestUrl(event), eventService.resolvePublicKey(event),
                paths.instancePath(event.id), paths.eventCachePath(event.id));
    }

    /**
     * Trae y verifica el modpack de un evento sin tocar la cuenta ni lanzar nada.
     */
    public PackSync.Fetched fetchPack(Catalog.CatalogEvent event) throws IOException {
        // Reports no progress and, unlike fetchVerified, does not enforce the manifest's minimum
        // launcher version.
        return newSync(event).fetch(ProgressSink.NONE);
    }

    /**
     * Comprobaciones previas a cualquier lanzamiento: versión mínima del launcher según
     * el catálogo, invitación al evento y que el evento esté abierto.
     */
    private void checkEventAccess(Catalog catalog, Catalog.CatalogEvent event, Account account,
                                  Settings settings) throws IOException {
        // A blank minVersion disables the check. A negative compare result means this launcher is
        // older.
        if (!catalog.launcher.minVersion.isBlank()
                && VersionCompare.compare(config.version, catalog.launcher.minVersion) < 0) {
            throw new UpdateRequiredException(catalog.launcher.minVersion, catalog.launcher.downloadUrl);
        }
        // Invitation is checked before status, so an uninvited user sees the invitation message
        // even for a closed event.
        if (!EventService.canAccess(event, account, settings)) {
            throw new IOException("No tienes invitación para el evento " + event.name + ".");
        }
        if (!EventService.isOpenOrStaff(event, account)) {
            // UPCOMING gets "not started yet"; any other status that fails the check is reported
            // as closed.
            throw new IOException(event.name + (event.status == Catalog.EventStatus.UPCOMING
                    ? " todavía no ha empezado." : " ya está cerrado."));
        }
    }

    /** Descarga+verifica el pack y aplica la versión mínima del launcher que pide el manifiesto. */
    private PackSync.Fetched fetchVerified(PackSync sync, LaunchListener listener) throws IOException {
        PackSync.Fetched fetched = sync.fetch(listener);
        ModpackManifest manifest = fetched.manifest();
        // Offline means the cached manifest is used; it still goes through the version check
        // below.
        if (fetched.offline()) {
            listener.printLine("Servidor del modpack no disponible: se usa la última versión descargada.");
        }
        if (!manifest.launcher.minVersion.isBlank()
                && VersionCompare.compare(config.version, manifest.launcher.minVersion) < 0) {
            throw new UpdateRequiredException(manifest.launcher.minVersion, manifest.launcher.downloadUrl);
        }
        return fetched;
    }

    /** El launcher oficial está abierto y debe cerrarse para que lea el perfil nuevo. */
    public static class OfficialLauncherOpenException extends IOException {
        public OfficialLauncherOpenException() {
            super("El launcher oficial de Minecraft está abierto. Hay que cerrarlo para que cargue el perfil del evento.");
        }
    }

    /** Sesión de juego en el launcher oficial. */
    public static final class LaunchSession implements AutoCloseable {
        public final Catalog.CatalogEvent event;
        public final Path instance;
        public final String profileName;
        private final LauncherConfig config;
        private final FolderGuard guard;

        LaunchSession(LauncherConfig config, Catalog.CatalogEvent event, Path instance,
                      String profileName, FolderGuard guard) {
            this.config = config;
            this.event = event;
            this.instance = instance;
            this.profileName = profileName;
            this.guard = guard;
        }

        /** ¿Hay un juego corriendo sobre la instancia del evento? */
        public boolean isProfileLocked() {
            return GameProcesses.isGameRunning(instance);
        }

        /** Cierra los procesos del juego que usan la instancia del evento. */
        public void unlockProfile() {
            GameProcesses.killGameProcesses(instance);
        }

        /** Detiene el guardián y mueve a su destino lo que haya quedado en carpetas locales. */
        @Override
        public void close() {
            guard.close();
            GameDirectories.unlinkAll(config, event, instance);
        }
    }

    /**
     * Prepara el perfil "Eclipse · &lt;evento&gt;" en el launcher oficial y lo abre:
     * instala el loader, sincroniza el pack, enlaza las carpetas compartidas y arranca
     * el guardián. Al terminar, el llamador cierra la {@link LaunchSession}.
     */
    public LaunchSession openProfile(Catalog catalog, Catalog.CatalogEvent event, Settings settings,
                                     LaunchListener listener) throws IOException {
        // These checks run with no account.
        checkEventAccess(catalog, event, null, settings);
        OfficialLauncher.Install official = OfficialLauncher.findInstall(settings.officialLauncherPath);
        // Checked before anything is downloaded or written, so an open official launcher leaves
        // nothing half-prepared.
        if (OfficialLauncher.isRunning()) {
            throw new OfficialLauncherOpenException();
        }
        PackSync sync = newSync(event);
        PackSync.Fetched fetched = fetchVerified(sync, listener);
        ModpackManifest manifest = fetched.manifest();
        Path instance = paths.instancePath(event.id);

        // El loader se instala en el directorio del launcher oficial, con un Java propio.
        Set<String> knownProfiles = OfficialLauncher.listProfileIds(official);
        // Java is passed as a callback that downloads the base version and its runtime; false
        // means the loader is not forced to reinstall.
        String versionId = new LoaderInstaller(official.workDir(), paths.cache).installLoader(
                manifest.loader, manifest.minecraft,
                () -> prepareRuntime(manifest.minecraft, listener), false, listener);
        // Los perfiles que aparecieron durante la instalación se quitan del launcher oficial.
        for (String name : OfficialLauncher.listProfileIds(official)) {
            if (!knownProfiles.contains(name)) {
                OfficialLauncher.removeProfile(official, name);
            }
        }

        sync.sync(manifest, fetched.offline(), listener);

        // A non-blank event.server overrides the manifest's server.
        String directConnect = event.server != null && !event.server.isBlank() ? event.server : manifest.server;
        ServersDatWriter.writeServersDat(instance, event.name, directConnect);
        GameDirectories.linkAll(config, event, instance, listener::printLine);
        GameDirectories.hideSystemFolders(paths);

        listener.setStatus("Preparando el perfil en el launcher oficial...");
        int memory = MemoryUtil.memoryFor(settings.memoryMb, manifest.minMemoryMb, manifest.recommendedMemoryMb);
        // -Xms is capped at 1024: memory 4096 gives -Xmx4096M -Xms1024M, and memory 768 gives both
        // 768. The manifest's javaArgs come after these.
        List<String> jvmArgs = new ArrayList<>(List.of("-Xmx" + memory + "M", "-Xms" + Math.min(1024, memory) + "M"));
        jvmArgs.addAll(manifest.javaArgs);

        String profileName = "Eclipse · " + event.name;
        // Fixed id per event, so each open rewrites the same profile.
        OfficialLauncher.writeProfile(official, "eclipse-" + event.id, profileName, versionId,
                instance, String.join(" ", jvmArgs), loadIconDataUri(),
                settings.windowWidth, settings.windowHeight);

        listener.setStatus("Abriendo el launcher oficial...");
        // The official launcher starts the game, so there is no process handle here. The guard
        // kills by instance instead.
        OfficialLauncher.launch(official);
        // El guardián vigila la instancia y cierra el juego ante una violación.
        FolderGuard guard = new FolderGuard(instance, manifest, violation -> {
            listener.printLine("[Guard] " + violation.reason() + ": " + violation.path()
                    + " -> se cierra el juego");
            GameProcesses.killGameProcesses(instance);
            listener.onViolation(violation);
        }, listener::printLine);
        guard.start();
        // The caller must close the session to stop the guard and move local folder contents.
        return new LaunchSession(config, event, instance, profileName, guard);
    }

    /** Descarga la versión de Minecraft e instala el Java que pide; devuelve su ejecutable. */
    private Path prepareRuntime(String minecraft, LaunchListener listener) throws IOException {
        GameDownloader downloader = new GameDownloader(paths);
        downloader.downloadVersionJson(minecraft, listener);
        ResolvedVersion base = ResolvedVersion.load(paths.versions, minecraft);
        return new RuntimeManager(paths).install(base.javaComponent, listener).java();
    }

    /** El icono del perfil como data-URI, o {@code null} si no está disponible. */
    private static String loadIconDataUri() {
        try (InputStream in = LaunchService.class.getResourceAsStream("/branding/icon-64.png")) {
            return in == null ? null
                    : "data:image/png;base64," + Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Lanza el juego. Bloquea hasta que termine (se llama desde un hilo en segundo plano).
     *
     * @return código de salida del juego
     */
    public int launchGame(Catalog catalog, Catalog.CatalogEvent event, Account account,
                          Settings settings, LaunchListener listener) throws IOException, InterruptedException {
        checkEventAccess(catalog, event, account, settings);

        PackSync sync = newSync(event);
        PackSync.Fetched fetched = fetchVerified(sync, listener);
        ModpackManifest manifest = fetched.manifest();

        // refreshSession returning a different object means the session was renewed, so only then
        // is it stored.
        if (account.type == Account.AccountType.MICROSOFT) {
            listener.setStatus("Comprobando la sesión de Microsoft...");
            Account refreshed = new MicrosoftAuth(config.msClientId).refreshSession(account);
            if (refreshed != account) accounts.addAccount(refreshed);   // sesión renovada: guardar la nueva
            account = refreshed;
        } else if (!config.allowOfflineAccounts) {
            throw new IOException("Este servidor solo admite cuentas de Microsoft.");
        }

        // 1) Cliente (jar + json) y 2) Java.
        GameDownloader downloader = new GameDownloader(paths);
        downloader.downloadVersionJson(manifest.minecraft, listener);
        ResolvedVersion base = ResolvedVersion.load(paths.versions, manifest.minecraft);
        RuntimeManager.Runtime runtime = new RuntimeManager(paths).install(base.javaComponent, listener);

        // 3) Versión a ejecutar: la que deja instalada el loader del manifiesto.
        LoaderInstaller loaderInstaller = new LoaderInstaller(paths.root, paths.cache);
        // Copied because runtime is reassigned below, and the lambdas need an effectively final
        // value.
        Path javaPath = runtime.java();
        String toLaunch = loaderInstaller.installLoader(manifest.loader, manifest.minecraft,
                () -> javaPath, false, listener);

        // Con auto-entrada, el juego se conecta directamente al servidor del evento.
        String serverAddress = event.server != null && !event.server.isBlank() ? event.server : manifest.server;
        // An empty string means no direct connection.
        String quickPlay = settings.autoJoin ? serverAddress : "";
        int memory = MemoryUtil.memoryFor(settings.memoryMb, manifest.minMemoryMb, manifest.recommendedMemoryMb);
        Path instance = paths.instancePath(event.id);
        GameLauncher.Options gameOpts = new GameLauncher.Options(
                instance, account, memory, manifest.javaArgs, quickPlay,
                settings.windowWidth, settings.windowHeight);
        // 4) Librerías de la versión a lanzar; si faltan, se reinstala el loader una vez forzando.
        Map<String, Boolean> features = GameLauncher.featureFlags(gameOpts);
        ResolvedVersion resolved = ResolvedVersion.load(paths.versions, toLaunch);
        try {
            downloader.downloadLibraries(resolved, features, listener);
        } catch (GameDownloader.MissingLibrariesException missing) {
            listener.printLine(missing.getMessage());
            loaderInstaller.installLoader(manifest.loader, manifest.minecraft,
                    () -> javaPath, true, listener);
            resolved = ResolvedVersion.load(paths.versions, toLaunch);
            downloader.downloadLibraries(resolved, features, listener);
        }

        // Si la versión a lanzar pide otro Java que la base, se instala ese.
        if (!resolved.javaComponent.equals(base.javaComponent)) {
            runtime = new RuntimeManager(paths).install(resolved.javaComponent, listener);
        }

        // 5) Mods y recursos, justo antes de lanzar.
        sync.sync(manifest, fetched.offline(), listener);

        // 6) Enlazar las carpetas compartidas (screenshots, logs, crash-reports) antes de arrancar.
        GameDirectories.linkAll(config, event, instance, listener::printLine);
        GameDirectories.hideSystemFolders(paths);

        listener.setStatus("Iniciando " + event.name + "...");
        listener.setProgress(-1);
        // The game runs with javaw; the loader installer uses java.
        ProcessBuilder pb = new GameLauncher(config, paths).createProcess(resolved, runtime.javaw(), gameOpts);

        // Pase de eclipse-guard: solo con cuenta de Microsoft y si el launcher lleva la clave.
        if (account.type == Account.AccountType.MICROSOFT && TicketSigner.hasSigningKey()) {
            try {
                pb.environment().put(TicketSigner.ENV, TicketSigner.createTicket(account, event.id));
            } catch (GeneralSecurityException e) {
                listener.printLine("[Guard] No se pudo crear el pase de eclipse-guard: " + e.getMessage());
            }
        } else if (!TicketSigner.hasSigningKey()) {
            listener.printLine("[Guard] Launcher compilado sin la clave de eclipse-guard: "
                    + "los servidores protegidos no te dejarán entrar.");
        }

        Path profileDir = GameDirectories.profileDir(config, event);
        // launcher-output.log is written here, so the folder must exist before the game starts.
        Files.createDirectories(profileDir);
        Process process = pb.start();
        listener.onGameStarted();

        // Only the first violation kills the game and notifies. The lock is needed because the
        // guard reports from its own thread.
        final List<FolderGuard.Violation> cut = new ArrayList<>();
        Consumer<FolderGuard.Violation> onViolation = v -> {
            synchronized (cut) {
                if (!cut.isEmpty()) return;   // ya se está cerrando el juego
                cut.add(v);
            }
            listener.printLine("[Guard] " + v.reason() + ": " + v.path() + " -> se cierra el juego");
            // Killing the game closes its output, which ends the read loop below.
            process.destroyForcibly();
            listener.onViolation(v);
        };
        // TRUNCATE_EXISTING means each launch overwrites the previous log. Resources close in
        // reverse order: the log first, then the guard.
        try (FolderGuard guard = new FolderGuard(instance, manifest, onViolation, listener::printLine);
             BufferedWriter outputLog = Files.newBufferedWriter(profileDir.resolve("launcher-output.log"),
                     StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            guard.start();
            // 7) Cada línea de la salida del juego va al listener y a launcher-output.log.
            listener.setStatus("Jugando " + event.name + " (" + manifest.version + ")");
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = out.readLine()) != null) {
                    listener.printLine(line);
                    outputLog.write(line);
                    outputLog.newLine();
                }
            }
            // Reached once output ends, including after a forced kill.
            int code = process.waitFor();
            listener.printLine("El juego terminó con código " + code);
            return code;
        } finally {
            // Si se sale del bloque con el juego vivo, no dejarlo huérfano.
            if (process.isAlive()) {
                process.destroyForcibly();
            }
            GameDirectories.unlinkAll(config, event, instance);
            try {
                // A cleanup error is ignored so the exit code, or the original exception, is what
                // reaches the caller.
                sync.removeStrayFiles(manifest);
            } catch (IOException ignored) {
            }
        }
    }
}
