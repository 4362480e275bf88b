/*
 * Holds an OAuth token reply, either filled by Gson from the snake_case keys in the annotations or
 * built directly through the constructor. Only a reply parsed by Gson can carry an ID token.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** OAuth token response. */
public final class TokenResponse {

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    /**
     * Token lifetime from expires_in, in seconds as OAuth defines it; 0 when the key is absent.
     */
    @SerializedName("expires_in")
    private int expiresIn;

    @SerializedName("id_token")
    private String idToken;

    /**
     * Leaves idToken null, so a token built here never carries OpenID claims.
     */
    public TokenResponse(final String tokenType, final String accessToken, final String refreshToken, final int expiresIn) {
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }

    public final String getTokenType() {
        return tokenType;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final String getRefreshToken() {
        return refreshToken;
    }

    public final int getExpiresIn() {
        return expiresIn;
    }

    public final String getIdToken() {
        return idToken;
    }
}
