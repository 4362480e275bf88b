/*
 * Returns a fresh, random OAuth state string on each call.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.util.Base64;

import java.security.SecureRandom;

/** Generates the random OAuth state parameter. */
public final class StateGenerator {

    public String generate() {
        final byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        // 16 bytes become 22 URL-safe Base64 characters once padding and line breaks are dropped,
        // so the value needs no escaping in a query string.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
