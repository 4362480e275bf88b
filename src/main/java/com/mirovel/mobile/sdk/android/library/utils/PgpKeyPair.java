package com.mirovel.mobile.sdk.android.library.utils;

/** Generated PGP key pair: the encoded secret key ring and the encoded public key. */
public final class PgpKeyPair {

    private final byte[] secretKeyRing;
    private final byte[] publicKey;

    /**
     * Both arrays are stored as given, so later changes by the caller show through the getters.
     */
    public PgpKeyPair(final byte[] secretKeyRing, final byte[] publicKey) {
        this.secretKeyRing = secretKeyRing;
        this.publicKey = publicKey;
    }

    public final byte[] getSecretKeyRing() {
        return secretKeyRing;
    }

    public final byte[] getPublicKey() {
        return publicKey;
    }
}
