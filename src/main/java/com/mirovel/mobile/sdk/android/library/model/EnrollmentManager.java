/*
 * Drives device enrollment against a form-encoded REST API and turns its errors into calls on a
 * MirovelMobileAuthEnrollmentHandler. enroll first makes sure a PIN is available, authorizing and
 * then calling itself again if not, and only then posts the init request with a client-credentials
 * header and the stored access token. requestPublicKey generates a PGP key pair, sends its public
 * half and hands the pair to PublicKeyCallback, which stores it and calls acknowledgeEnrollment.
 * Every failure path goes through parseError and then handleErrorResponse, and the key material is
 * read back from the same preferences store that PublicKeyCallback writes.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Base64;

import com.mirovel.mobile.sdk.android.library.handlers.EnrollmentAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.EncryptionHandshake;
import com.mirovel.mobile.sdk.android.library.model.entity.EnrollmentErrorResponse;
import com.mirovel.mobile.sdk.android.library.utils.AuthHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.utils.HttpClientProvider;
import com.mirovel.mobile.sdk.android.library.utils.PgpKeyGenerator;
import com.mirovel.mobile.sdk.android.library.utils.PgpKeyPair;
import com.mirovel.mobile.sdk.android.library.utils.SharedPreferencesManager;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

/**
 * Provides access to the enrollment API.
 */
public final class EnrollmentManager {

  /**
   * Source bytes for decodeString; each call reads a window of consecutive entries starting at
   * index 83 minus its third argument.
   */
  static final byte[] STRING_DATA = new byte[]{
      117, 29, -82, 70, -7, 5, 6, -7, -4, 23, -10, 8, -18, 28, -15, 17, -6, -7, -11, 12, -12, 5, 8, 7, 16, -11, -2, 19, -11, 21, -15, -3, 21, -8, 5, 8, 6, -10, 8, -18, 4, 2, -2, 4
      , 2, -3, 3, 11, 0, 0, -3, 7, 27,
      11, -7, 7, -24, -18, 8, 4, 2, 0, 4, 2, -1, 1, 20, -28, 22, 8, -18, -4, 24, 7, 1, -7,
      -4, 13, -9, -3, 4, 2, 1, 4, 2, 2};

  // Decodes an obfuscated string from STRING_DATA.
  static String decodeString(int i, int length, int i1) {
    // Produces length + 4 bytes: the first is i + 50 and each next one is the previous minus
    // data[k] plus 2. For example, length 3 gives 7 bytes, which read data[83 - i1] through
    // data[88 - i1], so callers must keep that window inside the array.
    byte data[] = STRING_DATA;
    int i2 = i + 50;
    int j = length + 4;
    int k = 83 - i1;
    // The loop stops after writing index j - 1, so exactly j bytes are filled.
    length = j - 1;
    i = 0;
    byte abyte1[] = new byte[j];
    do {
      abyte1[i] = (byte) i2;
      if (i == length) {
        // The hibyte constructor with 0 maps each byte to the char with the same low eight bits,
        // giving Latin-1 text.
        return (new String(abyte1, 0)).intern();
      }
      i2 = (i2 - data[k]) + 2;
      i++;
      k++;
    } while (true);
  }

  /**
   * Retrofit proxy built in the constructor; the callback classes reach it and context through
   * these package-private fields.
   */
  final EnrollmentApi api;
  final ClientRegistrationManager credentialsProvider;
  final AuthorizationManager authorizationManager;
  final Context context;
  private final TokenManager tokenStore;

  public EnrollmentManager(final MirovelClientConfigModel configModel, final ClientRegistrationManager credentialsProvider, final TokenManager tokenStore,
                           final AuthorizationManager authorizationManager, final Context context) {
    this.credentialsProvider = credentialsProvider;
    this.tokenStore = tokenStore;
    this.authorizationManager = authorizationManager;
    this.context = context;
    // Logging is set to NONE, so request fields such as access_token and the credentials header
    // are not logged.
    final OkClient okClient = HttpClientProvider.getOkClient();
    this.api = new RestAdapter.Builder()
        .setClient(okClient)
        .setEndpoint(configModel.getBaseUrl())
        .setLogLevel(RestAdapter.LogLevel.NONE)
        .build().create(EnrollmentApi.class);
  }

  public final void enroll(final String pushToken, final String[] scopes,
                           final MirovelMobileAuthEnrollmentHandler enrollmentHandler, final InitAuthorizationHandler initAuthorizationHandler) {

    // Without a PIN, authorize runs first and its success handler re-enters enroll; this repeats
    // until isPinAvailable returns true or authorization fails.
    if (!authorizationManager.isPinAvailable()) {
      authorizationManager.authorize(scopes, new EnrollmentAuthorizationHandler(enrollmentHandler) {
        @Override
        public final void authorizationSuccess() {
          enroll(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
        }
      }, initAuthorizationHandler);
    } else {
      final String accessToken = tokenStore.getAccessToken();
      final ClientCredentials credentials = credentialsProvider.getClientCredentials();
      final String credentialsHeader = new AuthHeaderBuilder().setClientId(credentials.getClientId()).setClientSecret(credentials.getClientSecret()).build();
      // The platform field is decoded from STRING_DATA rather than taken from the caller.
      api.initEnrollment(credentialsHeader, accessToken, pushToken, decodeString(-STRING_DATA[14], STRING_DATA[46], 65),
          new InitEnrollmentCallback(this, enrollmentHandler, scopes, pushToken, initAuthorizationHandler));
    }
  }


  /**
   * Returns the parsed error body only when a response exists, its status is at most 409 and the
   * body converts to a non-null object. In every other case, including a network failure with no
   * response or a conversion exception, the handler has already received enrollmentError and null
   * is returned, so callers must do nothing more on null.
   */
  static EnrollmentErrorResponse parseError(final RetrofitError retrofitError,
                                                                             final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() <= 409) {
      try {
        final EnrollmentErrorResponse errorResponse =
            (EnrollmentErrorResponse) retrofitError.getBodyAs(
            EnrollmentErrorResponse.class);
        if (errorResponse != null) {
          return errorResponse;
        }
        // An empty body reads as null and is reported as a generic enrollment error.
        enrollmentHandler.enrollmentError();
      } catch (final RuntimeException e) {
        enrollmentHandler.enrollmentError();
      }
    } else {
      enrollmentHandler.enrollmentError();
    }

    return null;
  }

  /**
   * Compares the error code with five decoded codes in order, and the first match picks the
   * handler method. A null or unmatched code falls through to enrollmentError, so the handler is
   * always called exactly once.
   */
  static void handleErrorResponse(final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
                                  final EnrollmentErrorResponse errorResponse) {
    final byte b = STRING_DATA[48];
    // This first code maps to the same enrollmentError as the fallback at the end.
    if (decodeString(b, b, b).equals(errorResponse.getErrorCode())) {
      enrollmentHandler.enrollmentError();
      return;
    }
    final byte b1 = STRING_DATA[48];
    if (decodeString(b1, b1, STRING_DATA[46]).equals(errorResponse.getErrorCode())) {
      enrollmentHandler.enrollmentInvalidRequest();
      return;
    }
    final byte b2 = STRING_DATA[48];
    if (decodeString(b2, b2, STRING_DATA[29]).equals(errorResponse.getErrorCode())) {
      enrollmentHandler.enrollmentInvalidClientCredentials();
      return;
    }
    final byte b3 = STRING_DATA[48];
    if (decodeString(b3, b3, b3 | 0x28).equals(errorResponse.getErrorCode())) {
      enrollmentHandler.enrollmentDeviceAlreadyEnrolled();
      return;
    }
    final byte b4 = STRING_DATA[48];
    if (decodeString(b4, b4, b4 | 0x2b).equals(errorResponse.getErrorCode())) {
      enrollmentHandler.enrollmentUserAlreadyEnrolled();
      return;
    }

    enrollmentHandler.enrollmentError();
  }

  /**
   * Reads from the preferences file that PublicKeyCallback.success writes, and returns whatever
   * getObject yields for the stored key-pair JSON.
   */
  public final PgpKeyPair getKeyPair() {
    final SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(context, decodeString(61, -STRING_DATA[10], 37));
    final byte b = STRING_DATA[47];
    return sharedPreferencesManager.getObject(decodeString(49, b, b | 0x44), PgpKeyPair.class);
  }

  public final byte[] getDecodedKey() {
    final SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(context, decodeString(61, -STRING_DATA[10], 37));
    // Reads a stored URL-safe Base64 string from the same preferences file and returns its raw
    // bytes.
    final String keyEnclosed = sharedPreferencesManager.getString(decodeString(65, STRING_DATA[77], 59));
    // The flags must match the ones used when the key is encoded.
    return Base64.decode(keyEnclosed, Base64.URL_SAFE | Base64.NO_WRAP);
  }

  /**
   * The client secret serves both in the Authorization header and as the passphrase given to the
   * key generator. The generated pair goes to the callback so it is stored only after the server
   * accepts the public key.
   */
  void requestPublicKey(final EncryptionHandshake encryptionHandshake,
                        final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    final ClientCredentials credentials = credentialsProvider.getClientCredentials();
    final String credentialsHeader = new AuthHeaderBuilder().setClientId(credentials.getClientId()).setClientSecret(credentials.getClientSecret()).build();
    final PgpKeyPair keyPair = PgpKeyGenerator.generate(decodeString(32, STRING_DATA[19], -STRING_DATA[12]), credentials.getClientSecret().toCharArray());
    // The public key is sent URL-safe and unwrapped, the same encoding that getDecodedKey
    // reverses.
    final String publicKey = Base64.encodeToString(keyPair.getPublicKey(), Base64.URL_SAFE | Base64.NO_WRAP);
    api.requestPublicKey(credentialsHeader, encryptionHandshake.getIdentifier(), publicKey,
        new PublicKeyCallback(this, keyPair, encryptionHandshake, enrollmentHandler));
  }

  /**
   * Differs from handleFailure only in one retry case: the error that triggers re-authorization
   * restarts the whole enroll flow with the original arguments instead of notifying the handler.
   */
  void handleInitEnrollmentError(final RetrofitError retrofitError, final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
                                 final String[] scopes, final String pushToken, final InitAuthorizationHandler initAuthorizationHandler) {
    final EnrollmentErrorResponse errorResponse = parseError(retrofitError, enrollmentHandler);
    // A null result means parseError already reported enrollmentError.
    if (errorResponse != null) {
      final byte b = STRING_DATA[48];
      // For this error code, authorize again and retry the enrollment.
      if (decodeString(b, b, STRING_DATA[72]).equals(errorResponse.getErrorCode())) {
        authorizationManager.authorize(scopes, new EnrollmentAuthorizationHandler(enrollmentHandler) {
          @Override
          public final void authorizationSuccess() {
            enroll(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
          }
        }, initAuthorizationHandler);
        return;
      }
      handleErrorResponse(enrollmentHandler, errorResponse);
    }
  }

  /**
   * Final request of the flow; it sends only the handshake identifier under client credentials and
   * leaves the outcome to AcknowledgeEnrollmentCallback.
   */
  void acknowledgeEnrollment(final String identifier, final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    final ClientCredentials credentials = credentialsProvider.getClientCredentials();
    final String credentialsHeader = new AuthHeaderBuilder().setClientId(credentials.getClientId()).setClientSecret(credentials.getClientSecret()).build();
    api.acknowledgeEnrollment(credentialsHeader, identifier, new AcknowledgeEnrollmentCallback(this, enrollmentHandler));
  }

  /**
   * Shared failure path that notifies the handler exactly once, either inside parseError or
   * through handleErrorResponse.
   */
  static void handleFailure(final RetrofitError retrofitError, final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    final EnrollmentErrorResponse errorResponse = parseError(retrofitError, enrollmentHandler);
    if (errorResponse != null) {
      handleErrorResponse(enrollmentHandler, errorResponse);
    }
  }

  /**
   * Retrofit endpoint definitions; each method is void with a Callback, so calls return at once
   * and results arrive through that callback.
   */
  interface EnrollmentApi {

    @FormUrlEncoded
    @POST("/oauth/enrollment/init")
    void initEnrollment(@Header("Authorization") String authorization, @Field("access_token") String accessToken, @Field("push_token") String pushToken,
                        @Field("platform") String platform,
                        Callback<EncryptionHandshake> callback);

    @FormUrlEncoded
    @POST("/oauth/enrollment/publickey")
    void requestPublicKey(@Header("Authorization") String authorization, @Field("identifier") String identifier, @Field("app_public_key") String publicKey,
                          Callback<EncryptionHandshake> callback);

    @FormUrlEncoded
    @POST("/oauth/enrollment/acknowledge")
    void acknowledgeEnrollment(@Header("Authorization") String authorization, @Field("identifier") String identifier, Callback<Response> callback);

  }
}
