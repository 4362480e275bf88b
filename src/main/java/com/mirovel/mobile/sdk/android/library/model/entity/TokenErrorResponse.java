/*
 * Holds the OAuth error code, read by Gson from the error key and null if that key is absent.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** OAuth error response. */
public final class TokenErrorResponse {

    @SerializedName("error")
    private String error;

    public final String getError() {
        return error;
    }
}
