package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in del launcher oficial de Minecraft ({@code -Dofficial.exe}): imprime los perfiles
 * que encuentra en el {@code launcher_profiles.json} de su carpeta de trabajo
 * ({@code --workDir}, o la carpeta actual) y termina.
 */
public final class MinecraftLauncher {
    private MinecraftLauncher() {
    }

    public static void main(String[] args) throws IOException {
        List<String> arguments = Arrays.asList(args);
        int workDirAt = arguments.indexOf("--workDir");
        Path workDir = Path.of(workDirAt >= 0 ? args[workDirAt + 1] : ".");
        Path file = workDir.resolve("launcher_profiles.json");
        System.out.println("[Launcher oficial de prueba] " + file);
        if (!Files.isRegularFile(file)) {
            System.out.println("Sin perfiles.");
            return;
        }
        JsonObject profiles = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonObject("profiles");
        for (Map.Entry<String, JsonElement> entry : profiles.entrySet()) {
            JsonObject profile = entry.getValue().getAsJsonObject();
            System.out.println("Perfil " + entry.getKey() + ": " + profile.get("name").getAsString()
                    + " · versión " + profile.get("lastVersionId").getAsString()
                    + " · carpeta " + profile.get("gameDir").getAsString());
        }
    }
}
