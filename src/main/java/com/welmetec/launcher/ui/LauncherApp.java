/*
 * Runs the launcher's JavaFX window: it builds the header, the event list with its detail card,
 * and the bottom bar, then fills them from a catalog of events loaded in the background. Every
 * network, file and launch job is sent to one single-threaded worker, so jobs run in the order
 * they were submitted, and results come back to the UI through Platform.runLater. Picking an event
 * fetches its modpack manifest. Pressing play either starts the game directly for a stored account
 * or prepares a profile in the official launcher, depending on the configured auth mode. The
 * running flag, the saved settings and the current official session are shared between the UI
 * handlers and these worker jobs.
 */
package com.welmetec.launcher.ui;

import com.welmetec.launcher.auth.Account;
import com.welmetec.launcher.auth.AccountStore;
import com.welmetec.launcher.config.LauncherConfig;
import com.welmetec.launcher.config.LauncherPaths;
import com.welmetec.launcher.config.Settings;
import com.welmetec.launcher.events.EventService;
import com.welmetec.launcher.game.LoaderInstaller;
import com.welmetec.launcher.launch.GameDirectories;
import com.welmetec.launcher.launch.LaunchService;
import com.welmetec.launcher.launch.LaunchService.LaunchListener;
import com.welmetec.launcher.launch.LaunchService.LaunchSession;
import com.welmetec.launcher.model.Catalog;
import com.welmetec.launcher.model.Catalog.CatalogEvent;
import com.welmetec.launcher.model.Catalog.EventStatus;
import com.welmetec.launcher.model.FileIndex;
import com.welmetec.launcher.model.ModpackManifest;
import com.welmetec.launcher.official.OfficialLauncher;
import com.welmetec.launcher.pack.FolderGuard;
import com.welmetec.launcher.pack.PackSync;
import com.welmetec.launcher.update.Updater;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

/**
 * Controls are built in start(); their fields stay null until then, so no other method may run
 * first. Fields written by worker jobs are volatile because the JavaFX thread reads them.
 */
public class LauncherApp extends Application {

    private LauncherConfig config;
    private LauncherPaths paths;
    private AccountStore accounts;
    private Settings settings;

    private Stage stage;
    /**
     * The executor has one daemon thread, so a queued job waits for the one in front of it. A
     * launch that blocks until the game exits therefore holds back later catalog or manifest
     * loads, and the thread never keeps the JVM alive on its own.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "launcher-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Collects log lines from launches, updates and settings saves, and opens as a separate window
     * from the "Registro" button or after a failed launch.
     */
    private final LogWindow console = new LogWindow();

    // Refs de UI
    private Label announcement;
    private ListView<CatalogEvent> eventList;
    private Label eventName;
    private HBox eventStatus;
    private Label eventDescription;
    private Label eventServer;
    private Label eventPack;
    private Label eventVersion;
    private Label statusLabel;
    private ProgressBar progressBar;
    private Button playButton;
    private Button settingsButton;
    private HBox accountBox;
    /**
     * Points to either the animated mascot or posedMascot, so it is never null once the events
     * pane is built; the iconify listener, the history viewer and launchGame call it without a
     * check.
     */
    private Animatable mascot;
    private MascotView posedMascot;   // el lobo con poses, cuando no hay mascota animada
    private MascotView sleepingMascot; // el lobo dormido de la lista vacía
    private StoryData history;        // historia del lobo, si la hay
    private HistoryView historyView;  // visor de la historia, si está abierto
    private StackPane layers;         // contiene el fondo, la capa principal y el visor de historia

    // Estado
    private Catalog catalog;
    private ModpackManifest selectedManifest;
    /**
     * Written only through setRunning. The close handler reads it to decide whether to warn that
     * closing will also end the game.
     */
    private volatile boolean running;
    /**
     * Holds the profile session from the last official-launcher preparation. A worker job replaces
     * it, and the close handler reads it on the UI thread to release the profile lock before exit.
     */
    private volatile LaunchSession officialSession;
    /**
     * Read and written only on the JavaFX thread, so the step-by-step instructions dialog appears
     * at most once per run of the application.
     */
    private boolean officialHintShown;

    // Actualización de la UI durante la descarga/verificación (a lo sumo una tarea pendiente a la vez)
    private volatile String pendingStatus;
    /**
     * Progress codes used by scheduleUiUpdate: -2 hides the bar, any other negative value shows an
     * indeterminate bar, and 0..1 is a fraction, so 0.4 fills the bar to 40 %.
     */
    private volatile double pendingProgress = -2; // -2 = no mostrar la barra
    /**
     * True while a UI refresh task is queued and has not started yet; scheduleUiUpdate uses it so
     * that a flood of listener calls queues at most one task.
     */
    private final AtomicBoolean uiUpdateQueued = new AtomicBoolean();

    public static void main(String[] args) {
        Application.launch(LauncherApp.class, args);
    }

    @Override
    public void start(Stage primaryStage) {
        this.stage = primaryStage;
        // Paths are built from the config, and the account store and settings files live under
        // those paths, so these lines must keep this order.
        this.config = LauncherConfig.load();
        this.paths = new LauncherPaths(config);
        this.accounts = new AccountStore(paths.rootPath("accounts.json"));
        this.settings = Settings.load(paths.rootPath("settings.json"));
        GameDirectories.hideSystemFolders(paths);
        UiHelpers.setTheme(config.accentColor, config.backgroundColor);
        history = StoryData.load();

        BorderPane root = new BorderPane();
        root.getStyleClass().add("launcher-root");
        root.setTop(buildHeader());
        root.setCenter(buildEventsPane());
        root.setBottom(buildBottomBar());

        // The stack's z-order is: backdrop, then shade, then the main layout, then the history
        // viewer when it is open, then the watermark. The shade and backdrop are added only when
        // the background image loads.
        layers = new StackPane();
        Image bg = loadImage("/branding/background.png");
        if (bg != null) {
            ImageView backdrop = new ImageView(bg);
            backdrop.setPreserveRatio(false);
            backdrop.fitWidthProperty().bind(layers.widthProperty());
            backdrop.fitHeightProperty().bind(layers.heightProperty());
            Region shade = new Region();
            shade.getStyleClass().add("background-shade");
            layers.getChildren().addAll(backdrop, shade);
        }
        layers.getChildren().add(root);

        Label watermark = new Label("by tallpine");
        watermark.getStyleClass().add("watermark");
        watermark.setMouseTransparent(true);
        StackPane.setAlignment(watermark, Pos.BOTTOM_RIGHT);
        StackPane.setMargin(watermark, new Insets(0, 10, 3, 0));
        layers.getChildren().add(watermark);
        layers.getStyleClass().add("launcher-layers");
        // Styling is applied to the whole stack so that the backdrop, the main layout and any
        // viewer inserted later all share the theme set a few lines above.
        UiHelpers.applyStyle(layers);

        Scene scene = new Scene(layers, 1060, 660);
        primaryStage.setScene(scene);
        primaryStage.setTitle(config.name + " " + config.version);
        primaryStage.setMinWidth(880);
        primaryStage.setMinHeight(560);
        UiHelpers.applyIcons(primaryStage);

        // The close request passes two separate checks. One is for a child game process, tracked
        // by running. The other is for an official-launcher session that still locks the profile.
        // Declining either one consumes the event and keeps the window open. Accepting unlocks the
        // profile first and then forces exit, which also ends the worker.
        primaryStage.setOnCloseRequest(ev -> {
            if (running && !UiHelpers.confirm(primaryStage, "El juego está abierto",
                    "Si cierras el launcher se cerrará también el juego. ¿Continuar?")) {
                ev.consume();
                return;
            }
            // Con el launcher oficial no hay proceso hijo: si la sesión sigue vigilando el perfil,
            // se libera antes de salir y el juego se cierra con el launcher.
            if (officialSession != null && officialSession.isProfileLocked()) {
                if (!UiHelpers.confirm(primaryStage, "El juego está abierto",
                        "El launcher de Northwind vigila la partida. Si lo cierras, se cerrará también el juego. ¿Continuar?")) {
                    ev.consume();
                    return;
                }
                officialSession.unlockProfile();
            }
            Platform.exit();
            System.exit(0);
        });
        // Sin animaciones corriendo mientras el launcher está minimizado.
        primaryStage.iconifiedProperty().addListener((o, was, iconified) -> {
            // While the history viewer is open it owns the animations, so only the viewer is
            // paused or resumed. Otherwise both mascots follow the minimized state.
            if (historyView != null) {
                historyView.setActive(!iconified);
            } else {
                mascot.setActive(!iconified);
                sleepingMascot.setActive(!iconified);
            }
        });

        // These calls need the window and its controls to exist. Because the worker is
        // single-threaded, the launcher update check runs before the catalog load. If an update is
        // installed, the process exits before the events are shown.
        primaryStage.show();
        refreshAccountBox();
        updateLauncher();
        loadEvents();
    }

    /**
     * Checks for a newer launcher build on the worker. If one exists, it disables the controls,
     * installs it with progress shown through the shared launch listener, and ends the process. On
     * any failure it logs the error, re-enables the controls and shows "Listo".
     */
    private void updateLauncher() {
        worker.submit(() -> {
            Updater updater = new Updater(config, paths);
            try {
                FileIndex pending = updater.checkForUpdate();
                // A null index means there is nothing to install; the controls are left as they
                // are and no status change is posted.
                if (pending == null) {
                    return; // ya está en la última versión
                }
                Platform.runLater(() -> {
                    setRunning(true); // deshabilita los controles durante la actualización
                    statusLabel.setText("Actualizando el launcher a la versión " + pending.version + "...");
                });
                // This blocks the worker thread until the install ends. The listener's status and
                // progress calls reach the bottom bar through scheduleUiUpdate.
                updater.install(pending, createLaunchListener());
                Platform.runLater(() -> statusLabel.setText("Reiniciando con la versión " + pending.version + "..."));
                // The 800 ms pause gives the queued "restarting" text a chance to be painted
                // before System.exit ends the process.
                Thread.sleep(800);
                Platform.exit();
                System.exit(0);
            } catch (Exception e) {
                console.append("No se pudo actualizar el launcher: " + e.getMessage());
                Platform.runLater(() -> {
                    setRunning(false);
                    statusLabel.setText("Listo");
                });
            }
        });
    }

    // -------- Cabecera --------

    private HBox buildHeader() {
        // When the logo loads, the header shows the logo, a divider and the tagline. Otherwise it
        // falls back to a text title stacked over the tagline. Any buttons follow a growing
        // spacer, so they sit at the right edge.
        HBox header = new HBox(16);
        header.getStyleClass().add("header");
        header.setAlignment(Pos.CENTER_LEFT);

        Image logo = loadImage("/branding/logo.png");
        if (logo != null) {
            ImageView logoView = new ImageView(logo);
            logoView.setFitHeight(54);
            logoView.setPreserveRatio(true);
            logoView.setSmooth(true);
            Region divider = new Region();
            divider.getStyleClass().add("header-divider");
            divider.setPrefHeight(30);
            divider.setMaxHeight(30);
            Label tagline = new Label(config.tagline);
            tagline.getStyleClass().add("tagline");
            header.getChildren().addAll(logoView, divider, tagline);
        } else {
            Label title = new Label(config.name);
            title.getStyleClass().add("title");
            Label tagline = new Label(config.tagline);
            tagline.getStyleClass().add("tagline");
            header.getChildren().add(new VBox(2, title, tagline));
        }

        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);

        Button refresh = new Button("Actualizar");
        refresh.getStyleClass().add("flat-button");
        refresh.setOnAction(e -> loadEvents());

        Button log = new Button("Registro");
        log.getStyleClass().add("flat-button");
        log.setOnAction(e -> console.show(stage));

        header.getChildren().add(grow);
        // The "Historia" button exists only when story data loaded at start-up. openHistory relies
        // on this and never checks history for null itself.
        if (history != null) {
            Button story = new Button("Historia");
            story.getStyleClass().add("flat-button");
            story.setOnAction(e -> openHistory());
            header.getChildren().add(story);
        }
        header.getChildren().addAll(refresh, log);
        return header;
    }

    /** Abre el visor de la historia del lobo. */
    private void openHistory() {
        // Calling it twice must not stack two viewers. historyView is cleared again only by the
        // viewer's close callback.
        if (historyView != null) return; // ya está abierto

        // Sin lobo no se abre la historia.
        SideNox wolf = SideNox.load(104);
        // If the wolf asset fails to load, the method returns before any animation is paused, so
        // the background state is left unchanged.
        if (wolf == null) {
            return;
        }
        mascot.setActive(false); // para las animaciones del fondo
        sleepingMascot.setActive(false);

        // El visor cubre la capa principal.
        historyView = new HistoryView(history, wolf,
                settings.historyMemories, this::saveSettings, () -> {
                    // The close callback takes the viewer out of the stack and clears the field so
                    // the history can be opened again. It resumes both mascots only if the window
                    // is not minimized, which matches the iconify listener.
                    layers.getChildren().remove(historyView);
                    historyView = null;
                    mascot.setActive(!stage.isIconified());
                    sleepingMascot.setActive(!stage.isIconified());
                });
        // The viewer is inserted one position below the last child, so the watermark added in
        // start() stays on top of it.
        layers.getChildren().add(layers.getChildren().size() - 1, historyView); // bajo el watermark
        historyView.show();
    }

    // -------- Panel central --------

    private HBox buildEventsPane() {
        // Columna izquierda: anuncio + lista de eventos accesibles con su código.
        VBox left = new VBox(12);
        // The left column stacks the title, the announcement text, the growing event list and the
        // invite-code button. Only the list takes extra height.
        left.getStyleClass().add("card");
        left.setPrefWidth(330);
        left.setMinWidth(280);
        Label eventsTitle = new Label("EVENTOS");
        eventsTitle.getStyleClass().add("card-title");
        announcement = new Label("Cargando eventos...");
        announcement.setWrapText(true);
        announcement.setMinHeight(Region.USE_PREF_SIZE);
        announcement.getStyleClass().add("muted");
        eventList = new ListView<>();
        eventList.getStyleClass().add("event-list");
        // Each row is drawn by EventCell. The placeholder built below is shown only while the list
        // has no items.
        eventList.setCellFactory(lv -> new EventCell());
        Label emptyMsg = new Label("No tienes eventos disponibles.\nSi te invitaron con un código, úsalo abajo.");
        emptyMsg.getStyleClass().add("muted");
        emptyMsg.setWrapText(true);
        emptyMsg.setTextAlignment(TextAlignment.CENTER);
        VBox emptyBox = new VBox(14, emptyMsg);
        emptyBox.setAlignment(Pos.CENTER);
        // El lobo dormido; sin imagen propia, se usa /branding/wolf.png.
        sleepingMascot = new MascotView(MascotView.Pose.SLEEPING, 90);
        // The sleeping pose is used when its own image exists. Otherwise a sized wolf image is
        // tried, and if that is missing too the empty message appears alone.
        if (sleepingMascot.hasImage()) {
            emptyBox.getChildren().add(0, sleepingMascot);
        } else {
            Image wolfImage = loadImage("/branding/wolf.png");
            if (wolfImage != null) {
                ImageView logo = new ImageView(wolfImage);
                logo.setFitHeight(110);
                logo.setPreserveRatio(true);
                logo.getStyleClass().add("empty-wolf");
                emptyBox.getChildren().add(0, logo);
            }
        }
        eventList.setPlaceholder(emptyBox);
        // Every selection change goes through selectEvent, including the change to null when the
        // items are replaced or emptied.
        eventList.getSelectionModel().selectedItemProperty()
                .addListener((o, prev, cur) -> selectEvent(cur));
        VBox.setVgrow(eventList, Priority.ALWAYS);
        Button codeButton = new Button("Tengo un código de invitación");
        codeButton.getStyleClass().add("flat-button");
        codeButton.setMaxWidth(Double.MAX_VALUE);
        codeButton.setOnAction(e -> showInviteCodeDialog());
        left.getChildren().addAll(eventsTitle, announcement, eventList, codeButton);

        // La ficha del evento seleccionado.
        VBox card = new VBox(12);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(24));

        eventName = new Label("Selecciona un evento");
        eventName.getStyleClass().add("event-title");
        eventName.setWrapText(true);

        eventStatus = new HBox(10);
        eventStatus.setAlignment(Pos.CENTER_LEFT);

        eventDescription = new Label();
        eventDescription.setWrapText(true);
        eventDescription.getStyleClass().add("news");
        ScrollPane descScroll = new ScrollPane(eventDescription);
        descScroll.setFitToWidth(true);
        descScroll.getStyleClass().add("transparent-scroll");
        VBox.setVgrow(descScroll, Priority.ALWAYS);

        eventServer = new Label("-");
        eventPack = new Label("-");
        eventVersion = new Label("-");
        HBox infoBox = new HBox(10,
                buildInfoRow("SERVIDOR", eventServer),
                buildInfoRow("MODPACK", eventPack),
                buildInfoRow("VERSIÓN", eventVersion));

        VBox ficha = new VBox(12, eventName, eventStatus, descScroll);
        HBox.setHgrow(ficha, Priority.ALWAYS);
        // La mascota: la animada si carga; si no, el lobo con poses.
        Mascot animatedMascot = Mascot.create(240);
        // The posed mascot is created only when the animated one fails to load, so exactly one of
        // the two drives the mascot field. When posedMascot is null, setMascotPose does nothing.
        posedMascot = (animatedMascot == null) ? new MascotView(MascotView.Pose.SITTING, 200) : null;
        mascot = (animatedMascot != null) ? animatedMascot : posedMascot;
        Region mascotNode = (animatedMascot != null) ? animatedMascot : posedMascot;
        HBox mid = new HBox(16, ficha);
        // The mascot node is added only if it can draw something. A posed mascot without an image
        // is left out, yet it still serves as the field target for setActive calls.
        if (animatedMascot != null || posedMascot.hasImage()) {
            // La mascota sobra en tarjetas estrechas: se esconde (y libera su ancho) bajo 600px
            mid.getChildren().add(mascotNode);
            // Binding managed to visible means a hidden mascot also gives up its layout width to
            // the detail column. For example, a card width of 590 hides it and 600 shows it again.
            mascotNode.managedProperty().bind(mascotNode.visibleProperty());
            card.widthProperty().addListener((o, was, now) ->
                    mascotNode.setVisible(now.doubleValue() >= 600));
        }
        mid.setAlignment(Pos.BOTTOM_LEFT);
        VBox.setVgrow(mid, Priority.ALWAYS);
        card.getChildren().addAll(mid, infoBox);
        HBox.setHgrow(card, Priority.ALWAYS);

        HBox content = new HBox(16, left, card);
        content.setPadding(new Insets(0, 24, 16, 24));
        return content;
    }

    /**
     * Shared layout for the server, modpack and version cells. Each cell grows evenly inside the
     * info row, and the value label wraps when its text is long.
     */
    private static VBox buildInfoRow(String label, Label value) {
        Label lbl = new Label(label);
        lbl.getStyleClass().add("info-label");
        value.getStyleClass().add("info-value");
        value.setWrapText(true);
        VBox box = new VBox(3, lbl, value);
        box.getStyleClass().add("info-row");
        box.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    /** Tarjeta de un evento en la lista lateral: nombre, estado y, si las tiene, sus fechas. */
    static VBox buildEventCard(CatalogEvent e) {
        // The date label is added only when formatEventDates returns text. It may shrink to zero
        // width and wrap, so long dates never push the status pill out of the row.
        Label name = new Label(e.name);
        name.getStyleClass().add("event-card-name");
        name.setWrapText(true);
        // The card itself has no selection or click logic; the list's cell factory and selection
        // listener handle that.
        HBox top = new HBox(8, UiHelpers.statusPill(e.status));
        top.setAlignment(Pos.CENTER_LEFT);
        String dates = formatEventDates(e);
        if (!dates.isEmpty()) {
            Label dateLabel = new Label(dates);
            dateLabel.getStyleClass().add("event-card-dates");
            dateLabel.setWrapText(true);
            dateLabel.setMinWidth(0);
            HBox.setHgrow(dateLabel, Priority.ALWAYS);
            top.getChildren().add(dateLabel);
        }
        VBox card = new VBox(7, name, top);
        card.getStyleClass().add("event-card");
        card.setMaxWidth(Double.MAX_VALUE);
        return card;
    }

    // -------- Barra inferior --------

    private HBox buildBottomBar() {
        // The account area is refilled by refreshAccountBox each time the login state may have
        // changed. Its minimum width keeps the layout steady between the login button and the
        // avatar view.
        accountBox = new HBox(10);
        accountBox.setAlignment(Pos.CENTER_LEFT);
        accountBox.setMinWidth(260);

        statusLabel = new Label("Listo");
        statusLabel.getStyleClass().add("status");
        progressBar = new ProgressBar(0);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setVisible(false);
        // The hidden progress bar takes no height, so the status label sits centered until a
        // download reports progress.
        progressBar.managedProperty().bind(progressBar.visibleProperty());

        VBox statusBox = new VBox(6, statusLabel, progressBar);
        statusBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(statusBox, Priority.ALWAYS);

        settingsButton = new Button("Ajustes");
        settingsButton.getStyleClass().add("flat-button");
        // The status text gets clipped before the buttons do, so the buttons stay fully readable
        // in a narrow window.
        settingsButton.setMinWidth(Region.USE_PREF_SIZE); // se recorta el estado, no los botones
        settingsButton.setOnAction(e -> {
            CatalogEvent current = eventList.getSelectionModel().getSelectedItem();
            // The instance path is passed only when an event is selected. selectedManifest may
            // still be null here if the manifest fetch for that event has not finished or has
            // failed.
            new SettingsDialog(stage, config, paths, settings, selectedManifest,
                    current == null ? null : paths.instancePath(current.id), current).showAndWait();
        });


        playButton = new Button("JUGAR");
        playButton.getStyleClass().add("play-button");
        playButton.setMinWidth(Region.USE_PREF_SIZE);
        // The button starts disabled. Only selectEvent or setRunning enables it, and only for an
        // event that passes isOpenOrStaff.
        playButton.setDisable(true);
        playButton.setOnAction(e -> launchGame());

        HBox bar = new HBox(20, accountBox, statusBox, settingsButton, playButton);
        bar.getStyleClass().add("bottom-bar");
        bar.setAlignment(Pos.CENTER_LEFT);
        return bar;
    }

    // -------- Cuentas --------

    private Account currentAccount() {
        // Returning null in official-auth mode makes every account-dependent rule run as if nobody
        // were logged in. launchGame takes the official path before it ever looks for an account.
        if (config.isOfficialAuthMode()) {
            return null; // la cuenta vive en el launcher oficial de Minecraft
        }
        return accounts.findAccount(settings.selectedAccount);
    }

    private void refreshAccountBox() {
        // The box is rebuilt from scratch each time, in one of three forms: the official-launcher
        // notice, a login button when no stored account matches settings.selectedAccount, or the
        // avatar with its name, account type and a switch link.
        accountBox.getChildren().clear();
        if (config.isOfficialAuthMode()) {
            Label who = new Label("Tu cuenta de Minecraft");
            who.getStyleClass().add("account-name");
            Label hint = new Label("Se inicia sesión en el launcher oficial");
            hint.getStyleClass().add("muted");
            accountBox.getChildren().add(new VBox(2, who, hint));
            return;
        }
        Account current = currentAccount();
        if (current == null) {
            Button login = new Button(config.hasMsClientId() ? "Iniciar sesión con Microsoft" : "Iniciar sesión");
            login.getStyleClass().add("accent-button");
            login.setOnAction(e -> chooseAccount());
            accountBox.getChildren().add(login);
            return;
        }
        StackPane avatar = AvatarFactory.createAvatar(current, 44);
        Label name = new Label(current.name);
        name.getStyleClass().add("account-name");
        Label kind = new Label(current.type == Account.AccountType.MICROSOFT ? "Cuenta Microsoft" : "Cuenta offline");
        kind.getStyleClass().add("muted");
        Button switchButton = new Button("Cambiar");
        switchButton.getStyleClass().add("link-button");
        switchButton.setOnAction(e -> chooseAccount());
        VBox info = new VBox(0, name, kind, switchButton);
        accountBox.getChildren().addAll(avatar, info);
    }

    private void chooseAccount() {
        AccountsDialog dialog = new AccountsDialog(stage, config, accounts);
        Account selected = dialog.showAndWait().orElse(null);
        if (selected != null) {
            // Only the profile key is stored, and currentAccount looks it up again in the account
            // store. A cancelled dialog leaves the previous choice in place.
            settings.selectedAccount = selected.profileKey();
            saveSettings();
        }
        refreshAccountBox();
        // The visible events depend on the account, so the list is refiltered after every trip
        // through the account dialog, even a cancelled one.
        refreshEventList();
    }

    // -------- Eventos --------

    private void loadEvents() {
        announcement.setText("Cargando eventos...");
        // The catalog is replaced only on the JavaFX thread. refreshEventList and
        // showInviteCodeDialog both return early while it is still null, for example before the
        // first load succeeds.
        worker.submit(() -> {
            try {
                EventService.Loaded loaded = new EventService(config, paths).loadCatalog();
                Platform.runLater(() -> {
                    catalog = loaded.catalog();
                    String msg = catalog.announcement == null ? "" : catalog.announcement;
                    // An offline result is still shown, but with a note in front of the
                    // announcement so the user knows the list may be out of date.
                    if (loaded.offline()) {
                        msg = "Sin conexión: se muestra la última lista descargada.\n" + msg;
                    }
                    // A blank announcement, including the empty string set when it is null, is
                    // replaced with a prompt. Otherwise surrounding whitespace is trimmed, which
                    // also drops the offline note's trailing newline when no text follows it.
                    announcement.setText(msg.isBlank() ? "Elige el evento al que te invitaron." : msg.strip());
                    refreshEventList();
                });
            } catch (Exception e) {
                Platform.runLater(() -> announcement.setText(
                        "No se pudo cargar la lista de eventos:\n" + e.getMessage()));
            }
        });
    }

    private void refreshEventList() {
        if (catalog == null) {
            return;
        }
        // The saved id is read before the items are replaced, because replacing them can fire
        // selection changes that reach selectEvent and overwrite settings.selectedEvent.
        String previous = settings.selectedEvent;
        List<CatalogEvent> visible = EventService.listVisibleEvents(catalog, currentAccount(), settings);
        // Filtering by account and settings happens in EventService. The UI only shows the result.
        eventList.getItems().setAll(visible);
        if (visible.isEmpty()) {
            selectEvent(null);
            eventName.setText("No tienes eventos disponibles");
            eventDescription.setText("Si te invitaron con un código, pulsa \"Tengo un código de invitación\". "
                    + "Si te invitaron por tu cuenta, inicia sesión con ella.");
            return;
        }
        // The event chosen last time is restored when it is still visible. Otherwise the first
        // visible event is chosen. For example, if the saved id was dropped from the catalog,
        // visible.get(0) is selected.
        CatalogEvent toSelect = visible.stream()
                .filter(e -> e.id.equals(previous)).findFirst().orElse(visible.get(0));
        eventList.getSelectionModel().select(toSelect);
    }

    private void selectEvent(CatalogEvent e) {
        // Cleared first so that settings never work with the manifest of the previous event while
        // the new one is still loading.
        selectedManifest = null;
        if (e == null) {
            eventName.setText("Selecciona un evento");
            eventStatus.getChildren().clear();
            eventDescription.setText("");
            eventServer.setText("-");
            eventPack.setText("-");
            eventVersion.setText("-");
            playButton.setDisable(true);
            setMascotPose(MascotView.Pose.SITTING);
            return;
        }
        // Every non-null selection is saved at once, so the next refresh or restart reselects the
        // same event.
        settings.selectedEvent = e.id;
        saveSettings();
        eventName.setText(e.name);
        // The switch expression below has no default, so every EventStatus constant needs its own
        // case here.
        eventStatus.getChildren().setAll(UiHelpers.statusPill(e.status));
        // Pose según el estado: abierto, HERO; por empezar, sentado; cerrado, dormido.
        setMascotPose(switch (e.status) {
            case OPEN -> MascotView.Pose.HERO;
            case UPCOMING -> MascotView.Pose.SITTING;
            case CLOSED -> MascotView.Pose.SLEEPING;
        });
        // Staff get an extra pill: "STAFF" on an open event, and "ACCESO DE STAFF" when they reach
        // an event that is not open.
        if (EventService.isStaff(e, currentAccount())) {
            Label staff = new Label(e.status == EventStatus.OPEN ? "STAFF" : "ACCESO DE STAFF");
            staff.getStyleClass().addAll("pill", "pill-staff");
            eventStatus.getChildren().add(staff);
        }
        String dates = formatEventDates(e);
        if (!dates.isEmpty()) {
            Label dateLabel = new Label(dates);
            dateLabel.getStyleClass().add("muted");
            eventStatus.getChildren().add(dateLabel);
        }
        eventDescription.setText(e.description == null || e.description.isBlank() ? "" : e.description);
        setServerLabel(e.server);
        eventPack.setText("Cargando...");
        eventVersion.setText("-");
        // Play stays disabled while a launch or update is running, and for events that are neither
        // open nor staff-accessible for the current account.
        playButton.setDisable(running || !EventService.isOpenOrStaff(e, currentAccount()));

        // The manifest is fetched on the worker. The result comes back after the user may already
        // have picked another event.
        worker.submit(() -> {
            try {
                PackSync.Fetched fetched = new LaunchService(config, paths, accounts).fetchPack(e);
                ModpackManifest m = fetched.manifest();
                Platform.runLater(() -> {
                    // The check compares object identity. Results for an event that is no longer
                    // selected are dropped, so an earlier fetch that finishes late cannot
                    // overwrite the labels of a newer selection.
                    if (eventList.getSelectionModel().getSelectedItem() != e) {
                        return;
                    }
                    selectedManifest = m;
                    eventPack.setText(m.version + " · " + m.files.size() + " archivos"
                            + (fetched.offline() ? " · sin conexión" : ""));
                    eventVersion.setText("Minecraft " + m.minecraft + "\n" + LoaderInstaller.loaderDisplayName(m.loader));
                    // A server address set on the event takes priority. The manifest's address
                    // fills the label only when the event has none.
                    if ((e.server == null || e.server.isBlank()) && m.server != null && !m.server.isBlank()) {
                        setServerLabel(m.server);
                    }
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    // An error is shown only if the failed event is still selected. In that case
                    // selectedManifest stays null.
                    if (eventList.getSelectionModel().getSelectedItem() == e) {
                        eventPack.setText("No disponible: " + ex.getMessage());
                    }
                });
            }
        });
    }

    private void setMascotPose(MascotView.Pose pose) {
        // Poses apply only to the posed wolf. The animated mascot ignores them.
        if (posedMascot != null) {
            posedMascot.setPose(pose);
        }
    }

    private void setServerLabel(String address) {
        boolean hasServer = address != null && !address.isBlank();
        eventServer.setText(hasServer ? address : "Menú principal");
        // The style class is removed before it is added because the class list allows duplicates.
        // Without this, selecting several events with servers would pile up repeated entries.
        eventServer.getStyleClass().remove("server-address");
        if (hasServer) {
            eventServer.getStyleClass().add("server-address");
        }
    }

    private void showInviteCodeDialog() {
        // With no catalog loaded, a code cannot be checked, so the dialog never opens.
        if (catalog == null) {
            return;
        }
        TextInputDialog dialog = UiHelpers.styleDialog(new TextInputDialog(), stage);
        dialog.setTitle("Código de invitación");
        dialog.setHeaderText("Escribe el código que te dio Northwind Games");
        dialog.setContentText("Código:");
        Optional<String> typed = dialog.showAndWait();
        typed.ifPresent(code -> {
            // Redeeming goes through settings, and a null result means no event matched the code.
            // On success the event is saved as selected and the list is refreshed, so it appears
            // and gets selected.
            CatalogEvent invited = EventService.redeemInvite(catalog, settings, code);
            if (invited == null) {
                UiHelpers.showError(stage, "Código no válido",
                        "Ese código no corresponde a ningún evento. Revisa que esté bien escrito.");
                return;
            }
            settings.selectedEvent = invited.id;
            saveSettings();
            refreshEventList();
        });
    }

    /** Rango de fechas del evento; «Desde …» o «Hasta …» si falta una. Vacío si no hay fechas. */
    private static String formatEventDates(CatalogEvent e) {
        // Null dates count as blank. With a start of "A" and no end the result is "Desde A", with
        // only an end "B" it is "Hasta B", and with both it is "A  →  B".
        String from = e.startsAt == null ? "" : e.startsAt;
        String to = e.endsAt == null ? "" : e.endsAt;
        if (from.isBlank() && to.isBlank()) {
            return "";
        }
        if (to.isBlank()) {
            return "Desde " + from;
        }
        if (from.isBlank()) {
            return "Hasta " + to;
        }
        return from + "  →  " + to;
    }

    // -------- Lanzamiento --------

    private void launchGame() {
        // Play is enabled only for a selected event. The catalog check covers the case where no
        // catalog has loaded yet.
        CatalogEvent e = eventList.getSelectionModel().getSelectedItem();
        if (e == null || catalog == null) {
            return;
        }
        mascot.jump();
        // In official-auth mode no local account is needed; the official launcher handles sign-in.
        if (config.isOfficialAuthMode()) {
            launchOfficialClient(e, catalog);
            return;
        }
        Account account = currentAccount();
        // With no account, the account dialog opens first. If the user still ends up with none,
        // the launch is dropped quietly.
        if (account == null) {
            chooseAccount();
            account = currentAccount();
            if (account == null) {
                return;
            }
        }
        // Both values are copied into final locals for the lambda. The catalog copy also keeps the
        // job on the same catalog even if a refresh replaces the field meanwhile.
        Account finalAccount = account;
        Catalog cat = catalog;

        setRunning(true);
        console.clear();
        // The job blocks the worker until the game returns its exit code. The finally block always
        // re-enables the controls and then reloads accounts and events.
        worker.submit(() -> {
            try {
                LaunchService service = new LaunchService(config, paths, accounts);
                // An exit code of 0 is reported as a normal end. Any other code is shown in the
                // status text and opens the log window.
                int code = service.launchGame(cat, e, finalAccount, settings, createLaunchListener());
                Platform.runLater(() -> {
                    stage.setIconified(false);
                    stage.toFront();
                    statusLabel.setText(code == 0 ? "Partida terminada"
                            : "El juego se cerró con un error (código " + code + "). Mira el Registro.");
                    if (code != 0) {
                        console.show(stage);
                    }
                });
            } catch (LaunchService.UpdateRequiredException req) {
                // This exception carries a download address. The page opens only when that address
                // is not blank and the user agrees.
                Platform.runLater(() -> {
                    statusLabel.setText(req.getMessage());
                    if (!req.downloadUrl.isBlank() && UiHelpers.confirm(stage,
                            "Actualización del launcher",
                            req.getMessage() + "\n\n¿Abrir la página de descarga?")) {
                        getHostServices().showDocument(req.downloadUrl);
                    }
                });
            } catch (Exception ex) {
                // The full exception is logged for the log window, while the dialog shows only its
                // message.
                console.append("ERROR: " + ex);
                Platform.runLater(() -> {
                    stage.setIconified(false);
                    statusLabel.setText("Error");
                    UiHelpers.showError(stage, "No se pudo iniciar el juego", ex.getMessage());
                });
            } finally {
                // This task is queued after the ones posted by the try or catch branches, so the
                // result text is already set when the controls unlock.
                Platform.runLater(() -> {
                    setRunning(false);
                    refreshAccountBox();
                    loadEvents();
                });
            }
        });
    }

    /**
     * Prepara el perfil del evento en el launcher oficial de Minecraft; la partida se arranca
     * desde allí con su botón Jugar.
     */
    private void launchOfficialClient(CatalogEvent e, Catalog cat) {
        // Controls stay locked only while the profile is being prepared. Play happens in the
        // official launcher, so the finally block unlocks them again.
        setRunning(true);
        console.clear();
        worker.submit(() -> {
            // Reabrir el evento reemplaza la sesión anterior, que se cierra.
            LaunchSession previous = officialSession;
            // Any earlier session is taken out of the field and closed before a new profile opens.
            // This way the close handler never sees a session that is already being replaced.
            officialSession = null;
            if (previous != null) {
                previous.close();
            }
            try {
                LaunchSession session = new LaunchService(config, paths, accounts)
                        .openProfile(cat, e, settings, createLaunchListener());
                // The session is stored before the UI runnable is posted, so the close handler can
                // already see its profile lock.
                officialSession = session;
                Platform.runLater(() -> {
                    statusLabel.setText("Launcher oficial abierto: elige «" + session.profileName
                            + "» y pulsa Jugar.");
                    // The instructions dialog uses show() rather than showAndWait(), so the
                    // runnable goes on to minimize the window when the settings ask for it.
                    if (!officialHintShown) {
                        officialHintShown = true;
                        Alert hint = UiHelpers.styleDialog(new Alert(Alert.AlertType.INFORMATION,
                                "", ButtonType.OK), stage);
                        hint.setTitle("Launcher oficial");
                        hint.setHeaderText("Ya está todo listo");
                        hint.getDialogPane().setContent(UiHelpers.wrapLabel(
                                "1. En el launcher oficial de Minecraft, inicia sesión con tu cuenta si te lo pide.\n"
                                        + "2. Abajo, junto al botón Jugar, elige el perfil «" + session.profileName + "».\n"
                                        + "3. Pulsa Jugar. El servidor del evento ya está en tu lista de Multijugador.\n\n"
                                        + "Deja este launcher abierto mientras juegas: vigila la carpeta del evento."));
                        hint.show();
                    }
                    if (settings.minimizeOnLaunch) {
                        stage.setIconified(true);
                    }
                });
            } catch (LaunchService.OfficialLauncherOpenException busy) {
                // El oficial ya está abierto: hay que cerrarlo antes de continuar.
                Platform.runLater(() -> {
                    // If the user agrees, the official launcher is stopped on the worker, and then
                    // this method runs again from the start. That second run locks the controls
                    // again, which the earlier finally had unlocked.
                    if (UiHelpers.confirm(stage, "Cierra el launcher oficial",
                            busy.getMessage() + "\n\nSi tienes una partida abierta, guárdala antes. "
                                    + "¿Lo cierro ahora y continúo?")) {
                        worker.submit(() -> {
                            OfficialLauncher.stopRunning(); // cierra el launcher oficial
                            Platform.runLater(() -> launchOfficialClient(e, cat)); // y reintenta
                        });
                    } else {
                        statusLabel.setText("Cierra el launcher oficial y vuelve a pulsar Jugar.");
                    }
                });
            } catch (LaunchService.UpdateRequiredException req) {
                Platform.runLater(() -> {
                    statusLabel.setText(req.getMessage());
                    if (!req.downloadUrl.isBlank() && UiHelpers.confirm(stage,
                            "Actualización del launcher",
                            req.getMessage() + "\n\n¿Abrir la página de descarga?")) {
                        getHostServices().showDocument(req.downloadUrl);
                    }
                });
            } catch (Exception ex) {
                console.append("ERROR: " + ex);
                Platform.runLater(() -> {
                    statusLabel.setText("Error");
                    UiHelpers.showError(stage, "No se pudo preparar el evento", ex.getMessage());
                });
            } finally {
                // This runs after the catch branch's runnable has been queued. On a retry, the
                // next call sets running back to true.
                Platform.runLater(() -> setRunning(false));
            }
        });
    }

    /**
     * Each launch gets a fresh listener. It turns status and progress calls from the worker into
     * coalesced UI updates, and it writes output lines straight to the log window.
     */
    private LaunchListener createLaunchListener() {
        return new LaunchListener() {
            @Override
            public void setStatus(String status) {
                // The text is stored in a volatile field before the refresh is scheduled. If
                // several calls arrive before the refresh runs, only the latest text is shown.
                pendingStatus = status;
                scheduleUiUpdate();
            }

            @Override
            public void setProgress(double progress) {
                // The same codes as pendingProgress apply: a value below 0 gives an indeterminate
                // bar, and -2 hides it.
                pendingProgress = progress;
                scheduleUiUpdate();
            }

            @Override
            public void printLine(String line) {
                console.append(line);
            }

            @Override
            public void onGameStarted() {
                // Hiding the bar here is done inside a runLater task. A progress value already
                // waiting can still show the bar again until setRunning resets the code.
                Platform.runLater(() -> {
                    progressBar.setVisible(false);
                    if (settings.minimizeOnLaunch) {
                        stage.setIconified(true);
                    }
                });
            }

            @Override
            public void onViolation(FolderGuard.Violation violation) {
                // The window is restored and brought forward so the user sees the warning even
                // when it was minimized after the game started.
                Platform.runLater(() -> {
                    stage.setIconified(false);
                    stage.toFront();
                    Alert alert = UiHelpers.styleDialog(new Alert(Alert.AlertType.WARNING,
                            "Se detectó un cambio no permitido en las carpetas protegidas:\n\n"
                                    + violation.path() + "\n(" + violation.reason() + ")\n\n"
                                    + "El juego se ha cerrado. Este evento no permite mods ni "
                                    + "resource packs adicionales.", ButtonType.OK), stage);
                    alert.setHeaderText("Juego cerrado por seguridad");
                    alert.show();
                });
            }
        };
    }

    /** Agrupa las actualizaciones de estado y progreso en una sola tarea pendiente en el hilo de JavaFX. */
    private void scheduleUiUpdate() {
        // Only the first caller since the last refresh posts a task. Later callers just overwrite
        // the volatile fields, and the queued task picks those values up.
        if (!uiUpdateQueued.compareAndSet(false, true)) {
            return;
        }
        Platform.runLater(() -> {
            // The flag is cleared before the fields are read. A value that arrives during this
            // task then queues a new refresh instead of being lost.
            uiUpdateQueued.set(false);
            String status = pendingStatus;
            if (status != null) {
                statusLabel.setText(status);
            }
            double progress = pendingProgress;
            // Any value above -2 shows the bar. For example, -1 gives an indeterminate bar and
            // 0.75 fills it to three quarters.
            if (progress > -2) {
                progressBar.setVisible(true);
                progressBar.setProgress(progress < 0 ? ProgressBar.INDETERMINATE_PROGRESS : progress);
            }
        });
    }

    private void setRunning(boolean isRunning) {
        // Play is enabled again only if an event is still selected and passes isOpenOrStaff. The
        // other controls simply follow the flag.
        running = isRunning;
        CatalogEvent selected = eventList.getSelectionModel().getSelectedItem();
        playButton.setDisable(isRunning || selected == null
                || !EventService.isOpenOrStaff(selected, currentAccount()));
        settingsButton.setDisable(isRunning);
        accountBox.setDisable(isRunning);
        eventList.setDisable(isRunning);
        playButton.setText(isRunning ? "..." : "JUGAR");
        // Resetting the progress code to -2 keeps a later status-only refresh from showing the bar
        // again with stale progress.
        if (!isRunning) {
            progressBar.setVisible(false);
            pendingProgress = -2;
        }
    }

    private void saveSettings() {
        // A failed save is written to the log window and not thrown, so selection and invite flows
        // continue with the settings still in memory.
        try {
            settings.save(paths.rootPath("settings.json"));
        } catch (Exception e) {
            console.append("No se pudieron guardar los ajustes: " + e.getMessage());
        }
    }

    // -------- Utilidades --------

    static Image loadImage(String resource) {
        // Images are loaded through UiHelpers. Every caller here checks the result for null and
        // falls back to a layout without that image.
        return UiHelpers.loadImage(resource);
    }
}
