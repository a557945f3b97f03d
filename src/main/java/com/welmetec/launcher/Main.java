/*
 * Runs the launcher either headless or as a GUI: it loads the configuration, derives the HTTP user
 * agent from it, and then sends any first argument starting with `--cli` to runCli and everything
 * else to LauncherApp.main. runCli builds the paths, the account store, the settings and a console
 * listener, and loads the event catalog once before choosing a command. The private helpers turn a
 * missing argument, an unknown event id or disabled offline accounts into exceptions. main reports
 * those exceptions and exits with code 1; code 2 is used for usage errors and a missing account.
 */
package com.welmetec.launcher;

import com.welmetec.launcher.auth.Account;
import com.welmetec.launcher.auth.AccountStore;
import com.welmetec.launcher.config.LauncherConfig;
import com.welmetec.launcher.config.LauncherPaths;
import com.welmetec.launcher.config.Settings;
import com.welmetec.launcher.events.EventService;
import com.welmetec.launcher.launch.LaunchService;
import com.welmetec.launcher.model.Catalog;
import com.welmetec.launcher.model.Catalog.CatalogEvent;
import com.welmetec.launcher.net.Http;
import com.welmetec.launcher.pack.PackSync;
import com.welmetec.launcher.ui.LauncherApp;

/**
 * Entry point. Without arguments it opens the GUI; the `--cli*` flags run
 * headless commands:
 * `--cli-events [nombre offline]` lists events,
 * `--cli-code CODIGO` redeems an invitation,
 * `--cli-sync EVENTO` syncs a modpack,
 * `--cli-official EVENTO` prepares a profile for the official launcher, and
 * `--cli-play EVENTO [nombre offline]` launches.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        LauncherConfig config = LauncherConfig.load();
        // Spaces in the name become hyphens so the agent stays a single token; for example name
        // "My Launcher" and version "1.2" give "My-Launcher/1.2".
        Http.setUserAgent(config.name.replace(' ', '-') + "/" + config.version);

        // Any `--cli` prefix goes headless, including unknown flags, which reach the default
        // branch and exit with 2.
        if (args.length > 0 && args[0].startsWith("--cli")) {
            int code;
            try {
                code = runCli(config, args);
            } catch (Exception exception) {
                System.err.println("ERROR: " + exception.getMessage());
                code = 1;
            }
            // System.exit ends the JVM here, so the GUI below starts only when no `--cli` flag was
            // given.
            System.exit(code);
        }
        LauncherApp.main(args);
    }

    private static int runCli(LauncherConfig config, String[] args) throws Exception {
        LauncherPaths paths = new LauncherPaths(config);
        AccountStore accounts = new AccountStore(paths.rootPath("accounts.json"));
        Settings settings = Settings.load(paths.rootPath("settings.json"));
        // The console listener prints a status line only when it differs from the previous one and
        // ignores progress values.
        LaunchService.LaunchListener listener = new LaunchService.LaunchListener() {
            // Starting from an empty string means the first non-empty status is always printed.
            private String last = "";

            @Override
            public void setStatus(String status) {
                if (!status.equals(last)) {
                    System.out.println("== " + status);
                }
                last = status;
            }

            @Override
            public void setProgress(double progress) {
            }
        };

        EventService events = new EventService(config, paths);
        // The catalog is loaded before the command is inspected, so every CLI command, even an
        // unknown one, needs either the network or a cached copy.
        EventService.Loaded loaded = events.loadCatalog();
        if (loaded.offline()) {
            System.out.println("(sin conexión: catálogo en caché)");
        }
        Catalog catalog = loaded.catalog();

        switch (args[0]) {
            case "--cli-events" -> {
                // A name argument builds an offline account; otherwise the saved selected account
                // is looked up and passed on even if it is null.
                Account account = args.length > 1
                        ? accountFor(config, args[1])
                        : accounts.findAccount(settings.selectedAccount);
                if (!catalog.announcement.isBlank()) {
                    System.out.println(catalog.announcement);
                }
                for (CatalogEvent event : EventService.listVisibleEvents(catalog, account, settings)) {
                    System.out.printf("%-20s %-9s %s%n", event.id, event.status, event.name);
                }
                return 0;
            }
            case "--cli-code" -> {
                // A missing code makes argAt throw, which gives exit 1; a code that is present but
                // invalid also returns 1.
                CatalogEvent event = EventService.redeemInvite(catalog, settings, argAt(args, 1));
                if (event == null) {
                    System.out.println("Código no válido.");
                    return 1;
                }
                // Settings are written back only after a code was accepted.
                settings.save(paths.rootPath("settings.json"));
                System.out.println("Invitación aceptada: " + event.name + " (" + event.id + ")");
                return 0;
            }
            case "--cli-sync" -> {
                CatalogEvent event = eventFor(catalog, argAt(args, 1));
                // The manifest URL and public key come from EventService's resolution for the
                // event, and the instance and cache folders are kept per event id.
                PackSync sync = new PackSync(
                        events.resolveManifestUrl(event), events.resolvePublicKey(event),
                        paths.instancePath(event.id), paths.eventCachePath(event.id));
                // fetch must run first because sync consumes the manifest it returned and its
                // offline flag.
                PackSync.Fetched result = sync.fetch(listener);
                sync.sync(result.manifest(), result.offline(), listener);
                System.out.println("Modpack " + result.manifest().version
                        + " sincronizado en " + paths.instancePath(event.id));
                return 0;
            }
            case "--cli-official" -> {
                CatalogEvent event = eventFor(catalog, argAt(args, 1));
                // try-with-resources closes the session after the confirmation has been printed.
                try (LaunchService.LaunchSession session = new LaunchService(config, paths, accounts)
                        .openProfile(catalog, event, settings, listener)) {
                    System.out.println("Perfil \"" + session.profileName
                            + "\" listo y launcher oficial abierto. Carpeta: " + session.instance);
                }
                return 0;
            }
            case "--cli-play" -> {
                CatalogEvent event = eventFor(catalog, argAt(args, 1));
                // The offline name is at index 2 here because index 1 holds the event id.
                Account account = args.length > 2
                        ? accountFor(config, args[2])
                        : accounts.findAccount(settings.selectedAccount);
                // Launching stops with exit 2 when neither an offline name nor a saved selected
                // account is available.
                if (account == null) {
                    System.err.println("No hay ninguna cuenta guardada.");
                    return 2;
                }
                // The process exit code is whatever launchGame returns.
                return new LaunchService(config, paths, accounts)
                        .launchGame(catalog, event, account, settings, listener);
            }
            default -> {
                System.err.println("Opciones: --cli-events [nombre] | --cli-code CODIGO"
                        + " | --cli-sync EVENTO | --cli-play EVENTO [nombre offline]");
                return 2;
            }
        }
    }

    /**
     * Offline accounts are refused when the configuration disallows them; main turns this
     * exception into exit code 1.
     */
    private static Account accountFor(LauncherConfig config, String name) {
        if (!config.allowOfflineAccounts) {
            throw new IllegalStateException(
                    "allowOfflineAccounts=false: inicia sesión con Microsoft desde la ventana.");
        }
        return Account.createOffline(name);
    }

    /**
     * Turns a null lookup into an exception so callers always get a real event.
     */
    private static CatalogEvent eventFor(Catalog catalog, String id) {
        CatalogEvent event = EventService.findEvent(catalog, id);
        if (event == null) {
            throw new IllegalArgumentException("No existe el evento " + id);
        }
        return event;
    }

    /**
     * Index 1 requires at least two arguments; with fewer it throws, and that is reported as exit
     * 1.
     */
    private static String argAt(String[] args, int index) {
        if (args.length <= index) {
            throw new IllegalArgumentException("Falta un argumento");
        }
        return args[index];
    }
}
