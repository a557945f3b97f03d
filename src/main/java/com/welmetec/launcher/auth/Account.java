package com.welmetec.launcher.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Una cuenta guardada: de Microsoft (con tokens) o sin conexión. */
public class Account
{
    /**
     * Type decides the key prefix, the usability rule and the auth type name.
     */
    public enum AccountType { MICROSOFT, OFFLINE }

    public AccountType type;
    public String uuid;       // sin guiones
    public String name;
    public String accessToken = "";   // token de acceso de Minecraft
    public long accessExpiresAt;      // epoch milis
    public String refreshToken = "";  // para renovar la sesión
    public String xuid = "0";

    /** Cuenta sin conexión: el UUID se deriva del nombre. */
    public static Account createOffline(String name)
    {
        Account account = new Account();
        account.type = AccountType.OFFLINE;
        account.name = name;
        // The same name always gives the same UUID, so an offline account keeps its identity
        // between sessions. Hyphens are stripped to match the stored format.
        account.uuid = UUID.nameUUIDFromBytes(
                ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        account.accessToken = "0";
        return account;
    }

    /**
     * A Microsoft token stops counting as usable 5 minutes (300 000 ms) before it expires, and an
     * empty token is never usable.
     */
    public boolean isUsable()
    {
        // cuentas sin conexión nunca caducan
        return type == AccountType.OFFLINE
                || (!accessToken.isEmpty()
                    && System.currentTimeMillis() < accessExpiresAt - 300_000L); // margen de 5 min
    }

    /** Clave única de la cuenta (type:uuid). */
    public String profileKey()
    {
        // Type is part of the key, so an offline and a Microsoft account with the same UUID stay
        // separate entries.
        return type + ":" + uuid;
    }

    /** "msa" para Microsoft, "legacy" para offline. */
    public String authTypeName()
    {
        return type == AccountType.MICROSOFT ? "msa" : "legacy";
    }
}
