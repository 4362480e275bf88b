package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal callback for fetching the client config. */
public interface u2cb {

    void clientConfigSuccess();

    void clientConfigError();
}
