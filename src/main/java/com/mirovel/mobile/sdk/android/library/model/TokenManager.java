/*
 * Keeps the user and client OAuth tokens in memory and requests them from the token endpoints
 * through a Retrofit AuthService built on the configured base URL. The code-grant, refresh-grant
 * and client-credentials requests each send an authorization header built from a client id and
 * secret. They store the returned TokenResponse in userToken or clientToken, and they map 400
 * error codes, 401 and all other failures to separate handler callbacks. A refresh token can be
 * written to and read from SecureStorage under a PIN. A counter in SharedPreferences counts PIN
 * attempts against the configured maximum and is reset when tokens are stored or cleared. Client
 * token requests first register the client when no registration exists.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.JwtValidationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ReadTokenHandler;
import com.nimbusds.jose.JOSEObject;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.handlers.ReadRefreshTokenHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenStorageHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenErrorResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenRequest;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;
import com.mirovel.mobile.sdk.android.library.utils.AuthHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.utils.CryptoUtils;
import com.mirovel.mobile.sdk.android.library.utils.HttpClientProvider;
import com.mirovel.mobile.sdk.android.library.utils.ManagerProvider;
import com.mirovel.mobile.sdk.android.library.utils.SecureStorage;
import com.mirovel.mobile.sdk.android.library.utils.SharedPreferencesManager;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.mime.TypedString;

public final class TokenManager {

    private final MirovelClientConfigModel configModel;

    private final AuthService authService;

    /**
     * Package-private so ReadRefreshTokenCallback can set it. It is null until a grant or a
     * storage read succeeds, and clearTokens sets it back to null.
     */
    TokenResponse userToken;

    /**
     * Set only by a successful client-credentials request and set to null by both revoke methods.
     */
    private TokenResponse clientToken;

    private final SharedPreferencesManager preferences;

    private final JwtValidator jwtValidator;

    private final Context context;

    /**
     * Holds the parsed ID token from the last code grant that carried one; it is written only in
     * requestTokenWithCode.
     */
    private JOSEObject signedObject;

    /**
     * Source table for decode, which yields the preference file name, the attempt-counter key, the
     * log tag and the error codes compared below.
     */
    private static final byte[] ENCODED = {5, 75, -38, -9, 4, 12, 1, 1, -2, 8, 28, -22, -2, 48, -48, 3, 18, -5, 0, -1, 4, -2,
            -5, 24, -8, 6, 8, 8, -16, 16, -9, -1, 19, -11, 2, -2, -5, 24, -8, 6, 8, 8, -17, 19, -9, 2, 14, 10, -2, 1, 8,
            3, 4, 0, 1, 18, 4, 8, -5, -8, 20, -10, -3, 24, -18, -2, 12, 14, 10, 16, -17, 4, 15, -4, 0, 12, -14, 24, 4,
            8, -1, -6, 6, 7, -6, -3, -2, -5, 24, -8, 6, 8, 8, -5, -8, 20, -10, -3, 17, -49, 4, 15, 30, -31, 14, 2, -4,
            16, 2, -9, 16, -11, 14, 12, -18, 8, 7, 9, -6, 10, -2, 48, -48, 3, 18, -5, 0, -1, 4};

    private static int seed = 27;

    public final boolean hasUserToken() {
        return userToken != null && userToken.getAccessToken() != null;
    }

    public final boolean hasClientToken() {
        return clientToken != null && clientToken.getAccessToken() != null;
    }

    public final boolean canRefresh() {
        // True also when only SecureStorage holds a key. That check goes to storage, and an
        // exception there counts as false.
        return (userToken != null && userToken.getRefreshToken() != null) || hasStoredTokens();
    }

    public final String getAccessToken() {
        return userToken != null ? userToken.getAccessToken() : null;
    }

    public final String getClientAccessToken() {
        return clientToken != null ? clientToken.getAccessToken() : null;
    }

    public TokenManager(final MirovelClientConfigModel configModel, final JwtValidator jwtValidator, final Context context) {
        this.configModel = configModel;
        this.jwtValidator = jwtValidator;
        this.context = context;

        final OkClient okClient = HttpClientProvider.getOkClient();
        // LogLevel.NONE keeps Retrofit from logging requests and responses, which carry client
        // secrets and tokens.
        final RestAdapter adapter = new RestAdapter.Builder().setClient(okClient).
                setEndpoint(configModel.getBaseUrl()).
                setLogLevel(RestAdapter.LogLevel.NONE).
                build();

        authService = adapter.create(AuthService.class);

        // This preferences file holds the PIN attempt counter read by the error mapping and by
        // registerPinAttempt.
        this.preferences = new SharedPreferencesManager(this.context, decode(seed + 5, (seed + 5) | 0x53, ENCODED[9]));
    }

    public final void requestTokenWithCode(
            final TokenRequest tokenRequest,
            final ClientCredentials clientCredentials,
            final AuthorizationManager.AuthorizationCodeCallback requestHandler) {

        final String authHeader = new AuthHeaderBuilder().
                setClientId(clientCredentials.getClientId()).
                setClientSecret(clientCredentials.getClientSecret()).build();
        // The four-string overload posts code and redirect_uri with the grant type.
        authService.requestToken(
                authHeader,
                tokenRequest.getGrantType(),
                tokenRequest.getCode(),
                tokenRequest.getRedirectUri(), new Callback<TokenResponse>() {
            @Override
            public final void success(TokenResponse accessToken, Response response) {
                // userToken is replaced as soon as the response arrives, before any ID-token
                // check.
                userToken = accessToken;
                // When the response carries an ID token, success is reported via
                // IdTokenValidationCallback from the validator's check rather than here.
                if (userToken.getIdToken() != null) {
                    // The validator reports through IdTokenValidationCallback, which calls
                    // requestSuccess or requestError on the same handler.
                    final JOSEObject serverToken = jwtValidator.parseJws(userToken.getIdToken(), new IdTokenValidationCallback(TokenManager.this, requestHandler));
                    signedObject = serverToken;
                    jwtValidator.saveJwt(serverToken);
                } else {
                    requestHandler.requestSuccess();
                }
            }

            @Override
            public final void failure(RetrofitError error) {
                // A failure with no HTTP response, such as a network error, goes straight to
                // requestError.
                if (error != null && error.getResponse() != null) {
                    switch (error.getResponse().getStatus()) {
                        case 400:
                            // A 400 with no parsable body falls back to requestError, as does an
                            // error code matching none of the five compared strings.
                            final TokenErrorResponse body = (TokenErrorResponse) error.getBodyAs(TokenErrorResponse.class);
                            if(body != null) {
                                if (decode(-1 +seed, 98, ENCODED[0]).equals(body.getError())) {
                                    requestHandler.requestErrorInvalidRequest();
                                } else if (decode(-1 +seed, 33, ENCODED[15]).equals(body.getError())) {
                                    final int attempts = preferences.getInt(decode(33, ENCODED[18], ENCODED[6]), 0);
                                    // The handler receives the remaining attempts, not the count:
                                    // with a maximum of 5 and 2 recorded attempts it gets 3. The
                                    // counter is only read here; registerPinAttempt increments it.
                                    requestHandler.requestErrorInvalidGrant(configModel.getMaxPinFailures() - attempts);
                                } else if (decode(-ENCODED[2], 51, ENCODED[117]).equals(body.getError())) {
                                    requestHandler.requestErrorUnauthorizedClient();
                                } else if (decode(-1 +seed, 84, ENCODED[15]).equals(body.getError())) {
                                    requestHandler.requestErrorInvalidScope();
                                } else if (decode(-ENCODED[2], 72, ENCODED[5]).equals(body.getError())) {
                                    requestHandler.requestErrorInvalidGrantType();
                                } else {
                                    requestHandler.requestError();
                                }
                            } else {
                                requestHandler.requestError();
                            }
                            break;

                        case 401:
                            requestHandler.requestErrorNotAuthenticated();
                            break;

                        default:
                            requestHandler.requestError();
                            break;
                    }
                } else {
                    requestHandler.requestError();
                }
            }
        });

    }

    public final void requestTokenWithRefresh(
            final ClientCredentials clientCredentials,
            final String grantType,
            final AuthorizationManager.RefreshTokenCallback requestHandler) {

        final String authHeader = new AuthHeaderBuilder().
                setClientId(clientCredentials.getClientId()).
                setClientSecret(clientCredentials.getClientSecret()).build();
        // Precondition: userToken must be non-null with a refresh token, for example one set by
        // ReadRefreshTokenCallback after a PIN read. The three-string overload posts it as
        // refresh_token.
        authService.requestToken(
                authHeader,
                grantType,
                userToken.getRefreshToken(), new Callback<TokenResponse>() {
            @Override
            public final void success(TokenResponse accessToken, Response response) {
                // The whole userToken is replaced with the response, and no ID-token check runs on
                // this path.
                userToken = accessToken;
                requestHandler.requestSuccess();
            }

            @Override
            public final void failure(RetrofitError error) {
                // The error mapping is the same as for the code grant, including the
                // remaining-attempts count on an invalid grant.
                if (error != null && error.getResponse() != null) {
                    switch (error.getResponse().getStatus()) {
                        case 400:
                            final TokenErrorResponse body = (TokenErrorResponse) error.getBodyAs(TokenErrorResponse.class);
                            if(body != null) {
                                if (decode(-1 +seed, 98, ENCODED[0]).equals(body.getError())) {
                                    requestHandler.requestErrorInvalidRequest();
                                } else if (decode(-1 +seed, 33, ENCODED[15]).equals(body.getError())) {
                                    final int attempts = preferences.getInt(decode(33, ENCODED[18], ENCODED[6]), 0);
                                    requestHandler.requestErrorInvalidGrant(configModel.getMaxPinFailures() - attempts);
                                } else if (decode(-ENCODED[2], 51, ENCODED[117]).equals(body.getError())) {
                                    requestHandler.requestErrorUnauthorizedClient();
                                } else if (decode(-1 +seed, 84, ENCODED[15]).equals(body.getError())) {
                                    requestHandler.requestErrorInvalidScope();
                                } else if (decode(-ENCODED[2], 72, ENCODED[5]).equals(body.getError())) {
                                    requestHandler.requestErrorInvalidGrantType();
                                } else {
                                    requestHandler.requestError();
                                }
                            } else {
                                requestHandler.requestError();
                            }
                            break;

                        case 401:
                            requestHandler.requestErrorNotAuthenticated();
                            break;

                        default:
                            requestHandler.requestError();
                            break;
                    }
                } else {
                    requestHandler.requestError();
                }
            }
        });

    }

    public final void revokeClientTokens(
            final ClientCredentials clientCredentials,
            final RequestHandler requestHandler) {
        // clearTokens drops the user token, deletes secure storage and resets the PIN counter
        // before the client token is dropped. All of this happens before the request is sent.
        clearTokens();
        clientToken = null;

        final String authHeader = new AuthHeaderBuilder().
                setClientId(clientCredentials.getClientId()).
                setClientSecret(clientCredentials.getClientSecret()).build();
        authService.requestRevokeClientTokens(
                authHeader, new TypedString(""), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                requestHandler.requestSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure is also reported as success, so the caller carries on with local state
                // already cleared whatever the server answered.
                requestHandler.requestSuccess();
            }
        });
    }

    public final void revokeToken(
            final ClientCredentials clientCredentials,
            final String hint,
            final RequestHandler requestHandler) {
        // The current access token is captured before userToken is replaced, so the request
        // revokes the old token. userToken and hint must both be non-null, since the next
        // statement dereferences both.
        String token = userToken != null ? userToken.getAccessToken() : null;
        // The new token keeps the type and expiry and drops the access token. It keeps the refresh
        // token unless hint equals the decoded string, in which case the refresh token is dropped
        // too.
        userToken = new TokenResponse(
                userToken.getTokenType(), null, hint.equals(decode(14 +21, ENCODED[5], ENCODED[15])) ? null : userToken.getRefreshToken(), userToken.getExpiresIn());
        clientToken = null;

        String authHeader = new AuthHeaderBuilder().
                setClientId(clientCredentials.getClientId()).
                setClientSecret(clientCredentials.getClientSecret()).build();
        authService.requestRevoke(authHeader, token, hint, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                requestHandler.requestSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                requestHandler.requestError();
            }
        });
    }

    final void clearTokens() {
        // The in-memory token is cleared first, so it is gone even if deleting storage throws. In
        // that case resetPinAttempts is skipped and only a log entry is written.
        userToken = null;
        SecureStorage storage = new SecureStorage(context);
        try {
        	storage.delete();
        	resetPinAttempts();
        } catch (Exception ex) {
            Log.e(decode(ENCODED[18], 21 + ENCODED[18], ENCODED[18]), ex.getMessage(), ex);
        }
    }

    public final void storeTokens(final char[] pin, final TokenStorageHandler storageHandler) {
        try {
            SecureStorage storage = new SecureStorage(context);
        	// A null userToken makes this throw, and the catch below reports it as storageError.
        	storage.write(pin, userToken.getRefreshToken());

            // The PIN chars are overwritten once the write succeeds, and the attempt counter
            // restarts from zero for the new PIN.
            CryptoUtils.wipe(pin);
            resetPinAttempts();

            storageHandler.storageSuccess();
        } catch (Exception ex) {
            Log.e(decode(ENCODED[18], 21 + ENCODED[18], ENCODED[18]), ex.getMessage(), ex);
            storageHandler.storageError();
        }
    }

    public final void readRefreshToken(final char[] pin, final ReadRefreshTokenHandler readHandler) {
        try {
            SecureStorage storage = new SecureStorage(context);
            // The read value goes straight to the handler. ReadRefreshTokenCallback is the handler
            // here that turns it into userToken.
            readHandler.readSuccess(storage.read(pin));
        } catch (Exception ex) {
            readHandler.readException(ex);
        }
    }

    private boolean hasStoredTokens() {
        try {
            SecureStorage storage = new SecureStorage(context);
            return storage.hasKey();
        } catch (Exception ex) {
            // Any storage exception is logged and treated as having no stored tokens.
            Log.e(decode(ENCODED[18], 21 + ENCODED[18], ENCODED[18]), ex.getMessage(), ex);
            return false;
        }
    }

    public final boolean registerPinAttempt() {
        final int attempts = preferences.getInt(decode(33, ENCODED[18], ENCODED[6]), 0);
        // At the limit the counter is not incremented and false is returned. With a maximum of 3,
        // counts 0, 1 and 2 become 1, 2 and 3 and return true, and the next call returns false.
        if (attempts >= configModel.getMaxPinFailures()) {
            return false;
        } else {
            try {
                preferences.putInt(decode(33, ENCODED[18], ENCODED[6]), attempts + 1);
                return true;
            } catch (Exception ex) {
                Log.e(decode(ENCODED[18], 21 + ENCODED[18], ENCODED[18]), ex.getMessage(), ex);
                // A failed write also returns false, so the attempt counts as refused.
                return false;
            }
        }
    }

    private void resetPinAttempts() {
        try {
            // Called after a new PIN is stored or storage is deleted, so the next PIN starts with
            // the full allowance.
            preferences.putInt(decode(33, ENCODED[18], ENCODED[6]), 0);
        } catch (Exception ex) {
            Log.e(decode(ENCODED[18], 21 + ENCODED[18], ENCODED[18]), ex.getMessage(), ex);
        }
    }

    public final void requestClientToken(
            final String grantType,
            final String[] scopes,
            final MirovelTokenRequestHandler requestHandler) {
        // When no client is registered, registration runs first. A registration error reports
        // requestError without any token request.
        if (ManagerProvider.getClientRegistrationManager().isClientMissing()) {
            ManagerProvider.getClientRegistrationManager().registerClient(new ClientRegistrationHandler() {

                @Override
                public final void registrationSuccess() {
                    doRequestClientToken(grantType, scopes, requestHandler);
                }

                @Override
                public final void registrationError() {
                    requestHandler.requestError();
                }
            });
        } else {
            doRequestClientToken(grantType, scopes, requestHandler);
        }
    }

    private void doRequestClientToken(
            final String grantType,
            final String[] scopes,
            final MirovelTokenRequestHandler requestHandler) {

        // Client credentials come from the ManagerProvider instance, not from a caller argument as in
        // the user token requests.
        final String authHeader = new AuthHeaderBuilder().
                setClientId(ManagerProvider.getClientRegistrationManager().getClientCredentials().getClientId()).
                setClientSecret(ManagerProvider.getClientRegistrationManager().getClientCredentials().getClientSecret()).build();

        // The scopes array is joined into the single scope form field.
        final String scope = PinValidator.joinScopes(scopes);
        authService.requestClientToken(
                authHeader,
                grantType,
                scope, new Callback<TokenResponse>() {
            @Override
            public final void success(TokenResponse accessToken, Response response) {
                // The client token is kept apart from userToken; only hasClientToken and
                // getClientAccessToken read it.
                clientToken = accessToken;
                requestHandler.requestSuccess();
            }

            @Override
            public final void failure(RetrofitError error) {
                // The error mapping is the same as for the user token requests.
                if (error != null && error.getResponse() != null) {
                    switch (error.getResponse().getStatus()) {
                        case 400:
                            final TokenErrorResponse body = (TokenErrorResponse) error.getBodyAs(TokenErrorResponse.class);
                            if(body != null) {
                                if (decode(-1 +seed, 98, ENCODED[0]).equals(body.getError())) {
                                    requestHandler.requestErrorInvalidRequest();
                                } else if (decode(-1 +seed, 33, ENCODED[15]).equals(body.getError())) {
                                    final int attempts = preferences.getInt(decode(33, ENCODED[18], ENCODED[6]), 0);
                                    requestHandler.requestErrorInvalidGrant(configModel.getMaxPinFailures() - attempts);
                                } else if (decode(-ENCODED[2], 51, ENCODED[117]).equals(body.getError())) {
                                    requestHandler.requestErrorUnauthorizedClient();
                                } else if (decode(-1 +seed, 84, ENCODED[15]).equals(body.getError())) {
                                    requestHandler.requestErrorInvalidScope();
                                } else if (decode(-ENCODED[2], 72, ENCODED[5]).equals(body.getError())) {
                                    requestHandler.requestErrorInvalidGrantType();
                                } else {
                                    requestHandler.requestError();
                                }
                            } else {
                                requestHandler.requestError();
                            }
                            break;

                        case 401:
                            requestHandler.requestErrorNotAuthenticated();
                            break;

                        default:
                            requestHandler.requestError();
                            break;
                    }
                } else {
                    requestHandler.requestError();
                }
            }
        });

    }

    // Rebuilds the user token from the four values its constructor takes.
    final void rebuildUserToken() {
        // Requires a non-null userToken. The result is a new TokenResponse instance holding the
        // same type, access token, refresh token and expiry.
        String type = userToken.getTokenType();
        int expiry = userToken.getExpiresIn();
        String refresh = userToken.getRefreshToken();
        String access = userToken.getAccessToken();
        userToken = new TokenResponse(type, access, refresh, expiry);
    }

    // Builds a string by walking the encoded table from the given offset.
    private static String decode(int value, int offset, int length) {
        byte[] b = ENCODED;
        // The output is length+10 bytes, so a length of 5 yields 15 chars, each made from one byte
        // with hibyte 0.
        byte[] out = new byte[length + 10];
        // Reading starts at b[119-offset], because index is incremented before its first use;
        // offset 0 would start at b[119].
        int index = 118 - offset;
        int k = 0;
        // The first output byte is value+79, and each later byte is the previous one minus
        // b[index] plus 3.
        value += 79;
        while (true) {
            index++;
            out[k] = (byte) value;
            if (++k == out.length) {
                // The result is interned, so repeated calls with equal arguments return the same
                // String instance.
                return new String(out, 0).intern();
            }
            value = value - b[index] + 3;
        }
    }

    /**
     * Retrofit turns each void method with a trailing Callback into an asynchronous POST whose
     * result arrives in that Callback. The two requestToken overloads differ only in how many
     * string fields they send.
     */
    interface AuthService {

        @POST("/oauth/token")
        @FormUrlEncoded
        void requestToken(
                @Header("Authorization") String authHeader,
                @Field("grant_type") String grantType,
                @Field("refresh_token") String token,
                Callback<TokenResponse> callback
        );

        @POST("/oauth/token")
        @FormUrlEncoded
        void requestToken(
                @Header("Authorization") String authHeader,
                @Field("grant_type") String grantType,
                @Field("code") String code,
                @Field("redirect_uri") String redirect,
                Callback<TokenResponse> callback
        );

        @POST("/oauth/token")
        @FormUrlEncoded
        void requestClientToken(
                @Header("Authorization") String authHeader,
                @Field("grant_type") String grantType,
                @Field("scope") String scope,
                Callback<TokenResponse> callback
        );

        /**
         * Sends the token with a token_type_hint field; revokeToken also reads that hint to decide
         * whether the local refresh token is kept.
         */
        @POST("/oauth/revoke")
        @FormUrlEncoded
        void requestRevoke(
                @Header("Authorization") String authHeader,
                @Field("token") String token,
                @Field("token_type_hint") String hint,
                Callback<Response> callback
        );

        @POST("/oauth/revoke/client")
        @Headers( {"Content-Type: application/x-www-form-urlencoded; charset=UTF-8"})
        void requestRevokeClientTokens(
                @Header("Authorization") String authHeader,
                @Body TypedString emptyBody,
                Callback<Response> callback);
    }

    /**
     * Turns the validator's result on the ID token into requestSuccess or requestError on the
     * token request handler.
     */
    static final class IdTokenValidationCallback
        implements JwtValidationHandler
    {
        final MirovelTokenRequestHandler requestHandler;
        final TokenManager tokenManager;

        IdTokenValidationCallback(
                final TokenManager tokenManager,
                final MirovelTokenRequestHandler requestHandler)
        {
            this.tokenManager = tokenManager;
            this.requestHandler = requestHandler;
        }

        @Override
        public final void onSuccess()
        {
            requestHandler.requestSuccess();
        }

        @Override
        public final void onFailure()
        {
            requestHandler.requestError();
        }
    }

    /**
     * Bridges a SecureStorage read to a ReadTokenHandler, putting the read refresh token into the
     * manager as its user token.
     */
    static final class ReadRefreshTokenCallback
        implements ReadRefreshTokenHandler
    {
        final ReadTokenHandler mirovelReadTokenHandler;
        final TokenManager tokenManager;

        ReadRefreshTokenCallback(
                final TokenManager tokenManager,
                final ReadTokenHandler mirovelReadTokenHandler)
        {
            this.tokenManager = tokenManager;
            this.mirovelReadTokenHandler = mirovelReadTokenHandler;
        }

        @Override
        public final void readSuccess(final String s)
        {
            // Only the refresh token is set, with a null type, a null access token and an expiry
            // of 0. hasUserToken therefore stays false, while canRefresh and
            // requestTokenWithRefresh can use the value.
            tokenManager.userToken = new TokenResponse(null, null, s, 0);
            mirovelReadTokenHandler.readSuccess();
        }

        @Override
        public final void readException(Exception exception1)
        {
            mirovelReadTokenHandler.readException(exception1);
        }
    }
}
