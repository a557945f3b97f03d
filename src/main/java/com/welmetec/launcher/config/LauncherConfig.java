package com.welmetec.launcher.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * Configuración de marca del launcher. Los campos se leen del recurso
 * {@code launcher.properties} y pueden sobrescribirse por un archivo
 * externo apuntado por la propiedad {@code launcher.config}.
 */
public final class LauncherConfig
{
    public final String name;
    public final String id;              // "tu-red" → carpeta .tu-red
    public final String tagline;
    public final String playerFolder;    // nombre de la carpeta de partidas
    public final String version;
    public final String catalogUrl;
    public final String publicKey;
    public final String msClientId;      // ID de aplicación Azure AD (ver docs/AZURE.md); vacío = sin login Microsoft
    public final boolean allowOfflineAccounts;
    public final String authMode;        // "official" o "microsoft"
    public final String accentColor;
    public final String backgroundColor;

    /**
     * Every key has a default, so an empty property set still gives a complete config. Every
     * string property is trimmed.
     */
    private LauncherConfig(Properties p, String version)
    {
        name = p.getProperty("name", "Launcher").trim();
        id = p.getProperty("id", "launcher").trim();
        tagline = p.getProperty("tagline", "").trim();
        // Removes characters not allowed in Windows file names, e.g. "My:Net?" becomes "MyNet".
        // Defaults to the launcher name.
        playerFolder = p.getProperty("playerFolder", name).replaceAll("[\\\\/:*?\"<>|]", "").trim();
        this.version = version;
        catalogUrl = p.getProperty("catalogUrl", "").trim();
        publicKey = p.getProperty("publicKey", "").trim();
        msClientId = p.getProperty("msClientId", "").trim();
        // Any value other than "true" (in any letter case) means false.
        allowOfflineAccounts = Boolean.parseBoolean(p.getProperty("allowOfflineAccounts", "false").trim());
        // Lower-cased with Locale.ROOT so that the check in isOfficialAuthMode does not depend on
        // the default locale.
        authMode = p.getProperty("authMode", "official").trim().toLowerCase(Locale.ROOT);
        accentColor = p.getProperty("accentColor", "#e0703a").trim();
        backgroundColor = p.getProperty("backgroundColor", "#14110f").trim();
    }

    public static LauncherConfig load()
    {
        try
        {
            Properties props = new Properties();
            // A missing resource is not an error. The defaults then apply.
            try (InputStream in = LauncherConfig.class.getResourceAsStream("/launcher.properties"))
            {
                if (in != null)
                {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
            String override = System.getProperty("launcher.config");
            Path overridePath = override == null ? null : Path.of(override);
            // Loaded into the same Properties after the resource, so its keys replace the bundled
            // ones and keys it omits keep their bundled values. A path that is not a regular file
            // is ignored.
            if (overridePath != null && Files.isRegularFile(overridePath))
            {
                try (InputStream in = Files.newInputStream(overridePath))
                {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }

            Properties build = new Properties();
            try (InputStream in = LauncherConfig.class.getResourceAsStream("/launcher-build.properties"))
            {
                if (in != null)
                {
                    // Read with the default Properties encoding (ISO-8859-1), unlike the UTF-8
                    // config files.
                    build.load(in);
                }
            }
            String version = build.getProperty("version", "0.0.0");
            // A "$" means the build did not substitute the placeholder.
            if (version.contains("$"))
            {
                version = "0.0.0-dev"; // recurso sin procesar
            }
            return new LauncherConfig(props, version);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** true salvo en el modo de cuentas "microsoft". */
    public boolean isOfficialAuthMode()
    {
        // Any value other than exactly "microsoft" counts as official mode.
        return !"microsoft".equals(authMode);
    }

    /** true si el launcher trae ID de Azure AD y puede mostrar el botón de Microsoft. */
    public boolean hasMsClientId()
    {
        return !msClientId.isEmpty();
    }
}
