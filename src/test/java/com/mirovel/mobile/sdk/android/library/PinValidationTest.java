/*
 * Checks the client's local PIN policy: check runs isPinValid with a dialog that records which
 * rule message fired, and joins verdict and message into one string, such as "false pinTooShort".
 * A valid PIN gives "true null".
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

import org.junit.Test;

public class PinValidationTest extends AppTestBase {

    String told;

    String check(String pin) {
        // Reset so a message left from an earlier check cannot be taken for this one.
        told = null;
        boolean valid = client.isPinValid(pin.toCharArray(), new MirovelPinValidationDialog() {
            @Override public void pinTooShort() { told = "pinTooShort"; }
            @Override public void pinBlackListed() { told = "pinBlackListed"; }
            @Override public void pinShouldNotBeASequence() { told = "pinShouldNotBeASequence"; }
            @Override public void pinShouldNotUseSimilarDigits(int max) { told = "pinShouldNotUseSimilarDigits(" + max + ")"; }
        });
        return valid + " " + told;
    }

    @Test
    public void pinPolicy() {
        authorizeNewUser();
        assertEquals("true null", check("25836"));
        assertEquals("false pinTooShort", check("2583"));
        assertEquals("false pinBlackListed", check("13579"));
        assertEquals("false pinShouldNotBeASequence", check("34567"));
        // Descending runs count as sequences just like ascending ones.
        assertEquals("false pinShouldNotBeASequence", check("76543"));
        // In 25525 the digit 5 appears three times, above the reported maximum of 2.
        assertEquals("false pinShouldNotUseSimilarDigits(2)", check("25525"));
    }
}
