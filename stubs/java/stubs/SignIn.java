/*
 * Serves sign-in endpoints keyed only on a player name. A device code waits until its user code
 * and a valid name are posted to /stub/device. After that, each step exchanges a token found in
 * tokens for a new token tied to the same player, ending in a Minecraft token and its profile.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in del inicio de sesión de Microsoft (código de dispositivo y tokens), de Xbox Live,
 * XSTS, los servicios de Minecraft (token y perfil) y del servidor de sesiones con la skin.
 * Un código de dispositivo sigue pendiente hasta que su código de usuario se envía a la
 * página de verificación, con el nombre del jugador que inicia sesión.
 */
public final class SignIn {

    public static final String VERIFICATION = "https://login.microsoftonline.com/stub/device";
    private static final String TENANT = "/consumers/oauth2/v2.0";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> userCodes = new ConcurrentHashMap<>();  // device_code → user_code
    private final Map<String, String> approved = new ConcurrentHashMap<>();   // user_code → jugador
    private final Map<String, String> tokens = new ConcurrentHashMap<>();     // cualquier token emitido → jugador

    private SignIn() {
    }

    static void publish(ServiceHosts hosts) {
        SignIn signIn = new SignIn();
        hosts.handle("login.microsoftonline.com", signIn::microsoft);
        hosts.handle("user.auth.xboxlive.com", signIn::xbox);
        hosts.handle("xsts.auth.xboxlive.com", signIn::xsts);
        hosts.handle("api.minecraftservices.com", signIn::minecraft);
        hosts.handle("sessionserver.mojang.com", signIn::session);
        hosts.handle("textures.minecraft.net", signIn::skin);
    }

    static String uuidOf(String player) {
        return UUID.nameUUIDFromBytes(("stub-ms:" + player).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private String issue(String prefix, String player) {
        String token = prefix + randomHex(12);
        tokens.put(token, player);
        return token;
    }

    private void microsoft(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(exchange);
        if (path.equals("/stub/device")) {
            String player = form.getOrDefault("name", "");
            boolean ok = userCodes.containsValue(form.getOrDefault("code", "").toUpperCase())
                    && player.matches("[A-Za-z0-9_]{3,16}");
            if (ok) approved.put(form.get("code").toUpperCase(), player);
            ServiceHosts.reply(exchange, 200, "text/html; charset=utf-8", (ok ? "<p>Listo: ya puedes volver al launcher.</p>"
                    : "<form method=post>Código <input name=code> Jugador <input name=name> <button>Continuar</button></form>")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (form.getOrDefault("client_id", "").isBlank()) {
            ServiceHosts.replyJson(exchange, 400, error("invalid_request", "Falta client_id."));
        } else if (path.equals(TENANT + "/devicecode")) {
            String deviceCode = "device-" + randomHex(12);
            String userCode = randomHex(4).toUpperCase();
            userCodes.put(deviceCode, userCode);
            JsonObject json = new JsonObject();
            json.addProperty("device_code", deviceCode);
            json.addProperty("user_code", userCode);
            json.addProperty("verification_uri", VERIFICATION);
            // The stub never expires device codes despite expires_in; Microsoft's device codes do
            // expire.
            json.addProperty("expires_in", 900);
            json.addProperty("interval", 1);
            ServiceHosts.replyJson(exchange, 200, json);
        } else if (path.equals(TENANT + "/token")) {
            String player = switch (form.getOrDefault("grant_type", "")) {
                case "urn:ietf:params:oauth:grant-type:device_code" ->
                        approved.get(userCodes.getOrDefault(form.getOrDefault("device_code", ""), ""));
                case "refresh_token" -> form.getOrDefault("refresh_token", "").startsWith("refresh-")
                        ? tokens.remove(form.get("refresh_token")) : null;
                default -> null;
            };
            if (player == null) {
                boolean pending = userCodes.containsKey(form.getOrDefault("device_code", ""));
                ServiceHosts.replyJson(exchange, 400, pending ? error("authorization_pending", "Esperando al usuario.")
                        : error("invalid_grant", "El token no es válido."));
                return;
            }
            JsonObject json = new JsonObject();
            json.addProperty("token_type", "Bearer");
            json.addProperty("access_token", issue("ms-", player));
            json.addProperty("refresh_token", issue("refresh-", player));
            // Tokens stay valid in this stub for as long as it runs, unlike the real services,
            // whose access tokens expire.
            json.addProperty("expires_in", 3600);
            ServiceHosts.replyJson(exchange, 200, json);
        } else {
            ServiceHosts.reply(exchange, 404, "text/plain", null);
        }
    }

    /** Xbox Live: el token de Microsoft ("d=" + token) por un token de usuario y su user hash. */
    private void xbox(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
        String player = tokens.get(request.getAsJsonObject("Properties").get("RpsTicket").getAsString().substring(2));
        if (player == null) {
            ServiceHosts.reply(exchange, 401, "text/plain", null);
            return;
        }
        ServiceHosts.replyJson(exchange, 200, xboxToken(issue("xbl-", player), player));
    }

    /** XSTS: el token de usuario de Xbox por un token XSTS con su user hash y XUID. */
    private void xsts(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
        String player = tokens.get(request.getAsJsonObject("Properties").getAsJsonArray("UserTokens").get(0).getAsString());
        if (player == null) {
            ServiceHosts.replyJson(exchange, 401, "{\"XErr\": 2148916233}");
            return;
        }
        ServiceHosts.replyJson(exchange, 200, xboxToken(issue("xsts-", player), player));
    }

    private static JsonObject xboxToken(String token, String player) {
        JsonObject claim = new JsonObject();
        // The user hash is derived from the player name here, whereas Xbox Live issues an opaque
        // value.
        claim.addProperty("uhs", "uhs-" + player);
        claim.addProperty("xid", String.valueOf(Math.abs((long) player.hashCode()) + 2535400000000000L));
        JsonArray xui = new JsonArray();
        xui.add(claim);
        JsonObject claims = new JsonObject();
        claims.add("xui", xui);
        JsonObject json = new JsonObject();
        json.addProperty("Token", token);
        json.add("DisplayClaims", claims);
        return json;
    }

    /** Servicios de Minecraft: "XBL3.0 x=uhs;xsts" por un token de Minecraft, y el perfil con ese token. */
    private void minecraft(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/authentication/login_with_xbox")) {
            String identity = JsonParser.parseString(body(exchange)).getAsJsonObject().get("identityToken").getAsString();
            String[] parts = identity.replaceFirst("^XBL3\\.0 x=", "").split(";", 2);
            String player = parts.length == 2 ? tokens.get(parts[1]) : null;
            if (player == null || !parts[0].equals("uhs-" + player)) {
                ServiceHosts.reply(exchange, 401, "text/plain", null);
                return;
            }
            JsonObject json = new JsonObject();
            json.addProperty("username", uuidOf(player));
            json.addProperty("access_token", issue("mc-", player));
            json.addProperty("token_type", "Bearer");
            json.addProperty("expires_in", 86400);
            ServiceHosts.replyJson(exchange, 200, json);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String player = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (!path.equals("/minecraft/profile") || player == null) {
            ServiceHosts.reply(exchange, player == null ? 401 : 404, "text/plain", null);
            return;
        }
        JsonObject json = new JsonObject();
        // Only id and name are returned, while the real profile endpoint also lists skins and
        // capes.
        json.addProperty("id", uuidOf(player));
        json.addProperty("name", player);
        ServiceHosts.replyJson(exchange, 200, json);
    }

    /** Servidor de sesiones: el perfil público de un jugador que inició sesión, con la URL de su skin. */
    private void session(HttpExchange exchange) throws IOException {
        String uuid = exchange.getRequestURI().getPath().replaceFirst("^/session/minecraft/profile/", "");
        String player = tokens.values().stream().filter(name -> uuidOf(name).equals(uuid))
                .findFirst().orElse(null);
        if (player == null) {
            ServiceHosts.reply(exchange, 204, "text/plain", null);
            return;
        }
        // The textures value has no timestamp and no signature property is added, unlike the real
        // session server's.
        String textures = "{\"profileId\": \"" + uuid + "\", \"profileName\": \"" + player
                + "\", \"textures\": {\"SKIN\": {\"url\": \"http://textures.minecraft.net/texture/" + uuid + "\"}}}";
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value", Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8)));
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject json = new JsonObject();
        json.addProperty("id", uuid);
        json.addProperty("name", player);
        json.add("properties", properties);
        ServiceHosts.replyJson(exchange, 200, json);
    }

    /** Skin de 64x64 de un solo color, sacado del UUID, con la cara en su sitio. */
    private void skin(HttpExchange exchange) throws IOException {
        String uuid = exchange.getRequestURI().getPath().replaceFirst("^/texture/", "");
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int color = 0xFF000000 | (uuid.hashCode() & 0xFFFFFF);
        for (int y = 8; y < 16; y++) {
            for (int x = 8; x < 16; x++) {
                image.setRGB(x, y, y >= 12 && y < 13 && (x == 10 || x == 13) ? 0xFFFFFFFF : color);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ServiceHosts.reply(exchange, 200, "image/png", png.toByteArray());
    }

    private static JsonObject error(String code, String description) {
        JsonObject json = new JsonObject();
        json.addProperty("error", code);
        json.addProperty("error_description", description);
        return json;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
