package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal callback for storing tokens. */
public interface con {

    void storageSuccess();

    void storageError();
}
