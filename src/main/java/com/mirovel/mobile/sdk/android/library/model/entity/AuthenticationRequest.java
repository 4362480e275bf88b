/*
 * Gson fills the fields from the JSON keys named in SerializedName, with a nested Settings object.
 * There are getters but no setters, so values come only from parsing; a missing key leaves null,
 * false or 0.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** Decrypted mobile authentication (push) request. */
public final class AuthenticationRequest {

    @SerializedName("transaction_id")
    private String transactionId;

    @SerializedName("message")
    private String message;

    @SerializedName("token")
    private String token;

    @SerializedName("settings")
    private Settings settings;

    public final String getTransactionId() {
        return transactionId;
    }

    public final String getMessage() {
        return message;
    }

    public final String getToken() {
        return token;
    }

    public final Settings getSettings() {
        return settings;
    }

    /**
     * Null when the JSON has no settings object, so callers must check before reading type or
     * limits.
     */
    public static final class Settings {

        @SerializedName("type")
        private String type;

        @SerializedName("pin_required")
        private boolean pinRequired;

        /**
         * Stays 0 when max_attempts is absent.
         */
        @SerializedName("max_attempts")
        private int maxAttempts;

        public final String getType() {
            return type;
        }

        public final boolean isPinRequired() {
            return pinRequired;
        }

        public final int getMaxAttempts() {
            return maxAttempts;
        }
    }
}
