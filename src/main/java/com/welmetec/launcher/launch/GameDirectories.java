package com.welmetec.launcher.launch;

import com.welmetec.launcher.config.LauncherConfig;
import com.welmetec.launcher.config.LauncherPaths;
import com.welmetec.launcher.game.Platform;
import com.welmetec.launcher.model.Catalog;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Enlaza las carpetas que genera el juego (screenshots, logs y crash-reports)
 * desde la instancia del evento a carpetas del usuario: unión NTFS
 * ({@code mklink /J}) en Windows y symlink en el resto. Si el enlace no se puede
 * crear, la carpeta queda local y su contenido se mueve al destino al cerrar el juego,
 * sin sobrescribir nada.
 */
public final class GameDirectories {

    /**
     * Las carpetas gestionadas. {@code true} = van a la carpeta de capturas del evento;
     * {@code false} = a su subcarpeta dentro de la carpeta del evento ({@link #profileDir}).
     */
    private static final Map<String, Boolean> LINKED =
            Map.of("screenshots", true, "logs", false, "crash-reports", false);

    /**
     * Each environment variable is resolved once per process; later changes to the environment are
     * not picked up.
     */
    private static final Map<String, Path> KNOWN_DIRS = new ConcurrentHashMap<>();

    private GameDirectories() {
    }

    /** Carpeta de capturas del evento. */
    public static Path screenshotDir(LauncherConfig config, Catalog.CatalogEvent event) {
        // Windows keeps screenshots under the event folder; other systems use the user's pictures
        // folder with the same player and event subfolders.
        if (Platform.isWindows()) {
            // En Windows, dentro de la carpeta del evento.
            return profileDir(config, event).resolve("Capturas");
        }
        // Linux/macOS: en la carpeta de imágenes del usuario, una subcarpeta por evento.
        return knownDir("XDG_PICTURES_DIR", "Pictures")
                .resolve(config.playerFolder).resolve(folderName(event));
    }

    /** Carpeta del evento: en el home (Windows) o en la de documentos del usuario. */
    public static Path profileDir(LauncherConfig config, Catalog.CatalogEvent event) {
        return (Platform.isWindows() ? Path.of(System.getProperty("user.home"))
                : knownDir("XDG_DOCUMENTS_DIR", "Documents"))
                .resolve(config.playerFolder).resolve(folderName(event));
    }

    /** Nombre de carpeta del evento: su nombre legible, o su id si el nombre no sirve para carpeta. */
    private static String folderName(Catalog.CatalogEvent event) {
        // Example: "Final: Día 1. " becomes "Final Día 1". Trim runs first, then trailing dots and
        // spaces are cut. A null name, or one left empty, falls back to event.id.
        String name = event.name == null ? "" : event.name
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "")   // caracteres inválidos en algún FS
                .trim().replaceAll("[. ]+$", "");              // Windows no admite acabar en punto o espacio
        return name.isEmpty() ? event.id : name;
    }

    /** Destino de una carpeta gestionada. */
    private static Path linkTarget(LauncherConfig config, Catalog.CatalogEvent event, String folder) {
        // A folder not in LINKED gets null here, which is not TRUE, so it goes under the event
        // folder.
        if (Boolean.TRUE.equals(LINKED.get(folder))) {
            return screenshotDir(config, event);
        }
        return profileDir(config, event).resolve(folder);
    }

    /**
     * Enlaza cada carpeta gestionada de {@code instance} a su destino antes de lanzar.
     * Tolerante a fallos: si el enlace no se puede montar, avisa por {@code log} y el
     * juego arranca igual sobre una carpeta local.
     */
    public static void linkAll(LauncherConfig config, Catalog.CatalogEvent event,
                               Path instance, Consumer<String> log) {
        // Map.of has no fixed iteration order; each folder is linked on its own, so order does not
        // matter.
        for (String folder : LINKED.keySet()) {
            linkFolder(instance, folder, linkTarget(config, event, folder), log);
        }
    }

    /**
     * Mueve a su destino, sin sobrescribir, el contenido de las carpetas gestionadas
     * de {@code instance} que hayan quedado como carpetas locales.
     */
    public static void unlinkAll(LauncherConfig config, Catalog.CatalogEvent event, Path instance) {
        for (String folder : LINKED.keySet()) {
            restoreFolder(instance, folder, linkTarget(config, event, folder));
        }
    }

    /**
     * Never throws. On any failure it leaves a real local folder at instance/folder, whose
     * contents restoreFolder moves when the game closes.
     */
    public static void linkFolder(Path instance, String folder, Path target, Consumer<String> log) {
        Path link = instance.resolve(folder);
        try {
            // The target must exist before isSameDir can resolve it and before a junction or
            // symlink can point at it.
            Files.createDirectories(target);
            if (isSameDir(link, target)) {
                return; // ya enlazado
            }
            // NOFOLLOW_LINKS makes a dangling link count as existing, so it still gets deleted and
            // replaced.
            if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                // Carpeta local: primero se mueve su contenido al destino.
                if (isRealDir(link)) {
                    moveContents(link, target);
                    // If any entry could not be moved, for example a file in use, linking stops
                    // and the folder keeps its files.
                    if (!isEmptyDir(link)) {
                        return; // no se pudo vaciar: mejor dejarla que perder datos
                    }
                }
                // Files.delete fails on a non-empty directory. That failure lands in the catch
                // below, which keeps the folder local.
                Files.delete(link); // carpeta vacía o enlace que apunta a otro sitio
            }
            // The link's parent must exist for both mklink and createSymbolicLink.
            Files.createDirectories(instance);
            if (Platform.isWindows()) {
                // Unión NTFS con mklink /J; las rutas van entre comillas para que cmd no
                // interprete los & | < > ^ que el nombre del evento pueda traer.
                ProcessBuilder junction = new ProcessBuilder(
                        "cmd", "/c", "mklink", "/J", "\"" + link + "\"", "\"" + target + "\"")
                        .redirectErrorStream(true);
                Process p = junction.start();
                // readAllBytes blocks until the process closes its output, so the 10-second limit
                // only applies after that. Error output is merged in, so this single stream drains
                // everything.
                p.getInputStream().readAllBytes(); // vaciar la salida para que no se cuelgue
                // exitValue is only reached once waitFor returned true; otherwise it would throw
                // because the process is still running.
                if (!p.waitFor(10, TimeUnit.SECONDS) || p.exitValue() != 0) {
                    throw new IOException("mklink /J falló");
                }
            } else {
                Files.createSymbolicLink(link, target);
            }
        } catch (IOException | InterruptedException e) {
            log.accept("No se pudo enlazar " + folder + "/ (" + e.getMessage()
                    + "); su contenido se moverá al cerrar el juego.");
            try {
                // Fallback folder so the game still has somewhere to write. If this also fails, it
                // is left to the game.
                Files.createDirectories(link);
            } catch (IOException ignored) {
            }
        }
    }

    public static void restoreFolder(Path instance, String folder, Path target) {
        Path link = instance.resolve(folder);
        // isRealDir is false for a missing path or a link, so nothing is moved in those cases.
        if (!isRealDir(link) || isSameDir(link, target)) {
            return; // enlazada: su contenido ya está en el destino
        }
        try {
            Files.createDirectories(target);
            moveContents(link, target); // sin sobrescribir nunca
        } catch (IOException ignored) {
        }
    }

    /**
     * Marca como ocultas la raíz de datos, sus subcarpetas, las instancias y las
     * subcarpetas de cada instancia salvo las gestionadas. Solo en Windows.
     */
    public static void hideSystemFolders(LauncherPaths paths) {
        if (!Platform.isWindows()) {
            return;
        }
        // Order: the root, its direct subfolders, each instance, then each instance's subfolders.
        // Managed folders stay visible even after they fall back to local folders.
        hideFolder(paths.root);
        for (Path system : listSubfolders(paths.root)) {
            hideFolder(system);
        }
        for (Path instance : listSubfolders(paths.instances)) {
            hideFolder(instance);
            for (Path dir : listSubfolders(instance)) {
                if (!LINKED.containsKey(dir.getFileName().toString())) {
                    hideFolder(dir);
                }
            }
        }
    }

    /** Activa el atributo «oculto» en un directorio (best-effort; no sigue enlaces). */
    private static void hideFolder(Path dir) {
        try {
            if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
                Files.setAttribute(dir, "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);
            }
        } catch (IOException | UnsupportedOperationException ignored) {
            // best-effort; el filesystem puede no soportar el atributo
        }
    }

    private static List<Path> listSubfolders(Path dir) {
        List<Path> children = new ArrayList<>();
        // A missing directory gives an empty list. A listing error keeps whatever was collected
        // before it.
        if (!Files.isDirectory(dir)) {
            return children;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir,
                entry -> Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS))) {
            stream.forEach(children::add);
        } catch (IOException ignored) {
        }
        return children;
    }

    /** Carpeta del usuario indicada por la variable de entorno, o {@code ~/fallback};
     *  se resuelve una vez y se cachea. */
    private static Path knownDir(String envVar, String fallback) {
        return KNOWN_DIRS.computeIfAbsent(envVar, name -> {
            String home = System.getProperty("user.home");
            String value = System.getenv(name);
            // Only the literal "$HOME" is replaced: "$HOME/Imágenes" with home "/home/user" gives
            // "/home/user/Imágenes". An unset or blank variable falls back to ~/Pictures or
            // ~/Documents.
            return value != null && !value.isBlank()
                    ? Path.of(value.replace("$HOME", home))
                    : Path.of(home, fallback);
        });
    }

    /** ¿{@code link} ya es (un enlace al) mismo sitio que {@code target}? */
    private static boolean isSameDir(Path link, Path target) {
        try {
            // toRealPath follows links on both sides. A missing link, or any resolution error,
            // counts as not the same.
            return Files.exists(link) && link.toRealPath().equals(target.toRealPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * ¿Es {@code dir} una carpeta real (ni symlink ni unión)? Se compara su ruta real
     * con la del padre real más su nombre: un enlace resuelve a su destino y no coincide.
     */
    private static boolean isRealDir(Path dir) {
        try {
            // A junction can pass this check. The real-path comparison below catches it, because
            // it resolves to its target.
            if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(dir)) {
                return false;
            }
            // The parent is resolved too, so links higher up the path do not cause a false
            // mismatch.
            Path parentReal = dir.toAbsolutePath().getParent().toRealPath();
            return dir.toRealPath().equals(parentReal.resolve(dir.getFileName()));
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isEmptyDir(Path dir) throws IOException {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            return !entries.iterator().hasNext();
        }
    }

    /** Mueve las entradas directas de {@code from} a {@code to} sin sobrescribir homónimas. */
    private static void moveContents(Path from, Path to) throws IOException {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(from)) {
            for (Path entry : entries) {
                Path destination = uniqueChild(to, entry.getFileName().toString());
                try {
                    // Without REPLACE_EXISTING, move fails rather than overwrite if the name gets
                    // taken after uniqueChild checked it.
                    Files.move(entry, destination);
                } catch (IOException e) {
                    // En uso o bloqueada: se deja como está.
                }
            }
        }
    }

    /** Nombre de hijo que no exista ya en {@code dir} ("captura.png" → "captura (2).png"). */
    private static Path uniqueChild(Path dir, String name) {
        Path candidate = dir.resolve(name);
        // dot > 0 treats names like ".cfg" as having no extension: ".cfg" becomes ".cfg (2)". Only
        // the last dot counts: "a.tar.gz" becomes "a.tar (2).gz".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int n = 2;
        // n keeps growing until a free name is found, so an existing entry is never returned.
        while (Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
            candidate = dir.resolve(base + " (" + n + ")" + ext);
            n++;
        }
        return candidate;
    }
}
