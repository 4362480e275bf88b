/*
 * Runs under Robolectric and uses a new SecureStorage for every step, so each check sees what
 * write left in the app's storage, not state held inside one object.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import static org.junit.Assert.*;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {

    @Test
    public void readsBackWithSamePinOnlyAndDeletes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String token = "0F1E2D3C4B5A69788796A5B4C3D2E1F000112233445566778899AABBCCDDEEFF";
        new SecureStorage(app).write("14725".toCharArray(), token);
        assertTrue(new SecureStorage(app).hasKey());
        assertEquals(token, new SecureStorage(app).read("14725".toCharArray()));
        // A wrong PIN must not throw; the only requirement is that it does not yield the token.
        assertNotEquals(token, new SecureStorage(app).read("14726".toCharArray()));
        new SecureStorage(app).delete();
        assertFalse(new SecureStorage(app).hasKey());
    }
}
