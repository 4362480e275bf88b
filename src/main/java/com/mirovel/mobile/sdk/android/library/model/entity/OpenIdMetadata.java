package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** Stored OpenID metadata: the JWK set as a JSON string. */
public final class OpenIdMetadata {

    @SerializedName("jwks")
    private String jwks;

    public OpenIdMetadata(final String jwks) {
        this.jwks = jwks;
    }

    public final String getJwks() {
        return jwks;
    }
}
