package com.mirovel.mobile.sdk.android.library.model.entity;

/** Authorization code token request, sent as form fields. */
public final class u2ca {

    private final String grantType;
    private final String redirectUri;
    private final String code;

    public u2ca(final String grantType, final String redirectUri, final String code) {
        this.grantType = grantType;
        this.redirectUri = redirectUri;
        this.code = code;
    }

    public final String ˊ() {
        return grantType;
    }

    public final String ˋ() {
        return redirectUri;
    }

    public final String ˎ() {
        return code;
    }
}
