package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welmetec.launcher.model.Sha1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in de los servidores HTTPS externos (Mojang, loaders, Microsoft, Xbox): un único
 * servidor en 127.0.0.1:443 con el certificado de stubs/tls, que reparte cada petición según
 * su cabecera Host. Los nombres llegan aquí por el archivo stubs/hosts.
 */
public final class ServiceHosts implements AutoCloseable {

    private final HttpsServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();

    public ServiceHosts(Path keystore) throws IOException, GeneralSecurityException {
        char[] password = "stubs-only".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        // Unlike the real services, which are separate public hosts, every host name is answered
        // by this single loopback listener on port 443. Only the Host header decides which
        // published content a request reaches.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** Publica {@code data} en {@code https://host/path} y devuelve esa URL. */
    public String put(String host, String path, byte[] data) {
        files.put(host + path, data);
        return "https://" + host + path;
    }

    /** Publica {@code data} en una ruta con su SHA-1, como hace Mojang, y devuelve la URL. */
    public String putHashed(String host, String prefix, String name, byte[] data) {
        return put(host, prefix + Sha1.bytesSha1(data) + "/" + name, data);
    }

    /** Respuestas que dependen de la petición: todo lo que llega a {@code host}. */
    public void handle(String host, HttpHandler handler) {
        handlers.put(host, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        try {
            HttpHandler handler = handlers.get(host);
            if (handler != null) {
                handler.handle(exchange);
                return;
            }
            byte[] body = files.get(host + exchange.getRequestURI().getPath());
            reply(exchange, body == null ? 404 : 200, "application/octet-stream", body);
        } catch (RuntimeException error) {
            reply(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Responde con {@code status} y {@code body} (nada si es null). */
    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void replyJson(HttpExchange exchange, int status, Object json) throws IOException {
        reply(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
