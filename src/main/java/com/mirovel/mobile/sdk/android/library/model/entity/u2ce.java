package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/** Client registration response: the credentials plus the server's JWK set. */
public final class u2ce extends u2bb {

    @SerializedName("jwks")
    private JsonObject jwks;

    public u2ce(final String clientId, final String clientSecret, final JsonObject jwks) {
        super(clientId, clientSecret);
        this.jwks = jwks;
    }

    public final JsonObject getJwks() {
        return jwks;
    }
}
