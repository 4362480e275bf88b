package com.mirovel.mobile.sdk.android.library.model;

/**
 * Answer of the app's confirmation-with-PIN dialog: the PIN entered, or a cancel.
 */
public interface PinConfirmationCallback {

    /**
     * The PIN arrives as a char array, so it can be wiped after use.
     */
    void confirmed(char[] pin);

    void canceled();
}
