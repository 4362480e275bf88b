package unnamed;

/** Generated PGP key pair: the encoded secret key ring and the encoded public key. */
public final class u2ce {

    private final byte[] secretKeyRing;
    private final byte[] publicKey;

    public u2ce(final byte[] secretKeyRing, final byte[] publicKey) {
        this.secretKeyRing = secretKeyRing;
        this.publicKey = publicKey;
    }

    public final byte[] ˊ() {
        return secretKeyRing;
    }

    public final byte[] ˋ() {
        return publicKey;
    }
}
