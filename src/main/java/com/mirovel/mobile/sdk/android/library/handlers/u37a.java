package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal callback for a read without a result. */
public interface u37a {

    void readSuccess();

    void readException(Exception e);
}
