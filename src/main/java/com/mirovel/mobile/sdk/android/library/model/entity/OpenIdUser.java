/*
 * Gson maps the sub, name and email claims onto these fields; any other claim in the JSON is
 * ignored, and a missing claim leaves its field null.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/** OpenID Connect user claims from the ID token. */
public final class OpenIdUser {

    @SerializedName("sub")
    private String sub;

    @SerializedName("name")
    private String name;

    @SerializedName("email")
    private String email;

    public String getSub() {
        return sub;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
