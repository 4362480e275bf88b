/*
 * Filled by Gson from the challenge JSON. The timestamp is a boxed Long, so a reply without one
 * leaves it null rather than 0, and callers must check before unboxing.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** OCRA challenge sent by the server for client registration. */
public final class OcraChallenge {

    @SerializedName("identifier")
    private String identifier;

    @SerializedName("challenge")
    private String challenge;

    @SerializedName("timestamp")
    private Long timestamp;

    public final String getIdentifier() {
        return identifier;
    }

    public final String getChallenge() {
        return challenge;
    }

    public final Long getTimestamp() {
        return timestamp;
    }
}
