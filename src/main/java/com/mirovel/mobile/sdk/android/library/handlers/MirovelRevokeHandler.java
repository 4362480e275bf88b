package com.mirovel.mobile.sdk.android.library.handlers;

/** Callbacks for a token revocation. */
public interface MirovelRevokeHandler {

    /**
     * revokeError carries no detail about why the revocation failed.
     */
    void revokeSuccess();

    void revokeError();
}
