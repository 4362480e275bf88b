/*
 * Holds one shared set of SDK managers built from a client config and an Android context, and
 * creates Retrofit RestAdapters. init builds the managers once, in dependency order. The static
 * getters then return those same instances, but they throw NullPointerException if init has not
 * run. createRestAdapterWithHeaders targets the base URL and adds three app headers (platform,
 * identifier and version) to each request. createRestAdapter targets the resource base URL with a
 * converter the caller supplies. Logging is off on both adapters.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.AuthenticationRequestHandler;
import com.mirovel.mobile.sdk.android.library.model.AuthorizationManager;
import com.mirovel.mobile.sdk.android.library.model.ClientConfigManager;
import com.mirovel.mobile.sdk.android.library.model.ClientRegistrationManager;
import com.mirovel.mobile.sdk.android.library.model.EnrollmentManager;
import com.mirovel.mobile.sdk.android.library.model.JwtValidator;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.TokenManager;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;

public final class ManagerProvider {
    /**
     * Assigned only through init by the private constructor; the public no-argument constructor
     * leaves every manager field null and never sets this.
     */
    private static ManagerProvider instance;
    private ClientRegistrationManager clientRegistrationManager;
    private JwtValidator jwtValidator;
    private EnrollmentManager enrollmentManager;
    private AuthenticationRequestHandler authenticationRequestHandler;
    private AuthorizationManager authorizationManager;
    private TokenManager tokenManager;
    private ClientConfigManager clientConfigManager;

    /**
     * decodeHeader builds the three header names from consecutive, non-overlapping slices of this
     * table: indices 4–23, 24–46 and 47–67.
     */
    private static final byte[] headerData = new byte[] {
            54, -118, -16, -99, 33, -44, -41, -1, -12, -12, -15, -5, 50, -30, -57, -10,
            57, -51, -25, -23, -11, 0, -16, -9, 33, -44, -41, -1, -12, -12, -15, -5, 50, -30, -57, -10, 57, -38,
            -37, -11, -19, -16, 1, -7, -13, -6, -23, 33, -44, -41, -1, -12, -12, -15, -5, 50, -30, -57, -10, 57,
            -45, -38, 1, -29, 4, -19, -13, -5
    };

    private static int headerSeed = 5;

    public ManagerProvider() {
    }

    /**
     * Construction order follows the constructor arguments: the JWT validator first, then the client
     * registration and token managers, which the client config, authorization, enrollment and
     * authentication request managers take in turn. Reordering passes null managers.
     */
    private ManagerProvider(MirovelClientConfigModel configModel, Context context) {
        jwtValidator = new JwtValidator(configModel, context);
        clientRegistrationManager = new ClientRegistrationManager(jwtValidator, configModel, context);
        tokenManager = new TokenManager(configModel, jwtValidator, context);
        clientConfigManager = new ClientConfigManager(configModel, clientRegistrationManager);
        authorizationManager = new AuthorizationManager(tokenManager, clientRegistrationManager, configModel, clientConfigManager);
        enrollmentManager = new EnrollmentManager(configModel, clientRegistrationManager, tokenManager, authorizationManager, context);
        authenticationRequestHandler = new AuthenticationRequestHandler(configModel, tokenManager, clientRegistrationManager, enrollmentManager);
    }

    public static void init(MirovelClientConfigModel configModel, Context context) {
        // Only the first call builds the managers; later calls are ignored even with another
        // config or context.
        if (instance == null) {
            instance = new ManagerProvider(configModel, context);
        }
    }

    public static ClientRegistrationManager getClientRegistrationManager() {
        return instance.clientRegistrationManager;
    }

    public static TokenManager getTokenManager() {
        return instance.tokenManager;
    }

    public static EnrollmentManager getEnrollmentManager() {
        return instance.enrollmentManager;
    }

    public static AuthenticationRequestHandler getAuthenticationRequestHandler() {
        return instance.authenticationRequestHandler;
    }

    public static AuthorizationManager getAuthorizationManager() {
        return instance.authorizationManager;
    }

    public static ClientConfigManager getClientConfigManager() {
        return instance.clientConfigManager;
    }

    public static JwtValidator getJwtValidator() {
        return instance.jwtValidator;
    }

    /**
     * The interceptor reads the values from configModel on each request, not when the adapter is
     * built, so later changes to the model reach new requests.
     */
    public static RestAdapter createRestAdapterWithHeaders(final MirovelClientConfigModel configModel, OkClient okClient) {
        return new RestAdapter.Builder()
                .setClient(okClient)
                .setEndpoint(configModel.getBaseUrl())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public final void intercept(RequestFacade request) {
                        // Header names are decoded anew on every request; intern returns the
                        // pooled canonical String.
                        request.addHeader(decodeHeader(0, 0, 2).intern(), configModel.getAppPlatform());
                        request.addHeader(decodeHeader(23, 0, 0).intern(), configModel.getAppIdentifier());
                        request.addHeader(decodeHeader(43, 0, 3).intern(), configModel.getAppVersion());
                    }
                })
                .build();
    }

    /**
     * This adapter adds no headers, and it uses the resource base URL and the given converter
     * instead of Retrofit's default one.
     */
    public static RestAdapter createRestAdapter(MirovelClientConfigModel configModel, OkClient okClient, Converter converter) {
        return new RestAdapter.Builder()
                .setClient(okClient)
                .setEndpoint(configModel.getResourceBaseUrl())
                .setConverter(converter)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
    }

    // Decodes an obfuscated header name from headerData.
    private static String decodeHeader(int a, int b, int c) {
        int length = 24 - c;
        int index = 47 - a;
        int value = 88 - 2 * b;
        byte[] newData = new byte[length];
        int i = 0;

        // The loop emits length = 24 - c bytes, starting at 88 - 2b; each later byte subtracts
        // headerData[index] plus 10. The first call (0, 0, 2) gives 22 bytes starting at 88 and
        // reads indices 47 through 67.
        while (true) {
            newData[i++] = (byte) value;

            if (i == length) {
                break;
            }

            value = value - headerData[index] - 10;
            index++;
        }

        return new String(newData, 0);
    }
}
