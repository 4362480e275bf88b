package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** OAuth token response. */
public final class if_ {

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("expires_in")
    private int expiresIn;

    @SerializedName("id_token")
    private String idToken;

    public if_(final String tokenType, final String accessToken, final String refreshToken, final int expiresIn) {
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }

    public final String ˊ() {
        return tokenType;
    }

    public final String ˋ() {
        return accessToken;
    }

    public final String ˎ() {
        return refreshToken;
    }

    public final int ˏ() {
        return expiresIn;
    }

    public final String ᐝ() {
        return idToken;
    }
}
