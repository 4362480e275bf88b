package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.model.PinConfirmationCallback;

/** The app's dialog that asks for the PIN to confirm a push authentication request. */
public interface ConfirmationWithPin {

    /**
     * attempts and maxAttempts let the dialog show how many tries remain.
     */
    void showConfirmation(String message, int attempts, int maxAttempts, PinConfirmationCallback callback);
}
