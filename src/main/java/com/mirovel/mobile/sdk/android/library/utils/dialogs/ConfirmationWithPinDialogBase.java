/*
 * Forwards a PIN confirmation request, with its message, the attempts so far and the maximum, to
 * whichever ConfirmationWithPin the app last set.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.model.PinConfirmationCallback;

/** Hands a PIN confirmation on to the app's dialog. */
public class ConfirmationWithPinDialogBase {

    private ConfirmationWithPin confirmationWithPin;

    public void setConfirmationWithPin(final ConfirmationWithPin confirmationWithPin) {
        this.confirmationWithPin = confirmationWithPin;
    }

    public void showDialog(final String message, final int attempts, final int maxAttempts, final PinConfirmationCallback callback) {
        // setConfirmationWithPin must be called first; until then the field is null and this call
        // throws NullPointerException.
        confirmationWithPin.showConfirmation(message, attempts, maxAttempts, callback);
    }
}
