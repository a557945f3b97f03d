/*
 * Holds a modpack description as plain public fields for Gson: Minecraft and loader versions,
 * server, news, JVM arguments, memory sizes in megabytes, directory names, launcher requirements
 * and the file list. Gson keeps field initializers for keys that are absent from the JSON.
 */
package com.welmetec.launcher.model;

import java.util.ArrayList;
import java.util.List;

/** Modpack manifest. */
public class ModpackManifest {
    public static final int FORMAT_VERSION = 1;

    public int formatVersion = FORMAT_VERSION;
    public String name = "";
    public String version = "";
    public long buildTime;
    public String minecraft = "";
    public ModpackLoader loader = new ModpackLoader();
    public String server = "";
    public String news = "";
    public List<String> javaArgs = new ArrayList<>();
    /**
     * Both memory values are in megabytes: 4096 is the default minimum and 8192 the default
     * recommendation.
     */
    public int minMemoryMb = 4096;
    public int recommendedMemoryMb = 8192;
    /**
     * A fresh mutable list holds the three default directory names.
     */
    public List<String> lockedDirs = new ArrayList<>(List.of("mods", "resourcepacks", "shaderpacks"));
    public ModpackLauncher launcher = new ModpackLauncher();
    public List<ModpackFile> files = new ArrayList<>();

    public static class ModpackLoader {
        public String type = "neoforge";
        public String version = "";
    }

    public static class ModpackLauncher {
        /** Minimum launcher version. */
        public String minVersion = "";
        public String downloadUrl = "";
    }

    public enum FilePolicy {
        ENFORCE,
        ONCE
    }

    public static class ModpackFile {
        public String path;
        public String sha1;
        public long size;
        public String url;
        /**
         * Files without a policy in the JSON default to ENFORCE.
         */
        public FilePolicy policy = FilePolicy.ENFORCE;
    }
}
