/*
 * Receives the result of reading the refresh token with the entered PIN. On success it passes the
 * new token to answerRequestWithPin, which sends the PIN answer. On any exception it logs and
 * declines the transaction through answerRequest with false. That answer does not touch
 * attemptCounts, and the user is not prompted again.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.ReadRefreshTokenHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest;

final class PinReadCallback implements ReadRefreshTokenHandler {

    /**
     * Source bytes for decodeString; editing one entry changes every string whose run covers it.
     */
    private static final byte[] STRINGS = { 13, 37, -8, 0, -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11, -1, -7, -27, -8, -3, 7, 1, 68, -84, 5, 79, -71, 2, -15, 84, -82, 13, -1, -12, 13, -14, 11, 72, -84, 5, 4, 6, -9, 64 };
    private static int seed = 48;


    final AuthenticationRequest authenticationRequest;
    final AuthenticationRequestHandler handler;


    PinReadCallback(final AuthenticationRequestHandler authenticationRequestHandler, final AuthenticationRequest authenticationRequest) {
        this.handler = authenticationRequestHandler;
        this.authenticationRequest = authenticationRequest;
    }


    public final void readSuccess(final String newToken) {
        handler.answerRequestWithPin(authenticationRequest, newToken);
    }


    /**
     * Unlike a failed server answer in PinAnswerCallback, a failed token read ends the transaction
     * at once with a negative answer.
     */
    public final void readException(final Exception exception) {
        final String tag = decodeString(STRINGS[3], STRINGS[3], STRINGS[3]).intern();
        final String str = decodeString(STRINGS[5], STRINGS[5], STRINGS[5]).intern();
        Log.d(tag, str);
        handler.answerRequest(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), false);
    }

    // Decodes an obfuscated string from STRINGS.
    private static String decodeString(final int n, final int n2, final int n3) {
        // The output has 9 * n2 + 19 bytes. The first is 65 + 5 * n, and each later byte subtracts
        // STRINGS[n6], with n6 starting at 18 * n3 + 4. Example: n2 1 builds 28 bytes from 27
        // entries.
        final byte[] strings = PinReadCallback.STRINGS;
        int n4 = 65 + 5 * n;
        int n6 = 18 * n3 + 4;
        final byte[] array = new byte[9 * n2 + 19];
        final int n7 = array.length - 1;
        int position = 0;
        while (true) {
            array[position] = (byte)n4;
            if (position == n7) {
                break;
            }
            n4 = n4 - strings[n6];
            position++;
            n6++;
        }
        return new String(array, 0);
    }
}
