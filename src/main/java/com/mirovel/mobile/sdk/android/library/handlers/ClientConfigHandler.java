package com.mirovel.mobile.sdk.android.library.handlers;

/** Internal callback for fetching the client config. */
public interface ClientConfigHandler {

    /**
     * In the change-PIN flow both callbacks open the same PIN prompt.
     */
    void clientConfigSuccess();

    void clientConfigError();
}
