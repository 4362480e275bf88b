/*
 * Turns authorization errors into resource-call errors. Not authenticated, invalid grant and too
 * many PIN failures become resourceCallErrorAuthenticationFailed. Invalid request, not authorized,
 * invalid scope and invalid grant type each have their own callback, and the remaining five become
 * resourceCallError. Success is left to subclasses, which use the generic T to keep their concrete
 * handler type.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/** Forwards every authorization error to the resource handler; success is left to subclasses. */
public abstract class ResourceAuthorizationHandler<T extends MirovelErrorResourceHandler> implements MirovelAuthorizationHandler {

    private final T resourceHandler;

    public ResourceAuthorizationHandler(final T resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    @Override
    public void authorizationError() {
        resourceHandler.resourceCallError();
    }

    @Override
    public void authorizationErrorInvalidRequest() {
        resourceHandler.resourceCallBadRequest();
    }

    @Override
    public void authorizationErrorNotAuthenticated() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    /**
     * The remaining attempt count is dropped; a resource caller only learns that authentication
     * failed.
     */
    @Override
    public void authorizationErrorInvalidGrant(final int remainingAttempts) {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorNotAuthorized() {
        resourceHandler.getUnauthorizedClient();
    }

    @Override
    public void authorizationErrorInvalidScope() {
        resourceHandler.getScopeError();
    }

    @Override
    public void authorizationErrorInvalidGrantType() {
        resourceHandler.getInvalidGrantType();
    }

    @Override
    public void authorizationErrorTooManyPinFailures() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorInvalidState() {
        resourceHandler.resourceCallError();
    }

    @Override
    public void authorizationErrorClientRegistrationFailed() {
        resourceHandler.resourceCallError();
    }

    @Override
    public void authorizationClientConfigFailed() {
        resourceHandler.resourceCallError();
    }

    @Override
    public void authorizationException(final Exception e) {
        resourceHandler.resourceCallError();
    }
}
