package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal success or failure callback. */
public interface JwtValidationHandler {

    /**
     * onFailure carries no reason, so callers cannot tell failures apart.
     */
    void onSuccess();

    void onFailure();
}
