/*
 * Holds the OAuth client id and secret under their JSON names. The class is not final so
 * ClientRegistrationResponse can extend it, which lets Gson fill both inherited fields from a
 * registration reply while the getters stay final.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** OAuth client credentials: client id and client secret. */
public class ClientCredentials {

    @SerializedName("client_id")
    private String clientId;

    @SerializedName("client_secret")
    private String clientSecret;

    public ClientCredentials(final String clientId, final String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public final String getClientId() {
        return clientId;
    }

    public final String getClientSecret() {
        return clientSecret;
    }
}
