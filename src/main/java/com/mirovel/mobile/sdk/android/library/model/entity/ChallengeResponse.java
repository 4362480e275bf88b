/*
 * Immutable value holding the four strings of a challenge answer: the transaction identifier, the
 * computed response, and the device's name and id. Every field is final and set only by the
 * constructor, which checks nothing, so nulls pass through to the getters unchanged.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

/** Answer to the registration challenge, sent as form fields. */
public final class ChallengeResponse {

    private final String identifier;
    private final String response;
    private final String deviceName;
    private final String deviceId;

    public ChallengeResponse(final String identifier, final String response, final String deviceName, final String deviceId) {
        this.identifier = identifier;
        this.response = response;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    public final String getIdentifier() {
        return identifier;
    }

    public final String getResponse() {
        return response;
    }

    public final String getDeviceName() {
        return deviceName;
    }

    public final String getDeviceId() {
        return deviceId;
    }
}
