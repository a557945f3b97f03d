package com.welmetec.launcher.model;

import java.io.IOException;
import java.nio.file.Path;

/** Safe-path resolution: any path declared in a manifest must stay inside its root. */
public final class Paths {
    private Paths() {
    }

    /**
     * Resolves {@code relative} under {@code root} and rejects absolute paths,
     * drive letters and traversal outside {@code root}.
     */
    public static Path resolveSafe(Path root, String relative) throws IOException {
        // The colon check rejects drive forms such as "C:mods", and also any name containing a
        // colon.
        if (relative == null || relative.isBlank()
                || relative.startsWith("/") || relative.startsWith("\\") || relative.contains(":")) {
            throw new IOException("Unsafe path in manifest: " + relative);
        }
        Path rootAbs = root.toAbsolutePath().normalize();
        // Backslashes are turned into slashes so Windows-style manifest paths resolve on every OS.
        // normalize folds "..", so "mods/../../x" lands outside root and is rejected below.
        Path resolved = rootAbs.resolve(relative.replace('\\', '/')).normalize();
        // The root itself is rejected too, so "." or "mods/.." can never target the whole root.
        if (!resolved.startsWith(rootAbs) || resolved.equals(rootAbs)) {
            throw new IOException("Unsafe path in manifest: " + relative);
        }
        return resolved;
    }

    /** Forward-slash relative form of {@code target} against {@code base}. */
    public static String relativeUnixPath(Path base, Path target) {
        // Both sides are made absolute and normalized first, because relativize needs paths of the
        // same kind.
        return base.toAbsolutePath().normalize()
                .relativize(target.toAbsolutePath().normalize())
                .toString().replace('\\', '/');
    }
}
