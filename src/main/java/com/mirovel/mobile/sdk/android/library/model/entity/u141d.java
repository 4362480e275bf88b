package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** Decrypted mobile authentication (push) request. */
public final class u141d {

    @SerializedName("transaction_id")
    private String transactionId;

    @SerializedName("message")
    private String message;

    @SerializedName("token")
    private String token;

    @SerializedName("settings")
    private Settings settings;

    public final String ˊ() {
        return transactionId;
    }

    public final String ˋ() {
        return message;
    }

    public final String ˎ() {
        return token;
    }

    public final Settings ˏ() {
        return settings;
    }

    public static final class Settings {

        @SerializedName("type")
        private String type;

        @SerializedName("pin_required")
        private boolean pinRequired;

        @SerializedName("max_attempts")
        private int maxAttempts;

        public final String ˏ() {
            return type;
        }

        public final boolean ᐝ() {
            return pinRequired;
        }

        public final int ˎ() {
            return maxAttempts;
        }
    }
}
