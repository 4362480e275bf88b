package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

/** Builds the stored OpenID metadata from a registration response or a fetched JWK set. */
public final class u2be {

    public u2be() {
    }

    public static u1fbe ˊ(final u2ce registrationResponse) {
        return new u1fbe(registrationResponse.getJwks().toString());
    }

    public static u1fbe ˊ(final u1fbe data, final JWKSet set) {
        return new u1fbe(set.toString());
    }
}
