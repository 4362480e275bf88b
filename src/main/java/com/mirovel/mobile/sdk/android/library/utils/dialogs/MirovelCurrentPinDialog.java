package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;

/** The app's dialog that asks for the current PIN. */
public interface MirovelCurrentPinDialog {

    /**
     * The PIN comes back through the handler, not as a return value.
     */
    void getCurrentPin(MirovelPinProvidedHandler handler);
}
