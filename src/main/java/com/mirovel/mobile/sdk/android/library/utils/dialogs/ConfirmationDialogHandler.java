package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/** Receives the user's answer to a confirmation dialog. */
public interface ConfirmationDialogHandler {

    /**
     * Called when the user accepts. canceled is called when the user declines.
     */
    void confirmed();

    void canceled();
}
