package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

/** The app's choice of alert for each notification type. */
public interface ConfirmationDialogSelector {

    AlertInterface selectConfirmationDialog(String notificationType);

    /**
     * The selector receives its Context through this setter, not through a constructor.
     */
    void setContext(Context context);
}
