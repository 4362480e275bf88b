/*
 * Checks a new PIN against the ClientConfig it was built with. validate tests four rules in a
 * fixed order: length, blacklist, straight sequence, then repeated digits. It stops at the first
 * rule broken, so the dialog gets exactly one callback for a rejected PIN. joinScopes is a
 * separate static helper.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfig;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

import java.util.Arrays;

/** Joins scopes and checks a new PIN against the client's PIN policy. */
public final class PinValidator {

    private final ClientConfig config;

    public PinValidator(final ClientConfig config) {
        this.config = config;
    }

    /**
     * Joins with single spaces: {"read", "write"} becomes "read write".
     */
    public static String joinScopes(final String[] scopes) {
        return String.join(" ", scopes);
    }

    /**
     * Returns whether the PIN meets the policy; otherwise tells the dialog the first rule it breaks.
     */
    public boolean validate(final char[] pin, final MirovelPinValidationDialog dialog) {
        if (pin.length < config.getPinSize()) {
            dialog.pinTooShort();
            return false;
        }
        // Only an exact, whole-PIN match counts; a blacklisted value that appears inside a longer
        // PIN passes.
        for (final String blacklisted : config.getPinBlacklist()) {
            if (Arrays.equals(blacklisted.toCharArray(), pin)) {
                dialog.pinBlackListed();
                return false;
            }
        }
        // Both flags start false for a PIN of length 0 or 1, so such a PIN is never treated as a
        // sequence.
        boolean ascending = pin.length > 1;
        boolean descending = pin.length > 1;
        // Compares character codes, so "12345" stays ascending and "54321" descending throughout,
        // while "14725" clears both flags at its second digit.
        for (int i = 1; i < pin.length; i++) {
            ascending &= pin[i] == pin[i - 1] + 1;
            descending &= pin[i] == pin[i - 1] - 1;
        }
        if (ascending || descending) {
            dialog.pinShouldNotBeASequence();
            return false;
        }
        // For each digit, counts how often it appears in the whole PIN. With maxSimilarDigits 2,
        // "11123" counts three 1s and is rejected, while "11234" passes because a digit may appear
        // exactly the maximum number of times.
        final int maxSimilarDigits = config.getMaxSimilarDigits();
        for (final char digit : pin) {
            int count = 0;
            for (final char other : pin) {
                if (other == digit) {
                    count++;
                }
            }
            if (count > maxSimilarDigits) {
                dialog.pinShouldNotUseSimilarDigits(maxSimilarDigits);
                return false;
            }
        }
        return true;
    }
}
