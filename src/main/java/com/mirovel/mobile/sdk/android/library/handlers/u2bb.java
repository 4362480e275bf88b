package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal success or failure callback. */
public interface u2bb {

    void onSuccess();

    void onFailure();
}
