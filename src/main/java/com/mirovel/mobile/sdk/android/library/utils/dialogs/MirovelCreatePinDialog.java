package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;

/** The app's dialog that asks for a new PIN. */
public interface MirovelCreatePinDialog extends MirovelPinValidationDialog {

    /**
     * Also inherits the callbacks that report why a new PIN was rejected.
     */
    void createPin(MirovelPinProvidedHandler handler);
}
