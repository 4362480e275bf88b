package com.mirovel.mobile.sdk.android.library.handlers;

import android.net.Uri;

/** Internal hook that starts an authorization at the given URL. */
public interface u2bc {

    void initAuthorization(Uri uri);
}
