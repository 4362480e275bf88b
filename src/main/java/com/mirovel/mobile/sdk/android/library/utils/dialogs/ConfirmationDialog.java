package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/** Shows a confirmation for a push authentication request. */
public interface ConfirmationDialog {

    /**
     * The user's answer comes back through confirmed or canceled on the handler.
     */
    void showDialog(String message, String notificationType, ConfirmationDialogHandler handler);
}
