/*
 * Registers the app as an OAuth client and checks the stored client credentials. The constructor
 * restores a client id and secret pair from shared preferences. registerClient fetches an OCRA
 * challenge, answers it with the app secret, and posts the answer with the device name and id. On
 * success it hands the response to JwtValidator and persists the new credentials. validateClient
 * sends the credentials in an Authorization header and reports a loop once too many attempts have
 * gone without a success. Preference keys and log tags are built at run time by decodeString from
 * the ENCODED byte table.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ChallengeResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientRegistrationResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.EncryptionHandshake;
import com.mirovel.mobile.sdk.android.library.model.entity.OcraChallenge;
import com.mirovel.mobile.sdk.android.library.utils.AuthHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.utils.DeviceIdProvider;
import com.mirovel.mobile.sdk.android.library.utils.HttpClientProvider;
import com.mirovel.mobile.sdk.android.library.utils.ManagerProvider;
import com.mirovel.mobile.sdk.android.library.utils.OcraGenerator;
import com.mirovel.mobile.sdk.android.library.utils.SharedPreferencesManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.mime.TypedString;

public final class ClientRegistrationManager {
    private final ClientApi api;
    private final DeviceIdProvider clientInfo;
    private final MirovelClientConfigModel configModel;
    final SharedPreferencesManager storage;
    final JwtValidator jwtValidator;

    /**
     * Null means no client is registered. The constructor, a successful registration and
     * clearStoredCredentials are the only writers, and JwtValidator reads it through
     * ManagerProvider.
     */
    ClientCredentials clientCredentials;

    /**
     * Counts validateClient requests since the last successful validation. Only a success resets
     * it; failures and loop detection leave it as is.
     */
    private int validationAttempts = 0;

    public ClientRegistrationManager(final JwtValidator jwtValidator, final MirovelClientConfigModel configModel, final Context context) {
        this.jwtValidator = jwtValidator;
        this.configModel = configModel;
        api = ManagerProvider.createRestAdapterWithHeaders(configModel, HttpClientProvider.getOkClient()).create(ClientApi.class);
        // All credential reads, writes and removals in this class go through this one preferences
        // file.
        storage = new SharedPreferencesManager(context, decodeString(ENCODED[20], ENCODED[20], ENCODED[14]));
        final String credentialsID = storage.getString(decodeString(seed - 5, ENCODED[20], -ENCODED[23]));
        final String credentialsSecret = storage.getString(decodeString(96, ENCODED[20], ENCODED[33]));
        // Credentials exist only when both id and secret are non-null and non-empty. A half-stored
        // pair yields null, so isClientMissing returns true.
        clientCredentials = credentialsID == null || "".equals(credentialsID) || credentialsSecret == null || "".equals(credentialsSecret) ? null : new ClientCredentials(credentialsID, credentialsSecret);
        clientInfo = new DeviceIdProvider(context);
    }

    static final byte[] ENCODED = {54, -118, -16, -99, -2, -10, 1, 1, 4, -6, -39, 40, -4, -5, 8, 5, -50, 46, -14, -2, 0, 8, 5, -12, -9, 10, 6, 34, -1, 0, -81, 67, 0, 14, -16, -3, 16, -16, -2, -69, 72, 4, -79, 85, -22, 10, -4, -6, -4, 18, -12, 5, -2, -79, 78, -10, -71, 66, 8, -4, -5, 8, 5, -85, 66, 14, -14, -2, 0, 8, 5, -12, -9, 10, 6, -84, 67, 16, -17, -70, 83, -6, -80, 66, 11, -2, 5, -12, 4, 6, -17, 13, -84, 69, -6, 7, 2, 8, -4, -14, -2, -10, 1, 1, 4, -6, -39, 40, -4, -5, 8, 5, -50, 46, -14, -2, 0, 8, 5, -12, -9, 10, 6, -49, 40, -4, -5, 8, 5, -34, 17, -3, 14, -14, 14, -2, 14, -6, 33, -12, 0, 6, -2, -10, 1, 1, 4, -6, -39, 40, -4, -5, 8, 5, -50, 46, -14, -2, 0, 8, 5, -12, -9, 10, 6, -49, 40, -4, -5, 8, 5, -44, 26};

    // Decodes an obfuscated string from ENCODED
    static String decodeString(int position, final int start, final int halfLength) {
        // Builds 2*halfLength+8 bytes. The first byte is 111-start, and each later byte adds
        // ENCODED[position]+1 to the previous one, reading from four places past the given
        // position. For example, halfLength 3 gives 14 bytes from 13 table entries. A halfLength
        // below -4 makes the array size negative and throws.
        byte[] blocks = ENCODED;
        int value = 111 - start;
        position += 4;
        int lap = 0;
        int length = 2 * halfLength;
        length += 8;
        byte[] array = new byte[length];
        while (true) {
            // The byte cast keeps only the low eight bits, so running sums wrap around.
            array[lap++] = (byte) value;
            if (lap == length) {
                // The hibyte-0 String constructor maps each byte b to the char (b & 0xff). intern
                // returns the shared instance for equal text.
                return new String(array, 0).intern();
            }
            byte delta = blocks[position];
            position++;
            value = value + delta + 1;
        }
    }

    public final boolean isClientMissing() {
        return clientCredentials == null;
    }

    public final ClientCredentials getClientCredentials() {
        return clientCredentials;
    }

    public final void registerClient(final ClientRegistrationHandler clientRegistrationHandler) {
        // Credentials are wiped before any request, so a failed registration always leaves the
        // client missing.
        clearStoredCredentials();

        api.registerClient(new Callback<OcraChallenge>() {
            @Override
            public final void success(final OcraChallenge ocraChallenge, final Response response) {
                // The challenge answer comes from the configured app secret plus the server's
                // challenge.
                String challengeAnswer = OcraGenerator.generate(configModel.getAppSecret(), ocraChallenge);
                ChallengeResponse entity = new ChallengeResponse(ocraChallenge.getIdentifier(), challengeAnswer, configModel.getDeviceName(), clientInfo.getDeviceId());
                api.sendResponse(entity.getIdentifier(), entity.getResponse(), entity.getDeviceName(), entity.getDeviceId(), new Callback<ClientRegistrationResponse>() {
                    @Override
                    public void success(ClientRegistrationResponse registrationResponse, Response response) {
                        // JwtValidator stores client data first. Id and secret are persisted next,
                        // then set in memory, so the handler already sees a registered client. The
                        // assignment requires ClientRegistrationResponse to be a
                        // ClientCredentials.
                        jwtValidator.storeRegistrationResponse(registrationResponse);
                        storage.putString(decodeString(seed - 5, ENCODED[20], -ENCODED[23]), registrationResponse.getClientId());
                        storage.putString(decodeString(96, ENCODED[20], ENCODED[33]), registrationResponse.getClientSecret());
                        clientCredentials = registrationResponse;
                        clientRegistrationHandler.registrationSuccess();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failure in the second step also reports an error; the credentials
                        // cleared at the start stay cleared.
                        clientRegistrationHandler.registrationError();
                    }
                });
            }

            @Override
            public final void failure(final RetrofitError error) {
                clientRegistrationHandler.registrationError();
            }
        });
    }

    /**
     * Any exception from removal is logged and swallowed. The finally block still drops the
     * in-memory credentials either way.
     */
    private void clearStoredCredentials() {
        try {
            removeStoredValues();
        } catch (Exception ex) {
            Log.e(decodeString(seed & 0x3e3, 43, ENCODED[20]), ex.getMessage(), ex);
        } finally {
            clientCredentials = null;
        }
    }

    /**
     * Retrofit asynchronous interface: each call returns at once and delivers its result to the
     * given Callback.
     */
    interface ClientApi {
        @GET("/oauth/client/challenge")
        void registerClient(Callback<OcraChallenge> callback);

        @POST("/oauth/client/response")
        @FormUrlEncoded
        void sendResponse(@Field("identifier") String clientId, @Field("response") String hashedResultWithSecret, @Field("device_name") String deviceName, @Field("device_id") String deviceId, Callback<ClientRegistrationResponse> callback);

        /**
         * Sends an empty body with an explicit form content type.
         */
        @POST("/oauth/validation/client")
        @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8")
        void validateCredentials(@Header("Authorization") String auth, @Body TypedString emptyBody, Callback<EncryptionHandshake> clientValidationHandler);
    }

    /**
     * Several preference keys and log tags are computed from this value, for example seed-5 is
     * 138. Changing it changes those keys, so previously stored credentials would no longer be
     * found.
     */
    static int seed = 143;

    /**
     * Requires a registered client: with clientCredentials null, building the header throws
     * NullPointerException before any check.
     */
    public final void validateClient(final AuthorizationManager.ClientValidationCallback mirovelValidateClientHandler) {
        final String authorizationHeader = new AuthHeaderBuilder()
                .setClientId(clientCredentials.getClientId())
                .setClientSecret(clientCredentials.getClientSecret())
                .build();
        // The check precedes the increment, so calls at counts 0, 1, 2 and 3 send requests.
        // Tracing: 0→1, 1→2, 2→3, 3→4; the fifth consecutive call sees 4 and reports a loop
        // without a request.
        if (validationAttempts > 3) {
            Log.e(decodeString(seed & 0x3e3, 43, ENCODED[20]), decodeString(23, seed >>> 2, ENCODED[138]));
            mirovelValidateClientHandler.validationLoopDetected();
            return;
        }
        validationAttempts++;
        api.validateCredentials(authorizationHeader, new TypedString(""), new Callback<EncryptionHandshake>() {
            @Override
            public final void success(final EncryptionHandshake clientValidationResponse, final Response response) {
                validationAttempts = 0;
                mirovelValidateClientHandler.validationSuccess();
            }

            @Override
            public final void failure(final RetrofitError error) {
                // A rejected validation wipes stored credentials, so the caller must run
                // registerClient before validating again.
                clearStoredCredentials();
                mirovelValidateClientHandler.validationError();
            }
        });
    }

    /**
     * These key expressions must match the constructor and the registration callback, or stale
     * values remain.
     */
    private void removeStoredValues() {
        storage.remove(decodeString(seed - 5, ENCODED[20], -ENCODED[23]));
        storage.remove(decodeString(96, ENCODED[20], ENCODED[33]));
    }
}
