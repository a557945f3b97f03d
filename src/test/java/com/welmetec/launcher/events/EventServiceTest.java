/*
 * Loads the event catalog through EventService from a loopback host that publishes a signed sample
 * catalog for each test, and checks which events each account may see. Loading has to reject a bad
 * signature, or a catalog with an earlier build time than the cached one. When the server is gone,
 * loading falls back to the cache. Visibility depends on the account, on invitations held in
 * Settings and on the event's staff list.
 */
package com.welmetec.launcher.events;

import com.welmetec.launcher.Fixtures;
import com.welmetec.launcher.auth.Account;
import com.welmetec.launcher.config.LauncherConfig;
import com.welmetec.launcher.config.LauncherPaths;
import com.welmetec.launcher.config.Settings;
import com.welmetec.launcher.model.Catalog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.EventHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EventServiceTest {
    @TempDir
    Path dir;
    private EventHost host;
    private EventService events;

    @BeforeEach
    void serve() throws Exception {
        host = new EventHost(0);
        host.publishSample("1.20.4", List.of(Account.createOffline("Invitado")));
        LauncherConfig config = Fixtures.config(dir, "catalogUrl=" + host.url("events.json"),
                "publicKey=" + host.publicKey());
        // LauncherPaths is built from the same config, so the catalog cache lives under the
        // temporary home that Fixtures.config set.
        events = new EventService(config, new LauncherPaths(config));
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void refusesACatalogWhoseSignatureDoesNotMatch() {
        // The signature file is replaced with other bytes while the catalog is left alone, so the
        // check itself must fail, with a message mentioning "firma".
        host.put("events.json.sig", "bm8gZXMgdW5hIGZpcm1h".getBytes(StandardCharsets.US_ASCII));

        IOException error = assertThrows(IOException.class, events::loadCatalog);
        assertTrue(error.getMessage().contains("firma"), error.getMessage());
    }

    @Test
    void refusesACatalogOlderThanTheCachedOne() throws Exception {
        // The first load caches the catalog; republishing it with buildTime lowered by 1000 gives
        // a properly signed but older catalog, so the refusal can only come from comparing it with
        // the cache.
        Catalog cached = events.loadCatalog().catalog();
        cached.buildTime -= 1000;
        host.putSigned("events.json", cached);

        IOException error = assertThrows(IOException.class, events::loadCatalog);
        assertTrue(error.getMessage().contains("más antigua"), error.getMessage());
    }

    @Test
    void usesTheCachedCatalogWhenTheServerIsUnreachable() throws Exception {
        // This first load fills the cache that the second load falls back on once the host is
        // closed.
        events.loadCatalog();
        host.close();

        EventService.Loaded loaded = events.loadCatalog();
        assertTrue(loaded.offline());
        // All 5 sample events come back from the cache, and the result is flagged offline.
        assertEquals(5, loaded.catalog().events.size());
    }

    @Test
    void showsEachEventOnlyToWhoMaySeeIt() throws Exception {
        Catalog catalog = events.loadCatalog().catalog();
        Settings settings = new Settings();
        Account guest = Account.createOffline("Invitado");
        Account stranger = Account.createOffline("Extraño");

        // With empty settings the stranger sees three events; the guest, one of the listed
        // players, also sees quilt-cup, and neither sees fabric-fest.
        assertEquals(List.of("primavera", "neo-night", "forja"), ids(catalog, stranger, settings));
        assertEquals(List.of("primavera", "quilt-cup", "neo-night", "forja"), ids(catalog, guest, settings));

        // The invitation is stored in settings, not in an account, so after redeeming it the
        // stranger sees fabric-fest too.
        assertEquals("fabric-fest", EventService.redeemInvite(catalog, settings, "welme-2026").id);
        assertTrue(ids(catalog, stranger, settings).contains("fabric-fest"));

        Catalog.CatalogEvent listed = EventService.findEvent(catalog, "quilt-cup");
        // Adding the stranger's uuid to staff makes quilt-cup visible to them, while the guest,
        // who sees it only as a listed player, is not staff.
        listed.access.staff.add(stranger.uuid);
        assertTrue(ids(catalog, stranger, settings).contains("quilt-cup"));
        assertFalse(EventService.isStaff(listed, guest));
    }

    private static List<String> ids(Catalog catalog, Account account, Settings settings) {
        return EventService.listVisibleEvents(catalog, account, settings).stream().map(e -> e.id).toList();
    }
}
