package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal callback for a client registration. */
public interface ClientRegistrationHandler {

    /**
     * On success, AuthorizationManager re-enters authorize with the original arguments.
     */
    void registrationSuccess();

    void registrationError();
}
