package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/** An alert with a positive and a negative button, supplied by the app. */
public interface AlertInterface {

    /**
     * The caller supplies the button labels, and the handler reports which button the user
     * pressed.
     */
    void showAlert(String title, String message, String positiveButton, String negativeButton, AlertHandler handler);

    /** Receives the button the user clicked. */
    public interface AlertHandler {

        void alertPositiveClick();

        void alertNegativeClick();
    }
}
