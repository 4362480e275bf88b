package com.mirovel.mobile.sdk.android.library.handlers;

/** Receives the PIN the user entered. */
public interface MirovelPinProvidedHandler {

    /**
     * AuthorizationManager keeps this array and uses it in later steps, so it must not be cleared
     * after the call.
     */
    void onPinProvided(char[] pin);
}
