/*
 * Immutable holder of the three authorization code grant values: grant type, redirect URI and
 * code. No JSON names are attached, and the constructor stores its arguments as given, without
 * checks.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

/** Authorization code token request, sent as form fields. */
public final class TokenRequest {

    private final String grantType;
    private final String redirectUri;
    private final String code;

    public TokenRequest(final String grantType, final String redirectUri, final String code) {
        this.grantType = grantType;
        this.redirectUri = redirectUri;
        this.code = code;
    }

    public final String getGrantType() {
        return grantType;
    }

    public final String getRedirectUri() {
        return redirectUri;
    }

    public final String getCode() {
        return code;
    }
}
