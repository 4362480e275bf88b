package com.mirovel.mobile.sdk.android.library.model;

/**
 * Answer of the app's confirmation-with-PIN dialog: the PIN entered, or a cancel.
 */
public interface PinConfirmationCallback {

    void ˊ(char[] pin);

    void ˋ();
}
