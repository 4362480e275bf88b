package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** OAuth error response. */
public final class u2bc {

    @SerializedName("error")
    private String error;

    public final String ˊ() {
        return error;
    }
}
