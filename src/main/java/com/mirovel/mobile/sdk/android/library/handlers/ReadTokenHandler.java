package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal callback for a read without a result. */
public interface ReadTokenHandler {

    void readSuccess();

    /**
     * AuthorizationManager forwards this exception to the app without retrying.
     */
    void readException(Exception e);
}
