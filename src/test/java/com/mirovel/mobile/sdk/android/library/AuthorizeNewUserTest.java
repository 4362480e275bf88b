/*
 * Checks that a first authorize on a fresh app runs the whole new-user flow: the client starts
 * unregistered and ends with an access token and a registration.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthorizeNewUserTest extends AppTestBase {

    @Test
    public void setUpAndAuthorizeNewUser() {
        assertFalse(client.isRegistered());
        assertEquals("authorizationSuccess", authorize());
        assertNotNull(client.getAccessToken());
        assertTrue(client.isRegistered());
    }
}
