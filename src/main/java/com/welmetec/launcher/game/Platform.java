/*
 * Detects the operating system and CPU architecture once, at class initialisation, from JVM system
 * properties. `OS` is always "windows", "osx" or "linux", with Linux as the fallback.
 * `platformKey` combines these values into a single string.
 */
package com.welmetec.launcher.game;

import java.util.Locale;

public final class Platform {
    public static final String OS = detectOs();
    public static final boolean ARM64 = detectArm64();
    public static final boolean X86 = detectX86();

    private Platform() {}

    public static boolean isWindows() {
        return OS.equals("windows");
    }

    public static String platformKey() {
        return switch (OS) {
            // ARM64 is checked before x86, and neither means x64. For example, `os.arch` "amd64"
            // on Windows gives "windows-x64".
            case "windows" -> ARM64 ? "windows-arm64" : X86 ? "windows-x86" : "windows-x64";
            case "osx" -> ARM64 ? "mac-os-arm64" : "mac-os";
            default -> X86 ? "linux-i386" : "linux";
        };
    }

    private static String detectOs() {
        String value = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (value.contains("win")) return "windows";
        if (value.contains("mac")) return "osx";
        return "linux";
    }

    private static boolean detectArm64() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return arch.equals("aarch64") || arch.equals("arm64");
    }

    private static boolean detectX86() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return arch.equals("x86") || arch.equals("i386") || arch.equals("i686");
    }
}
