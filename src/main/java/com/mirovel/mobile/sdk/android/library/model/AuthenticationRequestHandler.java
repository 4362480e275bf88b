/*
 * Receives a push bundle naming an authentication transaction, fetches that transaction's data
 * over REST, and answers the server once the user has decided. handleBundle checks the bundle, the
 * enrolled key pair and the client secret, then calls fetchAuthenticationMessage. The reply is a
 * JSON object with one field holding Base64 PGP ciphertext; decryptRequest decrypts it and Gson
 * maps the result to AuthenticationRequest. Requests that need no PIN go to a confirm dialog and
 * then answerRequest. PIN requests run processRequest, then the PIN dialog,
 * tokenManager.readRefreshToken, PinReadCallback and answerRequestWithPin, with PinAnswerCallback
 * looping back to processRequest on failure. attemptCounts ties that loop together: it is keyed by
 * transaction id, reset to 0 when a PIN request arrives, raised before each PIN answer, and read
 * by the dialog and by PinAnswerCallback.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest;
import com.mirovel.mobile.sdk.android.library.model.entity.BundleEntity;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.utils.CryptoException;
import com.mirovel.mobile.sdk.android.library.utils.CryptoUtils;
import com.mirovel.mobile.sdk.android.library.utils.HttpClientProvider;
import com.mirovel.mobile.sdk.android.library.utils.PgpEncryption;
import com.mirovel.mobile.sdk.android.library.utils.PgpKeyPair;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogBase;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

public final class AuthenticationRequestHandler {

    /**
     * Source bytes for decode; each string is rebuilt from a run of consecutive differences in
     * this array, so editing any byte changes every string whose run covers it.
     */
    private static final byte[] ENCODED = new byte[]{ 125, -27, 81, -128, -13, 0, -7, 14, -10, -7, -34, 78, -68, -10, 2, 3, -10, -7, 83, -84, 13, 1, -16, 12, -16, 83, -66, -22, 20, -9, -4, 10, -2, -11, 6, 56, 11, -68, 1, -14, 77, -79, -2, -6, 83, -73, 6, -14, 9, -9, 6, 68, -81, -6, 1, 10, 71, -78, 7, -15, -1, 17, -7, 1, 54, -28, -9, -4, 6, 0, 67, -85, 4, 78, -69, -2, 1, -16, -8, 8, -5, 83, -81, -6, 1, 10, 71, -79, -2, -6, 10, 2, -4, 5, 1, -20, 10, -7, 0, 77, -88, 13, -12, 11, 71, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -28, -9, -4, 6, 0, 67, -85, 4, 78, -69, -2, 1, -16, -8, 8, -5, 83, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1, 68, -69, -18, 15, 68, -85, 4, 78, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -28, -9, -4, 6, 0, 67, -85, 4, 78, -84, 13, -10, 9, 67, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -15, 2, 0, 0, -6, 13, 68, -69, -18, 15, 68, -85, 4, 78, -70, -10, 10, -16, -8, 8, -5, 10, -7, 0, 77, -70, -14, -1, 2, -4, 2, -20, 18, -34, -6, 83, -66, 64, -87, 20, -12, 2, 4, 67, -78, -3, 12, -8, -4, 6, 68, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 71, 11, -79, -2, -6, 83, -73, 6, -14, 9, -9, 2, -6, 6, 70, -83, 12, -13, -5, 15, -15, -2, 69, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 32, -35, 10, -2, -8, -34, 78, -49, 8, -10, 47, -76, 5, -21, 88, -66, -22, 20, -9, -4, 10, -2, -11, 6, 68, -85, 4, 78, -73, 6, -14, 9, -9, 6, 68, -81, -6, 1, 10, 57, -28, -9, -4, 6, 0, 67, -85, 4, 78, -81, 14, -18, -2, 13, 68, -69, -2, 1, -16, -8, 8, -5, 14, 0, 67, -81, -6, 1, 10, 71, -78, 7, -15, -1, 17, -7, 1, 68, -85, 4, 78, -78, -3, 12, -8, -4, 6, 68, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 83, -88, 13, -12, 11, 71, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -34, 78, -83, 12, -2, -13, 12, -15, 10, 71, -85, 4, 3, 5, -10, 77, -66, -22, 20, -9, -4, 10, -2, -11, 6, 56, 11, -68, 1, -14, 77, -79, -2, -6, 83, -83, 12, -15, 2, 0, 0, 9, 67, -81, 6, -6, 77, -83, 12, -13, -5, 11, -10, 12, 0, 67, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 69, -46, -1, 2, -4, 81, -80, 11, -1, -19, 2, -1, 12, 0, 67, -69, -18, 2, 8, -6, 6, 70, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1, 68, -81, 14, -18, -2, 9, -6, 6, 58, 11 };
    /**
     * Although mutable, SEED is only read in this class, where arithmetic on it supplies some
     * decode arguments, so changing it changes the strings those calls produce.
     */
    private static int SEED = 27;



    /**
     * A Retrofit 1 proxy bound to the configured base URL; each method takes a Callback, so every
     * call here returns at once and its result arrives later.
     */
    final AuthenticationApi service;
    final TokenManager tokenManager;
    final EnrollmentManager enrollmentManager;
    /**
     * Maps transaction id to the number of PIN answers sent so far. Nothing here removes an entry,
     * so each PIN transaction leaves one entry behind.
     */
    final HashMap<String, Integer> attemptCounts;
    private final ClientRegistrationManager registrationManager;


    public AuthenticationRequestHandler(final MirovelClientConfigModel configModel, final TokenManager tokenManager, final ClientRegistrationManager registrationManager,
                                        final EnrollmentManager enrollmentManager) {

        // The shared HTTP client comes from HttpClientProvider, so any client settings applied there
        // also cover these calls.
        final OkClient client = HttpClientProvider.getOkClient();

        // LogLevel.NONE stops Retrofit from writing request and response lines to the log, which
        // would otherwise include the encrypted tokens and ciphertext bodies.
        final RestAdapter restAdapter = new RestAdapter.Builder()
                .setClient(client)
                .setEndpoint(configModel.getBaseUrl())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
        this.service = restAdapter.create(AuthenticationApi.class);
        this.tokenManager = tokenManager;
        this.enrollmentManager = enrollmentManager;
        this.registrationManager = registrationManager;
        this.attemptCounts = new HashMap<>();
    }

    /**
     * Each guard below logs and returns without any network call. A bundle without the key, an
     * empty transaction id, no stored key or no client secret all end silently here.
     */
    public final void handleBundle(final Bundle bundle) {
        // bundle is dereferenced directly, so callers must pass a non-null Bundle.
        if (!bundle.containsKey(decode(-ENCODED[10], -ENCODED[522], 513))) {
            Log.d(decode(ENCODED[5], ENCODED[51], 218), decode(ENCODED[20], SEED - 4, 281));
            return;
        }

        final BundleEntity message = new BundleEntity(bundle);
        // A null id and an empty id are rejected the same way, because the id becomes a URL path
        // segment.
        if (message.getTransactionId() == null || message.getTransactionId().isEmpty()) {
            Log.d(decode(ENCODED[5], ENCODED[51], 218), decode(ENCODED[20], SEED - 4, 281));
            return;
        }

        PgpKeyPair keys = enrollmentManager.getKeyPair();
        // A missing key pair and a key pair without a secret ring are treated alike; decryption
        // needs the ring.
        if ((keys == null ? null : keys.getSecretKeyRing()) == null) {
            Log.d(decode(ENCODED[5], ENCODED[51], 218), decode(ENCODED[20], 51, 200));
            return;
        }

        ClientCredentials credentials = registrationManager.getClientCredentials();
        // The same value is later passed as the passphrase to decryptRequest, which calls
        // toCharArray on it; this check keeps that call away from null.
        if ((credentials == null ? null : credentials.getClientSecret()) == null) {
            Log.d(decode(ENCODED[5], ENCODED[51], 218), decode(ENCODED[20], ENCODED[20] | 0x12, SEED | 0x1E0));
            return;
        }

        // Captured as a final local so the anonymous callback can add it to its log lines.
        final String transactionId = message.getTransactionId();
        // The client credentials are read a second time here rather than reusing credentials, so a
        // change between the two reads would be seen.
        service.fetchAuthenticationMessage(transactionId, registrationManager.getClientCredentials().getClientId(), new Callback<Response>() {
            // The table read by decodeString in this callback; each string is a run of consecutive
            // entries, so editing one byte alters every string whose run covers it.
            private static final byte[] STRINGS = { 40, -41, 29, 43, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1, 68, -84, -3, 17, -1, -3, -15, -1, 12, -16, 8, -1, -14, 88, -71, 0, -16, 16, -6, 2, 0, 55, 11, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 32, -35, 10, -2, -8, 25, -34, 1, -16, -8, 8, -5, 10, -6, 6, 70, -85, 11, 2, 68, -75, -10, 3, 0, 77, -83, 12, -15, 2, 0, 0, -6, 13, 68, -69, -6, 4, 67, -79, -2, -6, 83, -83, 12, -15, -3, 8, -9, 83, -74, -6, 77, -66, 64, -87, 20, -12, 2, 4, 67, -78, -3, 12, -8, -4, 6, 68, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 71, 11, -74, 1, -8, -2, -4, 8, -6, 6, 70, -85, 11, 2, 68, -81, -6, 1, 10, 71, -78, 7, -15, -1, 17, -7, 1, -28, -9, -4, 6, 0, 67, -85, 4, 78, -71, 0, -16, 16, -6, 71, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1, 56, 11 };
            private static int seed = 33;


            // In Retrofit 1 the first argument is the converted body. With Response as the type,
            // both arguments are the same HTTP response, and the body is taken from the second.
            public final void success(final Response result, final Response response) {
                Log.d(decodeString(STRINGS[22], 129, STRINGS[11]), decodeString(STRINGS[3], seed | 0x8C, STRINGS[11]) + transactionId);

                // A null here covers every failure inside parseRequest and decryptRequest: an I/O
                // error, bad outer JSON, a missing field, a decrypt error, or a Gson error. Gson
                // also returns null for an empty decrypted body.
                final AuthenticationRequest authenticationRequest = parseRequest(response.getBody());
                if (authenticationRequest == null) {
                    final String tag = decodeString(STRINGS[22], 129, STRINGS[11]);
                    final int length = seed | 0x4C;
                    Log.e(tag, decodeString(length, length + 1, STRINGS[7]));
                    return;
                }

                if (authenticationRequest.getSettings().isPinRequired()) {
                    // put overwrites any earlier count, so a repeated push for the same
                    // transaction restarts its attempt count at 0.
                    attemptCounts.put(authenticationRequest.getTransactionId(), 0);
                    processRequest(authenticationRequest);
                    return;
                }

                // Both buttons send an answer; only the authenticated flag differs, true for
                // confirmed and false for canceled.
                DialogProvider.getInstance().getConfirmationDialog().showDialog(authenticationRequest.getMessage(), authenticationRequest.getSettings().getType(), new ConfirmationDialogHandler() {

                    public final void confirmed() {
                        answerRequest(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), true);
                    }


                    public final void canceled() {
                        answerRequest(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), false);
                    }
                });
            }


            // A failed fetch is only logged. Nothing is sent back, so the server gets no answer
            // for this transaction from here.
            public final void failure(final RetrofitError error) {
                final String tag = decodeString(STRINGS[22], 129, STRINGS[11]);
                final StringBuilder sb = new StringBuilder();
                Log.w(tag, sb.append(decodeString(seed + 5, STRINGS[5], STRINGS[5])).append(transactionId)
                             .append(decodeString(STRINGS[5], STRINGS[5] | 0x6F, STRINGS[33])).append(error.getMessage())
                             .toString());
            }

            // Decodes an obfuscated string from STRINGS.
            private static String decodeString(final int length, final int offset, final int start) {
                // The output has length + 2 bytes. The first is 70 - start, and each later byte is
                // the previous one minus STRINGS[index] minus 1, with index starting at 177 -
                // offset. For example, length 3 builds five bytes and reads four table entries.
                final byte[] array = STRINGS;
                int value = 70 - start;
                int index = 177 - offset;
                final byte[] out = new byte[length + 2];
                final int last = out.length - 1;
                int position = 0;
                while (true) {
                    out[position] = (byte) value;
                    if (position++ == last) {
                        // The String(byte[], hibyte) constructor with hibyte 0 turns each byte
                        // into the char (b & 0xFF). intern then returns the shared instance for
                        // equal strings.
                        return new String(out, 0).intern();
                    }
                    value = value - array[index] - 1;
                    index++;
                }
            }
        });
    }

    private AuthenticationRequest parseRequest(final TypedInput input) {
        try {
            // The cast expects the converter to return a byte-array backed body. Only an
            // IOException from in() is caught below.
            final ByteArrayInputStream inputStream = (ByteArrayInputStream) input.in();

            // The key ring and client secret are read again here rather than handed over from
            // handleBundle, and are passed to decryptRequest as they are.
            final PgpKeyPair keyPair = this.enrollmentManager.getKeyPair();
            final byte[] privateKey = keyPair == null ? null : keyPair.getSecretKeyRing();

            final ClientCredentials credentials = this.registrationManager.getClientCredentials();
            final String passphrase = credentials == null ? null : credentials.getClientSecret();
            return decryptRequest(inputStream, privateKey, passphrase);
        } catch (IOException e) {
            Log.d(decode(ENCODED[5], ENCODED[51], 218), decode(ENCODED[72], ENCODED[312] + 1, ENCODED[5]), e);
            return null;
        }
    }

    private static AuthenticationRequest decryptRequest(final ByteArrayInputStream stream, final byte[] privateKey, final String passphrase) {
        // readStream gives back the whole body as one string; line breaks are dropped, which JSON
        // tolerates outside string values.
        final String inputjson = readStream(stream);
        final JSONObject jObject;
        try {
            jObject = new JSONObject(inputjson);
        } catch (JSONException e) {
            Log.d(decode(ENCODED[5], ENCODED[51], 218), decode(ENCODED[93], ENCODED[93] | 0x18, 402) + e.getMessage());
            return null;
        }

        final String encryptedJson;
        try {
            // The outer object only wraps the ciphertext. The value of this one field is Base64
            // text, decoded below before decryption.
            encryptedJson = jObject.getString(decode(-ENCODED[313], ENCODED[18], 284));
        } catch (JSONException e) {
            Log.d(decode(ENCODED[5], ENCODED[51], 218), decode(ENCODED[93], ENCODED[93] | 0x18, 402) + e.getMessage());
            return null;
        }

        final byte[] decryptedJson;
        byte[] encodeEncryption = Base64.decode(encryptedJson, Base64.DEFAULT);
        try {
            // The secret key ring bytes and the client secret as a char array act as the PGP
            // private key and its passphrase.
            decryptedJson = PgpEncryption.decrypt(encodeEncryption, privateKey, passphrase.toCharArray());
        } catch (CryptoException e) {
            Log.d(decode(ENCODED[5], ENCODED[51], 218), decode(ENCODED[93], 36, 452) + e.getMessage());
            return null;
        }

        // Without a charset argument, new String uses the platform default charset, which is UTF-8
        // on Android.
        final String authenticationRequestJson = new String(decryptedJson);
        try {
            return new Gson().fromJson(authenticationRequestJson, AuthenticationRequest.class);
        } catch (JsonParseException e) {
            Log.d(decode(ENCODED[5], ENCODED[51], 218), decode(ENCODED[93], ENCODED[5], ENCODED[5] | 0xA5) + e.getMessage());
            return null;
        }
    }


    /**
     * Lines are appended with no separator between them. Returns null instead of partial text if
     * reading fails.
     */
    private static String readStream(final ByteArrayInputStream stream) {
        final StringBuilder result = new StringBuilder();
        String inputLine;
        try {
            final BufferedReader inputReader = new BufferedReader(new InputStreamReader(stream));
            while ((inputLine = inputReader.readLine()) != null) {
                result.append(inputLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return result.toString();
    }


    /**
     * Called for the first PIN prompt and again from PinAnswerCallback after a failed PIN answer,
     * so the dialog shows the current attempt count each time.
     */
    void processRequest(final AuthenticationRequest request) {
        // If tokenManager.canRefresh() is false, the request is declined at once without showing the
        // PIN dialog.
        if (!tokenManager.canRefresh()) {
            Log.d(decode(ENCODED[5], ENCODED[51], 218), decode(ENCODED[20], ENCODED[58], -ENCODED[41]));
            answerRequest(request.getTransactionId(), request.getToken(), false);
            return;
        }

        final ConfirmationWithPinDialogBase confirmationWithPinDialog = DialogProvider.getInstance().getConfirmationWithPinDialog();
        final String message = request.getMessage();
        final String transactionId = request.getTransactionId();
        int count;
        // A transaction that never went through handleBundle has no entry and starts at 0.
        if (attemptCounts.containsKey(transactionId)) {
            count = attemptCounts.get(transactionId);
        } else {
            count = 0;
        }
        // The PIN goes to tokenManager.readRefreshToken. PinReadCallback then either sends the PIN
        // answer or declines the transaction.
        confirmationWithPinDialog.showDialog(message, count, request.getSettings().getMaxAttempts(), new PinConfirmationCallback() {
            public final void confirmed(final char[] pin) {
                tokenManager.readRefreshToken(pin, new PinReadCallback(AuthenticationRequestHandler.this, request));
            }


            public final void canceled() {
                answerRequest(request.getTransactionId(), request.getToken(), false);
            }
        });
    }


    /**
     * The count is raised before encrypting and sending, so it counts PIN answers attempted,
     * including one abandoned by a CryptoException. Example with maxAttempts 3: the counts go 0→1,
     * 1→2, 2→3, and after the third failed answer PinAnswerCallback sees 3 ≥ 3 and stops.
     */
    void answerRequestWithPin(final AuthenticationRequest request, final String newToken) {
        final String transactionId = request.getTransactionId();
        int count;
        if (attemptCounts.containsKey(transactionId)) {
            count = attemptCounts.get(transactionId);
        } else {
            count = 0;
        }
        attemptCounts.put(transactionId, count + 1);

        final String encryptedToken;
        final String refreshToken;
        try {
            // NO_WRAP | URL_SAFE gives a single line with no '+' or '/' so it fits a form field.
            encryptedToken = Base64.encodeToString(PgpEncryption.encrypt(CryptoUtils.fromHex(request.getToken()), enrollmentManager.getDecodedKey()), Base64.NO_WRAP | Base64.URL_SAFE);
            refreshToken = Base64.encodeToString(PgpEncryption.encrypt(CryptoUtils.fromHex(newToken), enrollmentManager.getDecodedKey()), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (final CryptoException e) {
            Log.e(decode(ENCODED[5], ENCODED[51], 218), decode(ENCODED[93], SEED - 2, (SEED - 2) | 0x140) + e.getMessage());
            return;
        }

        // authenticated is always true on this path; a declined PIN request goes through
        // answerRequest instead.
        service.answerAuthenticationRequestWithPin(request.getTransactionId(), encryptedToken, refreshToken, true,
                                                   new PinAnswerCallback(this, request));
    }


    /**
     * If encryption fails, the method logs and returns without calling the server, so no answer of
     * either kind is sent.
     */
    void answerRequest(final String transactionId, final String token, final boolean authenticated) {
        final String encryptedToken;
        try {
            encryptedToken = Base64.encodeToString(PgpEncryption.encrypt(CryptoUtils.fromHex(token), enrollmentManager.getDecodedKey()), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (CryptoException e) {
            Log.e(decode(ENCODED[5], ENCODED[51], 218), decode(ENCODED[93], SEED - 2, (SEED - 2) | 0x140) + e.getMessage());
            return;
        }
        // Both outcomes are only logged; nothing here retries or changes attemptCounts.
        service.answerAuthenticationRequest(transactionId, encryptedToken, authenticated, new Callback<Response>() {

            public final void success(final Response result, final Response response) {
                Log.d(decodeString(STRINGS[8], STRINGS[45], STRINGS[34]).intern(), decodeString(31, STRINGS[45], STRINGS[45]).intern() + authenticated);
            }



            public final void failure(final RetrofitError error) {
                Log.e(decodeString(STRINGS[8], STRINGS[45], STRINGS[34]).intern(), decodeString(STRINGS[15], STRINGS[45], STRINGS[13]).intern() + error.getMessage());
            }

            // Decodes an obfuscated string from STRINGS.
            private static String decodeString(int index, final int start, final int size) {
                // index is moved on by 4, then advanced once before every read, so the first entry
                // used is STRINGS[index + 5]. The output has 21 - 2 * size bytes. The first byte
                // is 65 - 2 * start, and each later byte adds the next entry with no extra - 1.
                // Example: size 3 gives 15 bytes from 14 entries.
                index += 4;
                int value = 65 - 2 * start;
                final byte[] out = new byte[21 - 2 * size];
                final int last = out.length - 1;
                int position = -1;
                while (true) {
                    position++;
                    out[position] = (byte) value;
                    if (position == last) {
                        // Unlike the other decoders in this class, this one does not intern its
                        // result; the callers do.
                        return new String(out, 0);
                    }
                    index++;
                    value = value + STRINGS[index];
                }
            }

            private static final byte[] STRINGS = { 106, 33, -59, -22, 45, 5, 4, -18, 13, -82, 38, 27, 8, 3, -7, -1, -42, -26, 52, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -33, 34, -11, 1, 7, 45, 5, 4, -18, 13, -82, 51, 34, -18, 0, 2, 14, 0, -71, -12, 83, -14, 9, -10, -68 };
            private static int seed = 209;


        });
    }



    // Decodes an obfuscated string from ENCODED.
    private static String decode(final int param6, final int param7, final int param8) {
        // The output length is 87 - param7 and the first byte is param6 + 65. The table index
        // starts at 516 - param8 and is advanced before each read, so the first entry used is
        // ENCODED[517 - param8]. Each later byte is the previous one minus the entry minus 1.
        // Example: param7 80 gives 7 bytes from entries 517 - param8 through 522 - param8.
        final byte[] array = ENCODED;
        int n = 87 - param7;
        int n2 = -1;
        int n3 = 516 - param8;
        int n4 = param6 + 65;
        final byte[] array2 = new byte[n];
        --n;
        while (true) {
            ++n2;
            array2[n2] = (byte)n4;
            ++n3;
            if (n2 == n) {
                break;
            }
            n4 = n4 - array[n3] - 1;
        }
        return new String(array2, 0).intern();
    }


    /**
     * Both answer methods post a form to the same path. The PIN variant adds a refreshToken field,
     * and Retrofit sends each boolean as the text true or false.
     */
    static interface AuthenticationApi {
        @GET("/oauth/authenticate/transaction/{transaction_id}/data")
        void fetchAuthenticationMessage(@Path("transaction_id") String transactionId, @Query("client_id") String app, Callback<Response> callback);


        @POST("/oauth/authenticate/transaction/{transactionId}/answer")
        @FormUrlEncoded
        void answerAuthenticationRequest(@Path("transactionId") String transactionId, @Field("token") String token,
                                         @Field("authenticated") boolean authenticated,
                                         Callback<Response> callback);


        @POST("/oauth/authenticate/transaction/{transactionId}/answer")
        @FormUrlEncoded
        void answerAuthenticationRequestWithPin(@Path("transactionId") String transactionId, @Field("token") String token,
                                                @Field("refreshToken") String oldToken, @Field("authenticated") boolean authenticated,
                                                Callback<Response> callback);
    }
}
