/*
 * Checks that logout and disconnect both revoke the access token on the server. userResource sends
 * a raw GET with a given bearer token through the client's own Retrofit client and returns the
 * HTTP status. This lets the old token be tried after the client has dropped it: 200 before
 * revocation, 401 after.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelRevokeHandler;

import java.util.List;

import org.junit.Test;

import retrofit.client.Header;
import retrofit.client.Request;

public class RevokeTest extends AppTestBase {

    /**
     * Records revokeSuccess or revokeError by name.
     */
    static class Revoke implements MirovelRevokeHandler {
        String result;
        @Override public void revokeSuccess() { result = "revokeSuccess"; }
        @Override public void revokeError() { result = "revokeError"; }
    }

    /**
     * Bypasses the client's token handling: the token goes into the header as given, and only the
     * status is returned.
     */
    int userResource(String token) throws Exception {
        return client.getRetrofitClient().execute(new Request("GET", "https://localhost:" + server.getPort()
                + "/resources/user", List.of(new Header("Authorization", "Bearer " + token)), null)).getStatus();
    }

    @Test
    public void logoutRevokesAccessToken() throws Exception {
        authorizeNewUser();
        String token = client.getAccessToken();
        // Baseline: the token works before logout, so the later 401 comes from revocation.
        assertEquals(200, userResource(token));
        Revoke revoke = new Revoke();
        client.logout(revoke);
        await(() -> revoke.result != null);
        assertEquals("revokeSuccess", revoke.result);
        assertNull(client.getAccessToken());
        assertEquals(401, userResource(token));
    }

    @Test
    public void disconnectRevokesClientTokens() throws Exception {
        authorizeNewUser();
        String token = client.getAccessToken();
        Revoke revoke = new Revoke();
        // Beyond dropping the token, disconnect must leave the client unregistered.
        client.disconnect(revoke);
        await(() -> revoke.result != null);
        assertEquals("revokeSuccess", revoke.result);
        assertFalse(client.isRegistered());
        assertNull(client.getAccessToken());
        assertEquals(401, userResource(token));
    }
}
