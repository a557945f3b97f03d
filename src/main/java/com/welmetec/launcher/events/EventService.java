/*
 * Loads the signed event catalog, drops malformed entries, and decides which events an account may
 * see or join. loadCatalog fetches through SignedResource with a cached copy, rejects empty or
 * newer-format catalogs, and keeps only valid events. The static helpers read event.id and
 * event.access without null checks, which is safe only for catalogs returned by loadCatalog. Staff
 * and player checks compare account UUIDs with dashes removed and lowercased. redeemInvite stores
 * the normalized code in settings.inviteCodes under the event id, where canAccess later looks it
 * up.
 */
package com.welmetec.launcher.events;

import com.welmetec.launcher.auth.Account;
import com.welmetec.launcher.config.LauncherConfig;
import com.welmetec.launcher.config.LauncherPaths;
import com.welmetec.launcher.config.Settings;
import com.welmetec.launcher.model.Catalog;
import com.welmetec.launcher.model.InviteCodes;
import com.welmetec.launcher.model.Json;
import com.welmetec.launcher.net.SignedResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class EventService {
    private final LauncherConfig config;
    private final LauncherPaths paths;

    public EventService(LauncherConfig config, LauncherPaths paths) {
        this.config = config;
        this.paths = paths;
    }

    public record Loaded(Catalog catalog, boolean offline) {
    }

    public Loaded loadCatalog() throws IOException {
        // An empty URL, or one still pointing at example.com, counts as not configured.
        if (config.catalogUrl.isEmpty() || config.catalogUrl.contains("example.com")) {
            throw new IOException("Este launcher no tiene configurada la URL del catálogo de eventos (catalogUrl en launcher.properties).");
        }
        // The offline flag from this fetch is passed through unchanged in Loaded; events.json in
        // the cache folder is the cache file.
        SignedResource.Result result = SignedResource.fetchSigned(config.catalogUrl, config.publicKey,
            paths.cache.resolve("events.json"), "catálogo de eventos");
        Catalog catalog = Json.fromJson(result.json(), Catalog.class);
        if (catalog == null || catalog.events == null) {
            throw new IOException("events.json vacío o inválido");
        }
        // Refuses catalogs written for a newer format than this build understands.
        if (catalog.formatVersion > Catalog.FORMAT_VERSION) {
            throw new IOException("El catálogo de eventos necesita una versión más nueva del launcher.");
        }
        List<Catalog.CatalogEvent> valid = new ArrayList<>();
        for (Catalog.CatalogEvent event : catalog.events) {
            // An id must start with a lowercase letter or digit and be at most 48 characters, so
            // "spring_cup" is kept while "Spring" or "_cup" is silently dropped.
            if (event.id != null && event.id.matches("[a-z0-9][a-z0-9_-]{0,47}")
                && event.manifestUrl != null && event.access != null) {
                valid.add(event);
            }
        }
        // Replacing the list keeps later lookups free of null ids, manifest URLs and access
        // blocks.
        catalog.events = valid;
        return new Loaded(catalog, result.offline());
    }

    public static List<Catalog.CatalogEvent> listVisibleEvents(Catalog catalog, Account account, Settings settings) {
        List<Catalog.CatalogEvent> visible = new ArrayList<>();
        for (Catalog.CatalogEvent event : catalog.events) {
            if (canAccess(event, account, settings)) {
                visible.add(event);
            }
        }
        return visible;
    }

    /**
     * A UUID such as "12AB-34cd" becomes "12ab34cd", so the staff list must hold that dash-free
     * lowercase form.
     */
    public static boolean isStaff(Catalog.CatalogEvent event, Account account) {
        return account != null && account.uuid != null && event.access.staff != null
            && event.access.staff.contains(account.uuid.replace("-", "").toLowerCase(java.util.Locale.ROOT));
    }

    public static boolean isOpenOrStaff(Catalog.CatalogEvent event, Account account) {
        return event.status == Catalog.EventStatus.OPEN || isStaff(event, account);
    }

    public static boolean canAccess(Catalog.CatalogEvent event, Account account, Settings settings) {
        if (isStaff(event, account)) {
            return true;
        }
        // Staff pass before the access type is examined. An invite-code event with no saved code
        // is checked against an empty string.
        return switch (event.access.type) {
            case PUBLIC -> true;
            case INVITE_CODE -> InviteCodes.isValidCode(event, settings.inviteCodes.getOrDefault(event.id, ""));
            case PLAYERS -> account != null && account.uuid != null
                && event.access.players.contains(account.uuid.replace("-", "").toLowerCase(java.util.Locale.ROOT));
        };
    }

    /**
     * Returns the first invite-code event the code unlocks, or null if none does, and records the
     * normalized code in settings as a side effect.
     */
    public static Catalog.CatalogEvent redeemInvite(Catalog catalog, Settings settings, String code) {
        for (Catalog.CatalogEvent event : catalog.events) {
            if (event.access.type == Catalog.AccessType.INVITE_CODE && InviteCodes.isValidCode(event, code)) {
                settings.inviteCodes.put(event.id, InviteCodes.normalizeCode(code));
                return event;
            }
        }
        return null;
    }

    /**
     * Returns null when no event has that id.
     */
    public static Catalog.CatalogEvent findEvent(Catalog catalog, String eventId) {
        for (Catalog.CatalogEvent event : catalog.events) {
            if (event.id.equals(eventId)) {
                return event;
            }
        }
        return null;
    }

    public String resolveManifestUrl(Catalog.CatalogEvent event) {
        // A relative manifestUrl is resolved against the catalog URL: catalog ".../c/events.json"
        // with "ev/m.json" gives ".../c/ev/m.json", while an absolute one replaces it.
        return java.net.URI.create(config.catalogUrl).resolve(event.manifestUrl).toString();
    }

    /** Llave por evento; cae a la global si no trae. */
    public String resolvePublicKey(Catalog.CatalogEvent event) {
        // A blank key counts as absent, and only the per-event key is trimmed.
        return event.publicKey == null || event.publicKey.isBlank() ? config.publicKey : event.publicKey.trim();
    }
}
