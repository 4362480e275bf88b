/*
 * Results of a token request: one success and seven error cases, where requestErrorInvalidGrant
 * carries the number of attempts left.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/** Callbacks for a token request. */
public interface MirovelTokenRequestHandler {

    void requestSuccess();

    void requestError();

    void requestErrorInvalidRequest();

    void requestErrorNotAuthenticated();

    void requestErrorInvalidGrant(int remainingAttempts);

    void requestErrorUnauthorizedClient();

    void requestErrorInvalidScope();

    void requestErrorInvalidGrantType();
}
