/*
 * Signs in through the device-code flow and refreshes sessions against local service stubs, which
 * are started once for the class from target/stubs. The first test posts the user code to the
 * verification address, as a browser would, and then polls for the token. The second test cancels
 * the poll at once.
 */
package com.welmetec.launcher.auth;

import com.welmetec.launcher.net.Http;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MicrosoftAuthTest {
    private final MicrosoftAuth auth = new MicrosoftAuth("stub-client-id");

    @BeforeAll
    static void serve() throws Exception {
        Stubs.services(Path.of("target/stubs"));
    }

    @Test
    void signsInByDeviceCodeAndRefreshesAnExpiredSession() throws Exception {
        MicrosoftAuth.DeviceCode code = auth.requestDeviceCode();
        // The sign-in has to be completed here, before polling, or the poll has nothing to return;
        // the supplier returning false means the poll is not cancelled.
        Http.postForm(code.verificationUri(), Map.of("code", code.userCode(), "name", "Alba"));

        Account account = auth.pollForToken(code, () -> false);
        assertEquals(Account.AccountType.MICROSOFT, account.type);
        assertEquals("Alba", account.name);
        assertEquals(32, account.uuid.length());
        assertNotEquals("0", account.xuid);
        assertTrue(account.isUsable());

        // An expiry of 0 marks the access token as expired, so refreshSession has to obtain a new
        // token while keeping the same uuid.
        account.accessExpiresAt = 0;
        Account refreshed = auth.refreshSession(account);
        assertEquals(account.uuid, refreshed.uuid);
        assertNotEquals(account.accessToken, refreshed.accessToken);
        assertTrue(refreshed.isUsable());
        // Refreshing again from the original account, after it has already been refreshed once, is
        // expected to throw AuthException.
        assertThrows(AuthException.class, () -> auth.refreshSession(account));
    }

    @Test
    void stopsWaitingWhenTheSignInIsCancelled() throws Exception {
        MicrosoftAuth.DeviceCode code = auth.requestDeviceCode();
        // With the cancel supplier returning true, pollForToken ends with this error instead of
        // waiting.
        AuthException error = assertThrows(AuthException.class, () -> auth.pollForToken(code, () -> true));
        assertEquals("Inicio de sesión cancelado.", error.getMessage());
    }
}
