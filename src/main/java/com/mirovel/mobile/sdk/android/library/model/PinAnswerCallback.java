/*
 * Handles the server's reply to a PIN answer. Success is only logged. On failure it reads the
 * attempt count that answerRequestWithPin has already raised; below the request's maxAttempts it
 * calls processRequest to prompt for the PIN again. At or above the limit it logs and stops
 * without sending a negative answer.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class PinAnswerCallback implements Callback<Response> {

    /**
     * Source bytes for decodeString; each string is built from a run of entries, so one edit can
     * change several strings.
     */
    private static final byte[] STRINGS = { 17, -48, 92, 27, 45, 5, 4, -18, 13, -82, 83, -14, 9, -10, -68, 83, 2, -18, 0, 2, 14, 0, -13, 15, -9, 0, 13, 52, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -33, 34, -11, 1, 7, 25, -13, 1, 10, -7, -69, 84, -5, -79, 67, 12, -2, 3, -4, -7, 15, -15, -69, 65, 20, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -78, 87, -14, 11, -12, -72, 80, -7, 5, -66, -12, 77, -12, 23, -88, 65, 11, 0, 3, 8, -18, -1, -68, 65, 19, 0, -15, 8, 3, 4, -1, -83, 82, -13, -4, 2, 5, -3, -1, -54 };
    private static int seed = 84;


    /**
     * The request is kept so a retry can show the same message and limit, and reuse the same
     * transaction id and token.
     */
    final AuthenticationRequest authenticationRequest;
    final AuthenticationRequestHandler handler;


    PinAnswerCallback(final AuthenticationRequestHandler authenticationRequestHandler, final AuthenticationRequest authenticationRequest) {
        this.handler = authenticationRequestHandler;
        this.authenticationRequest = authenticationRequest;
    }


    public final void success(final Response result, final Response response) {
        final String tag = decodeString(-STRINGS[7], STRINGS[43], STRINGS[18]).intern();
        final byte[] strings = STRINGS;
        Log.d(tag, decodeString(41, strings[43], strings[5]).intern());
    }

    public final void failure(final RetrofitError error) {
        final String transactionID = authenticationRequest.getTransactionId();
        // A missing entry counts as 0 attempts.
        int attemptCount = 0;
        if (handler.attemptCounts.containsKey(transactionID)) {
            attemptCount = handler.attemptCounts.get(transactionID);
        }
        int maxAttempts = authenticationRequest.getSettings().getMaxAttempts();
        // Since the count was raised before sending, a value equal to maxAttempts means the last
        // allowed answer has failed.
        if (attemptCount >= maxAttempts) {
            String tag = decodeString(-STRINGS[7], STRINGS[43], STRINGS[18]).intern();
            byte[] strings = STRINGS;
            String message = decodeString(strings[18], strings[18], -strings[116]).intern();
            Log.d(tag, message);
            return;
        }
        handler.processRequest(authenticationRequest);
    }

    // Decodes an obfuscated string from STRINGS.
    private static String decodeString(final int n, final int n2, final int n3) {
        // The output has n3 + 19 bytes. The first is 85 - 20 * n2, and each later byte adds
        // STRINGS[n5], with n5 starting at 45 - n. Example: n3 2 builds 21 bytes from 20 entries.
        final byte[] strings = PinAnswerCallback.STRINGS;
        int n4 = 85 - 20 * n2;
        int n5 = 45 - n;
        final byte[] array = new byte[n3 + 19];
        final int last = array.length - 1;
        int position = 0;
        while (true) {
            array[position] = (byte)n4;
            if (position++ == last) {
                break;
            }
            n4 = n4 + strings[n5];
            n5++;
        }
        return new String(array, 0);
    }
}
