package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/** Tells the user which PIN rule a new PIN breaks. */
public interface MirovelPinValidationDialog {

    void pinTooShort();

    void pinBlackListed();

    void pinShouldNotBeASequence();

    /**
     * The caller supplies the limit to show in the message.
     */
    void pinShouldNotUseSimilarDigits(int maxSimilarDigits);
}
