/*
 * Changes the PIN of a registered user, then logs out and checks that only the new PIN authorizes.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mirovel.example.ExampleApp.PinDialog;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;

import org.junit.Test;

public class ChangePinTest extends AppTestBase {

    @Test
    public void newPinWorksAndOldDoesNot() {
        authorizeNewUser();
        String[] result = {null};
        // The create-PIN dialog supplies 25836 as the new PIN; the current PIN is asked through
        // the dialog that is already set.
        client.setCreatePinDialog(new PinDialog("25836"));
        client.changePin(new MirovelChangePinHandler() {
            @Override public void pinChanged() { result[0] = "pinChanged"; }
            @Override public void invalidCurrentPin(int remaining) { result[0] = "invalidCurrentPin(" + remaining + ")"; }
            @Override public void pinChangeErrorTooManyPinFailures() { result[0] = "pinChangeErrorTooManyPinFailures"; }
            @Override public void pinChangeError() { result[0] = "pinChangeError"; }
        });
        await(() -> result[0] != null);
        assertEquals("pinChanged", result[0]);

        RevokeTest.Revoke revoke = new RevokeTest.Revoke();
        client.logout(revoke);
        await(() -> revoke.result != null);
        assertNull(client.getAccessToken());
        // The current-PIN dialog still gives the old PIN, so the server rejects it with two
        // attempts left.
        assertEquals("authorizationErrorInvalidGrant(2)", authorize());
        // Answering with the new PIN authorizes.
        client.setCurrentPinDialog(new PinDialog("25836"));
        assertEquals("authorizationSuccess", authorize());
    }
}
