package com.welmetec.launcher.auth;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welmetec.launcher.net.Http;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Autenticación con cuentas de Microsoft mediante el flujo del
 * <b>código de dispositivo</b> de OAuth 2.0.
 *
 * <p>El usuario autoriza el acceso introduciendo un código en la página de
 * verificación que indica Microsoft; el launcher solo consulta por HTTP si
 * la autorización ya se ha completado.
 *
 * <p>Cadena completa:
 * <ol>
 *   <li>Microsoft Identity: código de dispositivo → autorización del usuario
 *       → token OAuth con el permiso {@code XboxLive.signin}.</li>
 *   <li>Xbox Live: token OAuth → token de usuario de Xbox.</li>
 *   <li>XSTS: token de usuario → token XSTS para el relying party de
 *       Minecraft + "uhs" (User Hash) de la cuenta.</li>
 *   <li>Mojang: "XBL3.0 x=&lt;uhs&gt;;&lt;XSTS&gt;" → token de acceso de
 *       Minecraft.</li>
 *   <li>API de perfil: comprueba que la cuenta TIENE Minecraft y da UUID +
 *       nombre; un 404 significa que la cuenta no posee el juego.</li>
 * </ol>
 *
 * <p>Requisito previo: registrar una aplicación en Azure AD con los ajustes
 * documentados en {@code docs/AZURE.md} y que Mojang apruebe ese ID de
 * aplicación; sin esa aprobación, el paso 4 responde 403.
 */
public final class MicrosoftAuth
{
    /**
     * The consumers tenant accepts only personal Microsoft accounts.
     */
    private static final String TENANT = "https://login.microsoftonline.com/consumers/oauth2/v2.0";
    /**
     * offline_access makes the token endpoint return the refresh_token that both token responses
     * read.
     */
    private static final String SCOPE = "XboxLive.signin offline_access";

    private final String clientId;

    public MicrosoftAuth(String clientId)
    {
        this.clientId = clientId;
    }

    /** Datos que necesita el launcher para mostrar la página de autorización. */
    public record DeviceCode(String deviceCode, String userCode, String verificationUri,
                             int intervalSeconds, long expiresAt)
    {
    }

    /** Paso previo: pide a Microsoft el código con el que el usuario se autorizará. */
    public DeviceCode requestDeviceCode() throws IOException
    {
        Http.Response response = Http.postForm(TENANT + "/devicecode", Map.of(
                "client_id", clientId,
                "scope", SCOPE));
        // The body is parsed before the status check so that error responses can supply their
        // error details.
        JsonObject json = response.json();
        if (!response.ok())
        {
            throw new AuthException("Microsoft rechazó el inicio de sesión: " + errorMessage(json));
        }
        // interval defaults to 5 s. expires_in becomes an absolute epoch-millis deadline, e.g. 900
        // s gives now + 900 000 ms.
        return new DeviceCode(
                json.get("device_code").getAsString(),
                json.get("user_code").getAsString(),
                json.get("verification_uri").getAsString(),
                json.has("interval") ? json.get("interval").getAsInt() : 5,
                System.currentTimeMillis() + json.get("expires_in").getAsLong() * 1000L);
    }

    /**
     * Espera a que el usuario se autorice y completa toda la cadena hasta el
     * token de Minecraft. Bloquea hasta el éxito, la cancelación o la caducidad.
     */
    public Account pollForToken(DeviceCode device, BooleanSupplier cancelled) throws IOException
    {
        // Waits at least 1 s between polls even if the server sends 0 or a negative interval.
        int intervalSeconds = Math.max(1, device.intervalSeconds());
        while (System.currentTimeMillis() < device.expiresAt())
        {
            // Cancellation is checked before each sleep, so it takes effect within one interval
            // plus one request.
            if (cancelled.getAsBoolean())
            {
                throw new AuthException("Inicio de sesión cancelado.");
            }
            // Sleeps before the first poll. Polling sooner than the interval draws slow_down.
            sleep(intervalSeconds * 1000L);

            Http.Response response = Http.postForm(TENANT + "/token", Map.of(
                    "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                    "client_id", clientId,
                    "device_code", device.deviceCode()));
            JsonObject json = response.json();

            if (response.ok())
            {
                return buildAccount(json.get("access_token").getAsString(),
                        json.get("refresh_token").getAsString());
            }
            // A body without an error field falls to the default branch and ends the wait.
            switch (json.has("error") ? json.get("error").getAsString() : "")
            {
                case "authorization_pending" -> {
                    // El usuario aún no se ha autorizado: seguir esperando
                }
                // Each slow_down adds 5 s to every later poll, e.g. 5 → 10 → 15 s.
                case "slow_down" -> intervalSeconds += 5;
                case "authorization_declined" ->
                    {
                        throw new AuthException("Rechazaste el permiso en la página de Microsoft.");
                    }
                case "expired_token" ->
                    {
                        throw new AuthException("El código caducó. Vuelve a intentarlo.");
                    }
                default ->
                    {
                        throw new AuthException("Error de Microsoft: " + errorMessage(json));
                    }
            }
        }
        // The deadline passed with no final answer. The message is the same as for expired_token.
        throw new AuthException("El código caducó. Vuelve a intentarlo.");
    }

    /**
     * Renueva la sesión de una cuenta usando su refresh token. Si el refresh
     * token ya ha caducado, el usuario tendrá que volver a iniciar sesión
     * desde cero.
     */
    public Account refreshSession(Account account) throws IOException
    {
        // Offline accounts are always usable, so they return here unchanged and never reach the
        // token request.
        if (account.isUsable())
        {
            return account; // el token todavía es válido: no hay nada que renovar
        }
        if (account.refreshToken.isEmpty())
        {
            throw new AuthException("La sesión caducó. Vuelve a iniciar sesión.");
        }
        // The whole chain is rebuilt and a new Account is returned. The refresh token from this
        // response replaces the old one in it.
        Http.Response response = Http.postForm(TENANT + "/token", Map.of(
                "grant_type", "refresh_token",
                "client_id", clientId,
                "refresh_token", account.refreshToken,
                "scope", SCOPE));
        JsonObject json = response.json();
        if (!response.ok())
        {
            throw new AuthException("La sesión caducó. Vuelve a iniciar sesión. ("
                    + errorMessage(json) + ")");
        }
        return buildAccount(json.get("access_token").getAsString(),
                json.get("refresh_token").getAsString());
    }

    /** Pasos 2→5: de un token OAuth de Microsoft al token de Minecraft. */
    private Account buildAccount(String msAccessToken, String msRefreshToken) throws IOException
    {
        // 2) Token de usuario de Xbox
        JsonObject xboxRequest = new JsonObject();
        JsonObject properties = new JsonObject();
        properties.addProperty("AuthMethod", "RPS");
        properties.addProperty("SiteName", "user.auth.xboxlive.com");
        properties.addProperty("RpsTicket", "d=" + msAccessToken);
        xboxRequest.add("Properties", properties);
        xboxRequest.addProperty("RelyingParty", "http://auth.xboxlive.com");
        xboxRequest.addProperty("TokenType", "JWT");

        Http.Response xboxResponse = Http.postJson(
                "https://user.auth.xboxlive.com/user/authenticate", xboxRequest);
        if (!xboxResponse.ok())
        {
            throw new AuthException("Xbox Live rechazó la cuenta (HTTP "
                    + xboxResponse.status() + ").");
        }
        JsonObject xboxJson = xboxResponse.json();
        String xblToken = xboxJson.get("Token").getAsString();
        // The user hash comes from the first xui entry. Step 4 needs it to prefix the XSTS token.
        String uhs = xboxJson.getAsJsonObject("DisplayClaims").getAsJsonArray("xui")
                .get(0).getAsJsonObject().get("uhs").getAsString();

        // 3) Token XSTS para Minecraft
        JsonObject xsts = requestXstsToken(xblToken, "rp://api.minecraftservices.com/");
        String xstsToken = xsts.get("Token").getAsString();

        // 4) Token de acceso de Minecraft
        JsonObject loginRequest = new JsonObject();
        // Format: XBL3.0 x=<uhs>;<XSTS token>.
        loginRequest.addProperty("identityToken", "XBL3.0 x=" + uhs + ";" + xstsToken);
        Http.Response loginResponse = Http.postJson(
                "https://api.minecraftservices.com/authentication/login_with_xbox", loginRequest);

        // 403 is checked before the generic failure so that an unapproved application ID gets its
        // own message.
        if (loginResponse.status() == 403)
        {
            throw new AuthException("Mojang no ha aprobado todavía el ID de aplicación "
                    + "de este launcher (403). Ver docs/AZURE.md.");
        }
        if (!loginResponse.ok())
        {
            throw new AuthException("Minecraft rechazó el inicio de sesión (HTTP "
                    + loginResponse.status() + ").");
        }
        JsonObject loginJson = loginResponse.json();
        String minecraftToken = loginJson.get("access_token").getAsString();
        // Lifetime in seconds.
        long expiresIn = loginJson.get("expires_in").getAsLong();

        // 5) Perfil: confirma que la cuenta tiene Minecraft y da UUID + nombre
        Http.Response profileResponse = Http.getWithBearer(
                "https://api.minecraftservices.com/minecraft/profile", minecraftToken);
        if (profileResponse.status() == 404)
        {
            throw new AuthException("Esta cuenta de Microsoft no tiene Minecraft: "
                    + "Java Edition (o aún no ha creado su nombre de jugador en minecraft.net).");
        }
        if (!profileResponse.ok())
        {
            throw new AuthException("No se pudo leer el perfil de Minecraft (HTTP "
                    + profileResponse.status() + ").");
        }
        JsonObject profile = profileResponse.json();

        Account account = new Account();
        account.type = Account.AccountType.MICROSOFT;
        account.uuid = profile.get("id").getAsString();
        account.name = profile.get("name").getAsString();
        account.accessToken = minecraftToken;
        // The expiry is computed after the profile request, slightly later than the token was
        // issued, e.g. 86 400 s gives now + 86 400 000 ms. The 5-minute margin in isUsable covers
        // the gap.
        account.accessExpiresAt = System.currentTimeMillis() + expiresIn * 1000L;
        account.refreshToken = msRefreshToken;
        // Fetched last. Any failure yields "0" and does not abort a login that already succeeded.
        account.xuid = fetchXuid(xblToken);
        return account;
    }

    /** Solicita un token XSTS para el relying party indicado. */
    private JsonObject requestXstsToken(String xblToken, String relyingParty) throws IOException
    {
        JsonObject request = new JsonObject();
        JsonObject properties = new JsonObject();
        properties.addProperty("SandboxId", "RETAIL");
        JsonArray userTokens = new JsonArray();
        userTokens.add(xblToken);
        properties.add("UserTokens", userTokens);
        request.add("Properties", properties);
        request.addProperty("RelyingParty", relyingParty);
        request.addProperty("TokenType", "JWT");

        Http.Response response = Http.postJson(
                "https://xsts.auth.xboxlive.com/xsts/authorize", request);
        // A 401 carries an XErr code in the body. Other failures report only the status.
        if (response.status() == 401)
        {
            JsonObject error = response.json();
            // A missing XErr becomes 0, which falls to the generic message.
            long xErr = error.has("XErr") ? error.get("XErr").getAsLong() : 0;
            throw new AuthException(xstsErrorMessage(xErr));
        }
        if (!response.ok())
        {
            throw new AuthException("XSTS rechazó la cuenta (HTTP " + response.status() + ").");
        }
        return response.json();
    }

    /**
     * XUID de la cuenta: lo aporta el token XSTS para el relying party de
     * Xbox. Cualquier fallo aquí devuelve el valor neutro {@code 0} en vez de
     * tumbar el inicio de sesión.
     */
    private String fetchXuid(String xblToken)
    {
        try
        {
            // Uses the same Xbox user token as step 3 but a different relying party. The xid is
            // read from this response's claims.
            JsonObject xsts = requestXstsToken(xblToken, "http://xboxlive.com");
            JsonObject xui = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui")
                    .get(0).getAsJsonObject();
            return xui.has("xid") ? xui.get("xid").getAsString() : "0";
        }
        catch (IOException | RuntimeException ignored)
        {
            return "0";
        }
    }

    private static String xstsErrorMessage(long xErr)
    {
        // Case labels are offsets from this base, e.g. XErr 2148916233 gives 233.
        return switch ((int) (xErr - 2148916000L))
        {
            case 233 -> "Esta cuenta de Microsoft no tiene perfil de Xbox. "
                    + "Entra una vez en xbox.com para crearlo.";
            case 235 -> "Xbox Live no está disponible en tu país.";
            case 236, 237 -> "La cuenta necesita verificación de edad en xbox.com.";
            case 238 -> "Es una cuenta infantil: debe añadirla un adulto a un "
                    + "grupo familiar de Microsoft.";
            default -> "Xbox Live rechazó la cuenta (XErr " + xErr + ").";
        };
    }

    private static String errorMessage(JsonObject json)
    {
        if (json.has("error_description"))
        {
            // Solo la primera línea de la descripción: lo que sigue al
            // primer retorno de carro se descarta.
            String description = json.get("error_description").getAsString();
            int cr = description.indexOf('\r');
            return cr > 0 ? description.substring(0, cr) : description;
        }
        // Falls back to the error code, then to the raw JSON, so the message is never empty.
        return json.has("error") ? json.get("error").getAsString() : json.toString();
    }

    private static void sleep(long ms) throws AuthException
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so callers still see the interruption. The exception
            // then ends the polling loop.
            Thread.currentThread().interrupt();
            throw new AuthException("Inicio de sesión cancelado.", e);
        }
    }
}
