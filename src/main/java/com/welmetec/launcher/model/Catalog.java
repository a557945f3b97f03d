package com.welmetec.launcher.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Public catalog: lists events and the launcher version requirement.
 * Invite codes are stored as hashes.
 */
public class Catalog {
    public static final int FORMAT_VERSION = 1;

    /**
     * Gson builds this class through its no-arg constructor, so these field defaults stay in place
     * for keys missing from the JSON.
     */
    public int formatVersion = FORMAT_VERSION;
    public long buildTime;
    /** Optional notice shown to the player. */
    public String announcement = "";
    public LauncherInfo launcher = new LauncherInfo();
    public List<CatalogEvent> events = new ArrayList<>();

    public static class LauncherInfo {
        /** Minimum launcher version. */
        public String minVersion = "";
        public String downloadUrl = "";
    }

    public static class CatalogEvent {
        /**
         * Unlike the other string fields, id and manifestUrl have no default and stay null when
         * absent.
         */
        public String id;
        public String name = "";
        public String description = "";
        public EventStatus status = EventStatus.OPEN;
        public String startsAt = "";
        public String endsAt = "";
        /** Per-event manifest URL. */
        public String manifestUrl;
        /** Optional server address. */
        public String server = "";
        public String image = "";
        /** Optional public key override. */
        public String publicKey = "";
        public EventAccess access = new EventAccess();
    }

    public enum EventStatus { OPEN, UPCOMING, CLOSED }

    public static class EventAccess {
        public AccessType type = AccessType.PUBLIC;
        /** SHA-256("eclipse-invite:" + eventId + ":" + normalizedCode), hex. */
        public List<String> codeHashes = new ArrayList<>();
        public List<String> players = new ArrayList<>();
        public List<String> staff = new ArrayList<>();
    }

    public enum AccessType { PUBLIC, INVITE_CODE, PLAYERS }
}
