package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

/** Builds the stored client data from a registration response or a fetched JWK set. */
public final class ClientDataFactory {

    public ClientDataFactory() {
    }

    public static ClientData create(final ClientRegistrationResponse registrationResponse) {
        return new ClientData(registrationResponse.getJwks().toString());
    }

    /**
     * The data argument is ignored. The result holds only the new set's JSON.
     */
    public static ClientData create(final ClientData data, final JWKSet set) {
        return new ClientData(set.toString());
    }
}
