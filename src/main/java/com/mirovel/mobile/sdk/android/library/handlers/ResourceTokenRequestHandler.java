/*
 * Routes token-request results to the error callbacks of a resource handler. Success does nothing.
 * A not-authenticated error is reported only when the handler's retry flag is already set; the
 * first one just sets the flag. The class's own decrypt builds the exception message from its
 * private byte table.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public class ResourceTokenRequestHandler<T extends MirovelErrorResourceHandler> implements MirovelTokenRequestHandler {

    private final T resourceHandler;

    public ResourceTokenRequestHandler(final T resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    @Override
    public void requestSuccess() {
    }

    @Override
    public void requestError() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void requestErrorInvalidRequest() {
        resourceHandler.resourceCallBadRequest();
    }

    @Override
    public void requestErrorNotAuthenticated() {
        // The first not-authenticated error only sets the retry flag. A later one, found with the
        // flag still set, calls getUnauthorizedClient. This class never clears the flag.
        if (resourceHandler.isRetry()) {
            resourceHandler.getUnauthorizedClient();
        }
        resourceHandler.setRetry(true);
    }

    @Override
    public void requestErrorUnauthorizedClient() {
        resourceHandler.getUnauthorizedClient();
    }

    @Override
    public void requestErrorInvalidGrant(final int errorCode) {
        // An invalid grant is not handled here; it throws an unchecked exception whose message
        // comes from decrypt.
        throw new UnsupportedOperationException(decrypt(encodedStrings[10], encodedStrings[8], encodedStrings[10]).intern());
    }

    @Override
    public void requestErrorInvalidScope() {
        resourceHandler.getScopeError();
    }

    @Override
    public void requestErrorInvalidGrantType() {
        resourceHandler.getInvalidGrantType();
    }

    /**
     * Builds 25 - 3 * length bytes. The first byte is 4 * ciphertextSelector + 78, and each next
     * one adds the table entry read from index backupPosition + 5 onward. The byte cast keeps the
     * low 8 bits.
     */
    private static String decrypt(int length, int backupPosition, int ciphertextSelector) {
        final byte[] encodedMessage = encodedStrings;
        int seed = 4 * ciphertextSelector + 78;
        backupPosition += 4;
        final int encodedMessageLength = 25 - 3 * length;
        final byte[] decodedMessage = new byte[encodedMessageLength];

        for (int i = 0, j = backupPosition; ; i++) {
            j++;
            decodedMessage[i] = (byte) seed;
            if (i == encodedMessageLength - 1) {
                return new String(decodedMessage, 0);
            }
            seed = seed + encodedMessage[j];
        }
    }

    /**
     * This table is separate from the one in MirovelClient, and only this class's decrypt reads
     * it.
     */
    private static final byte[] encodedStrings = {65, 32, 37, -103, 33, 5, -84, 80, -1, 4, 0, -10, -7, 10, -7, -69, 73, 5, -78, 84, -12, 1, 10, -83,
            70, 6, 3, 8};
    private static int i = 185;
}
