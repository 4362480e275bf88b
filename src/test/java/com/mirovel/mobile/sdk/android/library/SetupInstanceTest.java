/*
 * Checks that setting up the client with a key store hash that does not match fails with a
 * SecurityException whose cause is another SecurityException with no cause of its own.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirovel.example.ExampleApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SetupInstanceTest extends AppTestBase {

    @Test
    public void wrongKeyStoreHashFailsToPin() throws Exception {
        // Starts from a fresh app process state before setting up.
        newAppProcess();
        ExampleApp.Config config = new ExampleApp.Config("https://localhost:" + server.getPort()) {
            // Alters the known hash by replacing each 'e' with 'f'.
            @Override public String getKeyStoreHash() { return ExampleApp.KEY_STORE_HASH.replace('e', 'f'); }
        };
        try {
            MirovelClient.setupInstance(RuntimeEnvironment.getApplication(), config);
            // Reaching this line means setup accepted the wrong hash.
            fail("no SecurityException");
        } catch (SecurityException e) {
            // The key store's own hash check refuses it, before it is read: no I/O or key store error.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SecurityException);
            assertNull(e.getCause().getCause());
        }
    }
}
