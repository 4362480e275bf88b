/*
 * Fed by ChangePinAuthorizationHandler, which sends ten of the thirteen authorization results to
 * pinChangeError.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/** Callbacks for a PIN change. */
public interface MirovelChangePinHandler {

    void pinChanged();

    void invalidCurrentPin(int remainingAttempts);

    void pinChangeErrorTooManyPinFailures();

    void pinChangeError();
}
