package unnamed;

/** Unchecked failure of a PGP key or crypto operation. */
public final class u2cb extends RuntimeException {

    public u2cb(final String message) {
        super(message);
    }

    public u2cb(final String message, final Throwable cause) {
        super(message, cause);
    }
}
