package com.mirovel.mobile.sdk.android.library.model;

/**
 * The app's configuration of the SDK: server URLs, app identity, PIN policy and the pinned trust
 * store.
 */
public interface MirovelClientConfigModel {

    /**
     * Implemented by the app. ClientConfigManager passes the whole model to ManagerProvider when
     * it builds its REST adapter.
     */
    String getBaseUrl();

    String getResourceBaseUrl();

    String getAppSecret();

    String getDeviceName();

    String getAppScheme();

    boolean shouldGetIdToken();

    int getMaxPinFailures();

    String getAppPlatform();

    String getAppIdentifier();

    String getAppVersion();

    boolean shouldStoreCookies();

    int getHttpClientTimeout();

    /**
     * Raw resource id of a BKS trust store opened with an empty password.
     */
    int getCertificatePinningKeyStore();

    /**
     * SHA-256 of the trust store, in hex.
     */
    String getKeyStoreHash();
}
