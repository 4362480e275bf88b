/*
 * Exercises resource calls made through the example UserProfileHelper: call hands a recording
 * handler to performResourceAction and waits until one of its callbacks has named itself. The
 * first test starts with no access token, so the call must authorize before fetching the profile,
 * and a second call must reuse that token. The second test revokes the token on the server and
 * expects the call to reauthorize and still succeed. lastScopes and lastParams confirm the helper
 * received SCOPES and PARAMS unchanged.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.mirovel.example.UserProfileHelper;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ResourceCallTest extends AppTestBase {

    /**
     * Parameters passed through to the resource action.
     */
    private static final String[] PARAMS = {"profile"};

    /**
     * Records the name of the callback that fired; on success it also keeps the user, assigned
     * before the volatile callback so a thread that sees callback set also sees user.
     */
    static class Result extends MirovelResourceHandler<OpenIdUser> {
        volatile String callback;
        OpenIdUser user;

        @Override public void resourceCallSuccess(OpenIdUser result) { user = result; callback = "resourceCallSuccess"; }
        @Override public void resourceCallError() { callback = "resourceCallError"; }
        @Override public void resourceCallErrorAuthenticationFailed() { callback = "resourceCallErrorAuthenticationFailed"; }
        @Override public void resourceCallBadRequest() { callback = "resourceCallBadRequest"; }
        @Override public void getUnauthorizedClient() { callback = "getUnauthorizedClient"; }
        @Override public void getScopeError() { callback = "getScopeError"; }
        @Override public void getInvalidGrantType() { callback = "getInvalidGrantType"; }
    }

    /**
     * Runs one resource action and blocks until any callback fires; the caller checks which one.
     */
    private Result call(UserProfileHelper helper) {
        Result result = new Result();
        helper.performResourceAction(result, SCOPES, PARAMS);
        await(() -> result.callback != null);
        return result;
    }

    @Test
    public void authorizesFirstThenCallsWithTheToken() {
        UserProfileHelper helper = new UserProfileHelper(client);
        assertNull(client.getAccessToken());
        // No token yet, so this call has to authorize before reaching the resource.
        Result first = call(helper);
        assertEquals("resourceCallSuccess", first.callback);
        assertEquals("Alice Example", first.user.getName());
        assertEquals("alice@example.com", first.user.getEmail());
        assertArrayEquals(SCOPES, helper.lastScopes);
        assertArrayEquals(PARAMS, helper.lastParams);
        String token = client.getAccessToken();
        // A second call with a valid token must not fetch a new one, so the token stays equal.
        assertEquals("resourceCallSuccess", call(helper).callback);
        assertEquals(token, client.getAccessToken());
        // The bearer token the calls carried is kept out of the device log.
        ShadowLog.getLogs().forEach(item -> assertFalse(item.msg, String.valueOf(item.msg).contains(token)));
    }

    @Test
    public void revokedTokenReauthorizesAndRerunsTheCall() {
        authorizeNewUser();
        String revoked = client.getAccessToken();
        // Revoked only on the server; the client still holds this token when the call starts.
        server.revokeAccessToken(revoked);
        UserProfileHelper helper = new UserProfileHelper(client);
        Result result = call(helper);
        assertEquals("resourceCallSuccess", result.callback);
        assertEquals("alice@example.com", result.user.getEmail());
        // Success with a different token shows the call reauthorized and ran again.
        assertNotEquals(revoked, client.getAccessToken());
        assertArrayEquals(SCOPES, helper.lastScopes);
        assertArrayEquals(PARAMS, helper.lastParams);
    }
}
