package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** Stored client data: the server's JWK set as a JSON string. */
public final class ClientData {

    /**
     * Holds the JWK set serialized as JSON text, not as a parsed object.
     */
    @SerializedName("jwks")
    private String jwks;

    public ClientData(final String jwks) {
        this.jwks = jwks;
    }

    public final String getJwks() {
        return jwks;
    }
}
