package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal callback for a client validation. */
public interface u2c8 {

    void validationSuccess();

    void validationError();
}
