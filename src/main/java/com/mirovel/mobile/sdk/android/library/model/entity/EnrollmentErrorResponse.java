/*
 * Gson reads the error_code key into the one field; it stays null if the body lacks that key.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** Enrollment error response. */
public final class EnrollmentErrorResponse {

    @SerializedName("error_code")
    private String errorCode;

    public final String getErrorCode() {
        return errorCode;
    }
}
