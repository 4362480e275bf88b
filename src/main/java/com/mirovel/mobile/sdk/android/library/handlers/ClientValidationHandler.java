package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal callback for a client validation. */
public interface ClientValidationHandler {

    /**
     * In AuthorizationManager, validationError re-enters authorize, which then registers a new
     * client.
     */
    void validationSuccess();

    void validationError();
}
