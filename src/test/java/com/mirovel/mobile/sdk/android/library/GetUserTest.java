/*
 * Checks that once a new user is authorized, the client's getUser returns the test user's name and
 * email as issued by the server.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;

import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;

import org.junit.Test;

public class GetUserTest extends AppTestBase {

    @Test
    public void userComesFromIdToken() {
        authorizeNewUser();
        OpenIdUser user = client.getUser();
        assertEquals("Alice Example", user.getName());
        assertEquals("alice@example.com", user.getEmail());
    }
}
