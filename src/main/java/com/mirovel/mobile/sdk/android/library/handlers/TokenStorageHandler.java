package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal callback for storing tokens. */
public interface TokenStorageHandler {

    /**
     * In a change-PIN flow success is ignored, and only storageError is reported.
     */
    void storageSuccess();

    void storageError();
}
