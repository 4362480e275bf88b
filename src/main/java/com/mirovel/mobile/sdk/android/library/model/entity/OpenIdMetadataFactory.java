package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

/** Builds the stored OpenID metadata from a registration response or a fetched JWK set. */
public final class OpenIdMetadataFactory {

    public OpenIdMetadataFactory() {
    }

    public static OpenIdMetadata create(final ClientRegistrationResponse registrationResponse) {
        return new OpenIdMetadata(registrationResponse.getJwks().toString());
    }

    public static OpenIdMetadata create(final OpenIdMetadata data, final JWKSet set) {
        return new OpenIdMetadata(set.toString());
    }
}
