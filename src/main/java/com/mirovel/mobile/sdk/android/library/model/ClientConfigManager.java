/*
 * Fetches the client configuration with the registered client's credentials and keeps the latest
 * one. fetchClientConfig builds an Authorization header from the registration manager's client id
 * and secret and sends an asynchronous GET to /oauth/client/config. On success the config is
 * stored before the handler hears of it. getClientConfig returns null until a fetch first
 * succeeds, so registration has to come before the first fetch.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfig;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.utils.AuthHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.utils.HttpClientProvider;
import com.mirovel.mobile.sdk.android.library.utils.ManagerProvider;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;

/**
 * Fetches the client configuration (the PIN policy) with the client credentials and keeps the
 * last one fetched.
 */
public final class ClientConfigManager {

    private final ClientRegistrationManager registrationManager;
    private final ClientConfigApi api;
    private ClientConfig clientConfig;

    public ClientConfigManager(final MirovelClientConfigModel configModel, final ClientRegistrationManager registrationManager) {
        this.registrationManager = registrationManager;
        // Uses a separate adapter with headers over HttpClientProvider's OkClient, built once in
        // the constructor.
        api = ManagerProvider.createRestAdapterWithHeaders(configModel, HttpClientProvider.getOkClient()).create(ClientConfigApi.class);
    }

    public final void fetchClientConfig(final ClientConfigHandler clientConfigHandler) {
        // Credentials must exist before this call; a null result would throw NullPointerException
        // on the next line.
        final ClientCredentials credentials = registrationManager.getClientCredentials();
        final String authHeader = new AuthHeaderBuilder().setClientId(credentials.getClientId()).setClientSecret(credentials.getClientSecret()).build();
        api.getClientConfig(authHeader, new Callback<ClientConfig>() {
            @Override
            public final void success(final ClientConfig config, final Response response) {
                // Stored before the handler is told, so clientConfigSuccess can already read it
                // through getClientConfig.
                clientConfig = config;
                clientConfigHandler.clientConfigSuccess();
            }

            @Override
            public final void failure(final RetrofitError error) {
                // A failed fetch leaves any earlier config in place.
                clientConfigHandler.clientConfigError();
            }
        });
    }

    public final ClientConfig getClientConfig() {
        return clientConfig;
    }

    interface ClientConfigApi {
        @GET("/oauth/client/config")
        void getClientConfig(@Header("Authorization") String authHeader, Callback<ClientConfig> callback);
    }
}
