/*
 * Builds one process-wide Retrofit OkClient from the client config model. It installs a new
 * CookieManager as the JVM default cookie handler, sets its cookie policy, picks the timeouts and
 * sets up certificate pinning through OkClientBuilder. init must run before getOkClient, and only
 * the first init call has any effect.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.content.res.Resources;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import retrofit.client.OkClient;

public final class HttpClientProvider {
    /**
     * Set only by init. getOkClient dereferences it, so calling getOkClient before init throws
     * NullPointerException.
     */
    private static HttpClientProvider instance;
    private final OkClient okClient;

    public static void init(Resources resources, MirovelClientConfigModel configModel){
        // Later calls are ignored even when they pass a different config, so the first config
        // wins.
        if (instance == null){
            instance = new HttpClientProvider(resources, configModel);
        }
    }

    private HttpClientProvider(Resources resources, MirovelClientConfigModel configModel) {
        CookieManager coreCookieManager = new CookieManager();
        // Replaces the default CookieHandler for the whole process; OkHttp then receives this same
        // handler through CookieHandler.getDefault() below.
        CookieHandler.setDefault(coreCookieManager);

        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the sending server;
        // otherwise nothing is accepted and existing store entries are cleared.
        if (configModel.shouldStoreCookies()) {
            coreCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        } else {
            coreCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
            if (coreCookieManager.getCookieStore() != null) {
                coreCookieManager.getCookieStore().removeAll();
            }
        }
        // A zero or negative timeout falls back to 60000 ms, so 0 gives 60000 while 15000 stays
        // 15000, for both connect and read.
        int httpClientTimeout = configModel.getHttpClientTimeout() <= 0 ? 60000 : configModel.getHttpClientTimeout();
        try {
            okClient = new OkClientBuilder()
                    .connectTimeout(httpClientTimeout)
                    .readTimeout(httpClientTimeout)
                    .cookieHandler(CookieHandler.getDefault())
                    .withCertificatePinning(resources, configModel.getCertificatePinningKeyStore(), configModel.getKeyStoreHash())
                    .build();
        } catch (Exception e) {
            // Any builder failure, such as a key store hash mismatch or an SSL setup error,
            // becomes a SecurityException with the cause kept; instance then stays null, so a
            // later init tries again.
            throw new SecurityException(decode(0, 0, 0).intern(), e);
        }
    }

    public static OkClient getOkClient() {
        return instance.okClient;
    }

    private static final byte[] data = new byte[] {
            56, -29, 25, -1, 25, 6, 1, -9, -3, -70,
            82, -7, -81, 78, -9, 3, -80, 65, 0, 11, 0, -13, -5, 1, -8, -4, 17, -17
    };

    // Decodes an obfuscated string from data.
    private static String decode(int a, int b, int c) {
        int length = 25 - (a * 2);
        int value = b * 2 + 70;
        int index = 4 - (c * 4);
        byte[] newData = new byte[length];
        int last = length - 1;
        int i = 0;

        // The loop writes length = 25 - 2a bytes; after the starting value each byte is the
        // previous one plus data[index] plus 2. With a = 0 and c = 0 that is 25 bytes reading data
        // indices 4 through 27.
        while (true) {
            newData[i] = (byte) value;

            if (i++ == last) {
                break;
            }

            value = value + data[index] + 2;
            index++;
        }

        return new String(newData, 0);
    }
}
