package com.welmetec.launcher.config;

import com.welmetec.launcher.model.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Ajustes del usuario, persistidos en JSON. Guarda además las invitaciones
 * introducidas, para que no haya que reescribirlas cada vez.
 */
public class Settings
{
    public int memoryMb = 0;
    public boolean autoJoin = true;
    public int windowWidth = 1280;
    public int windowHeight = 720;
    public boolean minimizeOnLaunch = true;
    public String selectedAccount = "";
    public String selectedEvent = "";      // id del evento
    public Map<String, String> inviteCodes = new HashMap<>(); // eventId → código
    public String officialLauncherPath = ""; // ejecutable del launcher oficial si está en una ruta no estándar
    public Map<String, Integer> historyMemories = new HashMap<>();

    /**
     * An absent or unreadable file gives default settings. This method never throws.
     */
    public static Settings load(Path file)
    {
        try
        {
            if (Files.isRegularFile(file))
            {
                Settings loaded = Json.readFile(file, Settings.class);
                if (loaded != null)
                {
                    // A file that omits these maps or sets them to null would leave the fields
                    // null. They are replaced with empty maps so callers can use them directly.
                    if (loaded.inviteCodes == null)
                    {
                        loaded.inviteCodes = new HashMap<>();
                    }
                    if (loaded.historyMemories == null)
                    {
                        loaded.historyMemories = new HashMap<>();
                    }
                    return loaded;
                }
            }
        }
        catch (IOException ignored) { }
        return new Settings();
    }

    public void save(Path file) throws IOException
    {
        // Writes every public field, including the stored invite codes.
        Json.writeAtomically(file, this);
    }
}
