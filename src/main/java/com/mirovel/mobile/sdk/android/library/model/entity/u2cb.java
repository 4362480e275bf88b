package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** Enrollment handshake: transaction identifier and the server's public key. */
public final class u2cb {

    @SerializedName("identifier")
    private String identifier;

    @SerializedName("server_public_key")
    private String serverPublicKey;

    public final String ˋ() {
        return identifier;
    }

    public final String ʻ() {
        return serverPublicKey;
    }
}
