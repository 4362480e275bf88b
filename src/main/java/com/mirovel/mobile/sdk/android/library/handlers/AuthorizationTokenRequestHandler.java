/*
 * Forwards token-request failures to the matching callbacks of a MirovelAuthorizationHandler. The
 * class is abstract, and requestSuccess is not implemented here, so each subclass supplies its own
 * success handling.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public abstract class AuthorizationTokenRequestHandler implements MirovelTokenRequestHandler {

    private final MirovelAuthorizationHandler authorizationHandler;

    public AuthorizationTokenRequestHandler(final MirovelAuthorizationHandler authorizationHandler) {
        this.authorizationHandler = authorizationHandler;
    }

    @Override
    public void requestError() {
        authorizationHandler.authorizationError();
    }

    @Override
    public void requestErrorInvalidRequest() {
        authorizationHandler.authorizationErrorInvalidRequest();
    }

    @Override
    public void requestErrorNotAuthenticated() {
        authorizationHandler.authorizationErrorNotAuthenticated();
    }

    /**
     * The error code is passed through unchanged.
     */
    @Override
    public void requestErrorInvalidGrant(final int errorCode) {
        authorizationHandler.authorizationErrorInvalidGrant(errorCode);
    }

    /**
     * An unauthorized-client error is reported as authorizationErrorNotAuthorized.
     */
    @Override
    public void requestErrorUnauthorizedClient() {
        authorizationHandler.authorizationErrorNotAuthorized();
    }

    @Override
    public void requestErrorInvalidScope() {
        authorizationHandler.authorizationErrorInvalidScope();
    }

    @Override
    public void requestErrorInvalidGrantType() {
        authorizationHandler.authorizationErrorInvalidGrantType();
    }
}
