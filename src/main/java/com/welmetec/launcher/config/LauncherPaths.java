/*
 * Works out the launcher's folder layout once, from the config id. The root folder depends on the
 * operating system unless the launcher.home system property overrides it. Shared subfolders for
 * versions, libraries, assets, runtimes, natives and cache are fixed children of that root, and
 * the per-event helpers resolve their paths beneath them.
 */
package com.welmetec.launcher.config;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Estructura en disco del launcher: versiones, librerías, assets y runtime
 * en carpetas comunes; cada instancia en su propia carpeta.
 */
public final class LauncherPaths
{
    public final Path root;
    public final Path versions;
    public final Path libraries;
    public final Path assets;
    public final Path runtimes;
    public final Path instances;     // instances/<evento>/
    public final Path natives;
    public final Path cache;         // cache/events

    public LauncherPaths(LauncherConfig config)
    {
        this.root = resolveRoot(config.id);
        this.versions = root.resolve("versions");
        this.libraries = root.resolve("libraries");
        this.assets = root.resolve("assets");
        this.runtimes = root.resolve("runtime");
        this.instances = root.resolve("instances");
        this.natives = root.resolve("natives");
        this.cache = root.resolve("cache");
    }

    private static Path resolveRoot(String id)
    {
        // A launcher.home override is used as the root exactly as given, with no id folder
        // appended.
        String override = System.getProperty("launcher.home");
        if (override != null)
        {
            return Path.of(override);
        }
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home");
        if (os.contains("win"))
        {
            // If APPDATA is unset, the root falls back to user.home, so id "tu-red" gives
            // home/.tu-red.
            String appData = System.getenv("APPDATA");
            return Path.of(appData != null ? appData : home, "." + id);
        }
        if (os.contains("mac"))
        {
            // On macOS the folder name has no leading dot.
            return Path.of(home, "Library", "Application Support", id);
        }
        return Path.of(home, "." + id);
    }

    public Path instancePath(String eventId)
    {
        return instances.resolve(eventId);
    }

    public Path eventCachePath(String eventId)
    {
        // For example, event "abc" resolves to root/cache/events/abc.
        return cache.resolve("events").resolve(eventId);
    }

    /** Ruta arbitraria bajo la raíz. */
    public Path rootPath(String relative)
    {
        return root.resolve(relative);
    }
}
