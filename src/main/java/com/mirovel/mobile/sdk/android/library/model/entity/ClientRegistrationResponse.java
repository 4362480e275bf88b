/*
 * Adds the server's JWK set to the inherited client id and secret. The set stays a raw Gson
 * JsonObject; ClientDataFactory turns it into the JSON string that ClientData stores.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/** Client registration response: the credentials plus the server's JWK set. */
public final class ClientRegistrationResponse extends ClientCredentials {

    @SerializedName("jwks")
    private JsonObject jwks;

    public ClientRegistrationResponse(final String clientId, final String clientSecret, final JsonObject jwks) {
        super(clientId, clientSecret);
        this.jwks = jwks;
    }

    public final JsonObject getJwks() {
        return jwks;
    }
}
