/*
 * Turns authorization callbacks into change-PIN callbacks. Success becomes pinChanged, and invalid
 * grant becomes invalidCurrentPin with the remaining attempts passed through. Too many PIN
 * failures has its own callback, and the other ten outcomes all go to pinChangeError.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/** Reports the outcome of the change-PIN authorization to the change-PIN handler. */
public class ChangePinAuthorizationHandler implements MirovelAuthorizationHandler {

    private final MirovelChangePinHandler changePinHandler;

    public ChangePinAuthorizationHandler(final MirovelChangePinHandler changePinHandler) {
        this.changePinHandler = changePinHandler;
    }

    @Override
    public void authorizationSuccess() {
        changePinHandler.pinChanged();
    }

    @Override
    public void authorizationError() {
        changePinHandler.pinChangeError();
    }

    @Override
    public void authorizationErrorInvalidRequest() {
        changePinHandler.pinChangeError();
    }

    @Override
    public void authorizationErrorNotAuthenticated() {
        changePinHandler.pinChangeError();
    }

    /**
     * The count is passed on unchanged, so the app can show how many attempts at the current PIN
     * remain.
     */
    @Override
    public void authorizationErrorInvalidGrant(final int remainingAttempts) {
        changePinHandler.invalidCurrentPin(remainingAttempts);
    }

    @Override
    public void authorizationErrorNotAuthorized() {
        changePinHandler.pinChangeError();
    }

    @Override
    public void authorizationErrorInvalidScope() {
        changePinHandler.pinChangeError();
    }

    @Override
    public void authorizationErrorInvalidGrantType() {
        changePinHandler.pinChangeError();
    }

    /**
     * Kept apart from pinChangeError so that the app can tell a lockout from an ordinary failure.
     */
    @Override
    public void authorizationErrorTooManyPinFailures() {
        changePinHandler.pinChangeErrorTooManyPinFailures();
    }

    @Override
    public void authorizationErrorInvalidState() {
        changePinHandler.pinChangeError();
    }

    @Override
    public void authorizationErrorClientRegistrationFailed() {
        changePinHandler.pinChangeError();
    }

    @Override
    public void authorizationClientConfigFailed() {
        changePinHandler.pinChangeError();
    }

    /**
     * The exception is not passed on; the handler only learns that the change failed.
     */
    @Override
    public void authorizationException(final Exception e) {
        changePinHandler.pinChangeError();
    }
}
