/*
 * Turns authorization errors into enrollment callbacks. Invalid request has its own callback, and
 * not authorized and client registration failed both become enrollmentInvalidClientCredentials.
 * The other nine errors become enrollmentError. authorizationSuccess is left to subclasses, so
 * each subclass decides what a successful authorization leads to.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/** Forwards every authorization error to the enrollment handler; success is left to subclasses. */
public abstract class EnrollmentAuthorizationHandler implements MirovelAuthorizationHandler {

    /**
     * Private, so a subclass cannot reach it through this class and needs its own reference to
     * report success.
     */
    private final MirovelMobileAuthEnrollmentHandler enrollmentHandler;

    public EnrollmentAuthorizationHandler(final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        this.enrollmentHandler = enrollmentHandler;
    }

    @Override
    public void authorizationError() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorInvalidRequest() {
        enrollmentHandler.enrollmentInvalidRequest();
    }

    @Override
    public void authorizationErrorNotAuthenticated() {
        enrollmentHandler.enrollmentError();
    }

    /**
     * The remaining attempt count is dropped; enrollment only reports a plain error.
     */
    @Override
    public void authorizationErrorInvalidGrant(final int remainingAttempts) {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorNotAuthorized() {
        enrollmentHandler.enrollmentInvalidClientCredentials();
    }

    @Override
    public void authorizationErrorInvalidScope() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorInvalidGrantType() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorTooManyPinFailures() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorInvalidState() {
        enrollmentHandler.enrollmentError();
    }

    /**
     * Grouped with not authorized, since both surface to the app as bad client credentials.
     */
    @Override
    public void authorizationErrorClientRegistrationFailed() {
        enrollmentHandler.enrollmentInvalidClientCredentials();
    }

    @Override
    public void authorizationClientConfigFailed() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationException(final Exception e) {
        enrollmentHandler.enrollmentError();
    }
}
