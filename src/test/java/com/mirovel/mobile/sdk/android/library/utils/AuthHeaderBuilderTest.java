/*
 * Checks the header strings AuthHeaderBuilder produces: Basic with Base64 of "id:secret", and
 * Bearer with the raw token.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import static org.junit.Assert.assertEquals;

import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthHeaderBuilderTest {

    @Test
    public void buildsBasicAndBearerHeaders() {
        // The credentials are 42 + 1 + 16 = 59 bytes, which encode to 80 Base64 characters, past
        // the 76 at which MIME-style Base64 wraps lines; the expected value has no line break.
        String id = "aClientIdLongEnoughForALineBreak0123456789", secret = "Secret0123456789";
        assertEquals("Basic " + Base64.getEncoder().encodeToString((id + ":" + secret).getBytes()),
                new AuthHeaderBuilder().setClientId(id).setClientSecret(secret).build());
        // Standard Base64: "app:p@ss~word" encodes with a '+'.
        assertEquals("Basic YXBwOnBAc3N+d29yZA==", new AuthHeaderBuilder().setClientId("app").setClientSecret("p@ss~word").build());
        // The bearer header carries the token unencoded.
        assertEquals("Bearer token", new AuthHeaderBuilder().setAccessToken("token").buildTokenHeader());
    }
}
