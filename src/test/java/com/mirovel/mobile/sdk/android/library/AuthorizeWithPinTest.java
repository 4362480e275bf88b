/*
 * Covers authorization once a user is registered. A later authorize needs the PIN, wrong PINs are
 * counted down until the registration is dropped, and reauthorize runs the flow again even while a
 * token is held.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirovel.example.ExampleApp;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelRevokeHandler;

import org.junit.Test;

public class AuthorizeWithPinTest extends AppTestBase {

    /**
     * Logs out and waits for either revoke callback. After logout the token is gone but the
     * registration stays.
     */
    private void logout() {
        boolean[] done = {false};
        client.logout(new MirovelRevokeHandler() {
            @Override public void revokeSuccess() { done[0] = true; }
            @Override public void revokeError() { done[0] = true; }
        });
        await(() -> done[0]);
        assertNull(client.getAccessToken());
        assertTrue(client.isRegistered());
    }

    @Test
    public void laterAuthorizeAsksPinAndCountsFailures() {
        authorizeNewUser();
        logout();
        // A registered user can authorize again after logout and get a token.
        assertEquals("authorizationSuccess", authorize());
        assertNotNull(client.getAccessToken());
        logout();
        // From here on, every PIN prompt answers 99999, which is not the user's PIN.
        client.setCurrentPinDialog(new ExampleApp.PinDialog("99999"));
        // Three wrong PINs report 2, 1 and 0 attempts left.
        for (int remaining = 2; remaining >= 0; remaining--) {
            assertEquals("authorizationErrorInvalidGrant(" + remaining + ")", authorize());
        }
        // A fourth wrong attempt fails with too many PIN failures, which removes both the token
        // and the registration.
        assertEquals("authorizationErrorTooManyPinFailures", authorize());
        assertNull(client.getAccessToken());
        assertFalse(client.isRegistered());
    }

    @Test
    public void reauthorizeRunsTheFlow() {
        authorizeNewUser();
        String token = client.getAccessToken();
        int[] pinAsked = {0};
        client.setCurrentPinDialog(new ExampleApp.PinDialog(ExampleApp.PIN) {
            @Override public void getCurrentPin(MirovelPinProvidedHandler h) {
                pinAsked[0]++;
                super.getCurrentPin(h);
            }
        });
        // While a token is held, authorize keeps the same token and does not ask for the PIN.
        assertEquals("authorizationSuccess", authorize());
        assertEquals(token, client.getAccessToken());
        ExampleApp.Outcome outcome = new ExampleApp.Outcome();
        client.reauthorize(SCOPES, outcome);
        assertEquals("authorizationSuccess", outcome.await());
        // reauthorize asks for the PIN exactly once and replaces the token.
        assertEquals(1, pinAsked[0]);
        assertNotEquals(token, client.getAccessToken());
    }
}
