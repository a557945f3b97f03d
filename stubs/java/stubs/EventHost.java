package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welmetec.launcher.auth.Account;
import com.welmetec.launcher.model.Catalog;
import com.welmetec.launcher.model.InviteCodes;
import com.welmetec.launcher.model.Json;
import com.welmetec.launcher.model.ModpackManifest;
import com.welmetec.launcher.model.Sha1;
import com.welmetec.launcher.model.Signatures;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in del servidor de eventos de la comunidad: sirve por HTTP en loopback el catálogo,
 * los manifiestos de los modpacks y sus archivos. Cada JSON va firmado (Ed25519, archivo
 * {@code .sig} al lado) con una clave que crea al arrancar.
 */
public final class EventHost implements AutoCloseable {

    /** Código de invitación del evento de ejemplo con acceso por código. */
    public static final String SAMPLE_CODE = "WELME-2026";

    private final HttpServer server;
    private final KeyPair keys;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public EventHost(int port) throws IOException, GeneralSecurityException {
        keys = Signatures.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** URL de {@code path} en este servidor. */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + path;
    }

    /** Clave pública con la que se verifica lo que firma, en el formato de {@code publicKey}. */
    public String publicKey() {
        return Signatures.encodePublicKey(keys.getPublic());
    }

    public void put(String path, byte[] data) {
        files.put(path, data);
    }

    public void remove(String path) {
        files.remove(path);
    }

    /** Publica {@code value} como JSON y su firma en {@code path + ".sig"}. */
    public void putSigned(String path, Object value) throws GeneralSecurityException {
        byte[] json = Json.GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
        put(path, json);
        put(path + ".sig", Signatures.sign(json, keys.getPrivate()).getBytes(StandardCharsets.UTF_8));
    }

    /** Publica un archivo del modpack en {@code files/<evento>/<ruta>} y devuelve su entrada de manifiesto. */
    public ModpackManifest.ModpackFile packFile(String eventId, String path, String content,
                                                ModpackManifest.FilePolicy policy) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        String served = "files/" + eventId + "/" + path;
        put(served, data);
        ModpackManifest.ModpackFile file = new ModpackManifest.ModpackFile();
        file.path = path;
        file.sha1 = Sha1.bytesSha1(data);
        file.size = data.length;
        file.url = "/" + served;
        file.policy = policy;
        return file;
    }

    /**
     * Catálogo de ejemplo: un anuncio y un evento por tipo de acceso y de loader, uno de ellos
     * por empezar, cada uno con su manifiesto firmado y dos archivos en {@code mods/}.
     *
     * @param players cuentas invitadas al evento con lista de jugadores y staff del que está por empezar
     */
    public void publishSample(String minecraft, List<Account> players) throws GeneralSecurityException {
        Catalog catalog = new Catalog();
        catalog.buildTime = System.currentTimeMillis();
        catalog.announcement = "Eventos de ejemplo del stand-in de stubs/.";
        catalog.events.add(sampleEvent("primavera", "Torneo de primavera", Catalog.EventStatus.OPEN,
                Catalog.AccessType.PUBLIC, minecraft, "vanilla", ""));
        Catalog.CatalogEvent invite = sampleEvent("fabric-fest", "Fabric Fest", Catalog.EventStatus.OPEN,
                Catalog.AccessType.INVITE_CODE, minecraft, "fabric", "0.16.10");
        invite.access.codeHashes.add(InviteCodes.codeHash(invite.id, SAMPLE_CODE));
        catalog.events.add(invite);
        Catalog.CatalogEvent listed = sampleEvent("quilt-cup", "Copa Quilt", Catalog.EventStatus.OPEN,
                Catalog.AccessType.PLAYERS, minecraft, "quilt", "0.28.0");
        players.forEach(player -> listed.access.players.add(player.uuid));
        catalog.events.add(listed);
        Catalog.CatalogEvent upcoming = sampleEvent("neo-night", "Noche NeoForge", Catalog.EventStatus.UPCOMING,
                Catalog.AccessType.PUBLIC, minecraft, "neoforge", "20.4.237");
        upcoming.startsAt = "2027-01-15 20:00";
        players.forEach(player -> upcoming.access.staff.add(player.uuid));
        catalog.events.add(upcoming);
        catalog.events.add(sampleEvent("forja", "La forja", Catalog.EventStatus.OPEN,
                Catalog.AccessType.PUBLIC, minecraft, "forge", "49.1.0"));
        putSigned("events.json", catalog);
    }

    private Catalog.CatalogEvent sampleEvent(String id, String name, Catalog.EventStatus status,
                                             Catalog.AccessType access, String minecraft, String loader,
                                             String loaderVersion) throws GeneralSecurityException {
        Catalog.CatalogEvent event = new Catalog.CatalogEvent();
        event.id = id;
        event.name = name;
        event.status = status;
        event.access.type = access;
        event.description = name + ": evento de ejemplo con " + loader + ".";
        event.startsAt = "2026-12-01 18:00";
        event.endsAt = "2026-12-31 23:00";
        event.server = id + ".welmetec.test";
        event.manifestUrl = "manifests/" + id + ".json";

        ModpackManifest manifest = new ModpackManifest();
        manifest.name = name;
        manifest.version = "1.0." + id.length();
        manifest.buildTime = System.currentTimeMillis();
        manifest.minecraft = minecraft;
        manifest.loader.type = loader;
        manifest.loader.version = loaderVersion;
        manifest.minMemoryMb = 512;
        manifest.recommendedMemoryMb = 1024;
        manifest.files.add(packFile(id, "mods/" + id + "-core.jar", "núcleo de " + id, ModpackManifest.FilePolicy.ENFORCE));
        manifest.files.add(packFile(id, "mods/ajustes-iniciales.jar", "ajustes de " + id, ModpackManifest.FilePolicy.ONCE));
        putSigned(event.manifestUrl, manifest);
        return event;
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
        try (exchange) {
            ServiceHosts.reply(exchange, body == null ? 404 : 200, "application/octet-stream", body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
