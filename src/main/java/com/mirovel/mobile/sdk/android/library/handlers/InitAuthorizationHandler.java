package com.mirovel.mobile.sdk.android.library.handlers;

import android.net.Uri;

/** Internal hook that starts an authorization at the given URL. */
public interface InitAuthorizationHandler {

    /**
     * Called with the full authorization URL, including the state that handleRedirect checks
     * later.
     */
    void initAuthorization(Uri uri);
}
