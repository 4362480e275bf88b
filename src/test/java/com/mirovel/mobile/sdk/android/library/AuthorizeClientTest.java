/*
 * Checks the client credentials grant: no client credentials exist before authorizeClient, its
 * handler reports requestSuccess, and credentials are present afterward.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;

import org.junit.Test;

public class AuthorizeClientTest extends AppTestBase {

    @Test
    public void clientCredentialsGrant() {
        assertNull(client.getClientCredentials());
        // A one-element array, because the anonymous handler can only write to an effectively
        // final local. Each callback stores its own name, so a failing assertEquals shows which
        // one fired.
        String[] result = {null};
        client.authorizeClient(SCOPES, new MirovelTokenRequestHandler() {
            @Override public void requestSuccess() { result[0] = "requestSuccess"; }
            @Override public void requestError() { result[0] = "requestError"; }
            @Override public void requestErrorInvalidRequest() { result[0] = "requestErrorInvalidRequest"; }
            @Override public void requestErrorNotAuthenticated() { result[0] = "requestErrorNotAuthenticated"; }
            @Override public void requestErrorInvalidGrant(int remaining) { result[0] = "requestErrorInvalidGrant"; }
            @Override public void requestErrorUnauthorizedClient() { result[0] = "requestErrorUnauthorizedClient"; }
            @Override public void requestErrorInvalidScope() { result[0] = "requestErrorInvalidScope"; }
            @Override public void requestErrorInvalidGrantType() { result[0] = "requestErrorInvalidGrantType"; }
        });
        // The handlers run on the main looper, which await drives until a result arrives or 20
        // seconds pass.
        await(() -> result[0] != null);
        assertEquals("requestSuccess", result[0]);
        assertNotNull(client.getClientCredentials());
    }
}
