package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal callback for reading a stored value. */
public interface ReadRefreshTokenHandler {

    /**
     * On success, value is the stored string. Failures arrive as the exception itself.
     */
    void readSuccess(String value);

    void readException(Exception e);
}
