/*
 * Read only by Gson: there is no constructor or setter, so both strings come from the identifier
 * and server_public_key JSON keys and stay null when a key is absent.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** Enrollment handshake: transaction identifier and the server's public key. */
public final class EncryptionHandshake {

    @SerializedName("identifier")
    private String identifier;

    @SerializedName("server_public_key")
    private String serverPublicKey;

    public final String getIdentifier() {
        return identifier;
    }

    public final String getServerPublicKey() {
        return serverPublicKey;
    }
}
