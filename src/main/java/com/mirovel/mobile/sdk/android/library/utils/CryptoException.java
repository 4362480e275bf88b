package com.mirovel.mobile.sdk.android.library.utils;

/** Unchecked failure of a PGP key or crypto operation. */
public final class CryptoException extends RuntimeException {

    public CryptoException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is not lost.
     */
    public CryptoException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
