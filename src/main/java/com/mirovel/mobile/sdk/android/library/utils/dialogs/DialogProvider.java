/*
 * Keeps the dialogs the app supplies in one process-wide instance. setInstance must run before
 * getInstance, which returns null until then; calling setInstance again swaps in a new instance
 * and drops every dialog set on the old one.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/** Holds the dialogs the app supplies. */
public final class DialogProvider {

    private static DialogProvider instance;

    /**
     * The two confirmation wrappers are created once per instance and never replaced. Their
     * setters below forward into them, so code that already holds a wrapper sees the app's later
     * choice.
     */
    private final ConfirmationDialogBase confirmationDialog = new ConfirmationDialogBase();
    private final ConfirmationWithPinDialogBase confirmationWithPinDialog = new ConfirmationWithPinDialogBase();
    /**
     * The PIN dialogs are stored as given and stay null until the app sets them.
     */
    private MirovelCreatePinDialog mirovelCreatePinDialog;
    private MirovelCurrentPinDialog mirovelCurrentPinDialog;

    public static void setInstance() {
        instance = new DialogProvider();
    }

    public static DialogProvider getInstance() {
        return instance;
    }

    public MirovelCreatePinDialog getMirovelCreatePinDialog() {
        return mirovelCreatePinDialog;
    }

    public void setMirovelCreatePinDialog(final MirovelCreatePinDialog mirovelCreatePinDialog) {
        this.mirovelCreatePinDialog = mirovelCreatePinDialog;
    }

    public MirovelCurrentPinDialog getMirovelCurrentPinDialog() {
        return mirovelCurrentPinDialog;
    }

    public void setMirovelCurrentPinDialog(final MirovelCurrentPinDialog mirovelCurrentPinDialog) {
        this.mirovelCurrentPinDialog = mirovelCurrentPinDialog;
    }

    public ConfirmationDialogBase getConfirmationDialog() {
        return confirmationDialog;
    }

    public void setConfirmationDialogSelector(final ConfirmationDialogSelector confirmationDialogSelector) {
        confirmationDialog.setConfirmationDialogSelector(confirmationDialogSelector);
    }

    public ConfirmationWithPinDialogBase getConfirmationWithPinDialog() {
        return confirmationWithPinDialog;
    }

    public void setConfirmationWithPinDialog(final ConfirmationWithPin confirmationWithPin) {
        confirmationWithPinDialog.setConfirmationWithPin(confirmationWithPin);
    }
}
