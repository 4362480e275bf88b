package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal callback for reading a stored value. */
public interface u2bf {

    void readSuccess(String value);

    void readException(Exception e);
}
