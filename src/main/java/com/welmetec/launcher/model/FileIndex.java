/*
 * Lists a set of files, each with a relative path, a SHA-1 hex digest, a byte size and a download
 * URL, together with version and build-time metadata.
 */
package com.welmetec.launcher.model;

import java.util.ArrayList;
import java.util.List;

/** Index of files with their hashes, sizes and URLs. */
public class FileIndex {
    public static final int FORMAT_VERSION = 1;

    public int formatVersion = FORMAT_VERSION;
    public String version = "";
    public long buildTime;
    public List<IndexEntry> files = new ArrayList<>();

    public static class IndexEntry {
        public String path;
        public String sha1;
        public long size;
        public String url;
    }
}
