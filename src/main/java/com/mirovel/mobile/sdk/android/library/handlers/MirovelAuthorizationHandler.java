/*
 * Carries the possible results of an authorization, one success and twelve failure kinds. The
 * adapters in this package translate them into change-PIN, enrollment and resource callbacks.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/** Callbacks the app gets from an authorization. */
public interface MirovelAuthorizationHandler {

    void authorizationSuccess();

    void authorizationError();

    void authorizationErrorInvalidRequest();

    void authorizationErrorNotAuthenticated();

    /**
     * ChangePinAuthorizationHandler passes this count through as invalidCurrentPin.
     */
    void authorizationErrorInvalidGrant(int remainingAttempts);

    void authorizationErrorNotAuthorized();

    void authorizationErrorInvalidScope();

    void authorizationErrorInvalidGrantType();

    void authorizationErrorTooManyPinFailures();

    void authorizationErrorInvalidState();

    void authorizationErrorClientRegistrationFailed();

    void authorizationClientConfigFailed();

    void authorizationException(Exception e);
}
