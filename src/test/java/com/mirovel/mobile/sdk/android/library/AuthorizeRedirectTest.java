/*
 * Drives the authorization callback by hand with crafted redirect URIs and checks that each one
 * maps to the expected authorization error.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.mirovel.example.ExampleApp;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AuthorizeRedirectTest extends AppTestBase {

    @Test
    public void redirectErrors() throws Exception {
        List<Uri> opened = new ArrayList<>();
        // Collects the opened URIs instead of starting a browser, so the test can read the state
        // and redirect_uri that the SDK put in the authorization URL.
        client.setMirovelURLHandler(opened::add);
        ExampleApp.Outcome outcome = new ExampleApp.Outcome();
        client.authorize(SCOPES, outcome);
        await(() -> !opened.isEmpty());
        // A valid URI: the space between the scopes "read openid" is encoded.
        new URI(opened.get(0).toString());
        String state = opened.get(0).getQueryParameter("state");
        String redirectUri = opened.get(0).getQueryParameter("redirect_uri");
        // Each case pairs a callback query with its expected outcome: a state that does not match,
        // two OAuth error codes, and a matching state with neither a code nor an error.
        String[][] cases = {
                {"code=abc&state=wrong" + state, "authorizationErrorInvalidState"},
                {"error=invalid_scope&state=" + state, "authorizationErrorInvalidScope"},
                {"error=invalid_request&state=" + state, "authorizationErrorInvalidRequest"},
                {"state=" + state, "authorizationError"}};
        for (String[] c : cases) {
            // Cleared before each case so that await does not return the previous case's result.
            outcome.result = null;
            client.handleAuthorizationCallback(Uri.parse(redirectUri + "?" + c[0]));
            assertEquals(c[0], c[1], outcome.await());
        }
        // None of the error callbacks may register the client.
        assertFalse(client.isRegistered());
    }
}
