package com.mirovel.mobile.sdk.android.library.handlers;

import android.net.Uri;

/** The app's hook for opening the authorization URL. */
public interface MirovelURLHandler {

    /**
     * The app opens the URI and later hands the redirect back to the client.
     */
    void onOpenURL(Uri uri);
}
