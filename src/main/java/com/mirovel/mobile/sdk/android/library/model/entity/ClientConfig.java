/*
 * Filled only by Gson, from the JSON keys in the annotations, since the class has no constructor
 * or setters. A key missing from the JSON leaves its field at the Java default: 0 for the two ints
 * and null for the blacklist.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Client configuration: the PIN policy. */
public final class ClientConfig {

    @SerializedName("pin_size")
    private int pinSize;

    @SerializedName("max_similar_digits")
    private int maxSimilarDigits;

    @SerializedName("pin_blacklist")
    private List<String> pinBlacklist;

    public int getPinSize() {
        return pinSize;
    }

    public int getMaxSimilarDigits() {
        return maxSimilarDigits;
    }

    public List<String> getPinBlacklist() {
        return pinBlacklist;
    }
}
