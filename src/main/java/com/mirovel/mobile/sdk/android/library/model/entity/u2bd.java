package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** OCRA challenge sent by the server for client registration. */
public final class u2bd {

    @SerializedName("identifier")
    private String identifier;

    @SerializedName("challenge")
    private String challenge;

    @SerializedName("timestamp")
    private Long timestamp;

    public final String ˊ() {
        return identifier;
    }

    public final String ˋ() {
        return challenge;
    }

    public final Long ˎ() {
        return timestamp;
    }
}
