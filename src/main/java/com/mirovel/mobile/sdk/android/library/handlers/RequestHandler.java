package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal callback for a request without a result. */
public interface RequestHandler {

    void requestSuccess();

    /**
     * requestError carries no reason, so callers cannot tell failures apart.
     */
    void requestError();
}
