package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal callback for a request without a result. */
public interface u1fbe {

    void requestSuccess();

    void requestError();
}
