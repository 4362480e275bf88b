/*
 * A fluent builder that configures one OkHttpClient with timeouts, a cookie handler and pinned
 * TLS, then wraps it in a Retrofit OkClient. withCertificatePinning hashes a raw key store
 * resource and compares the result with an expected value. It then loads the store into a
 * KeyStore, which supplies both the key managers and a KeyStoreTrustManager for a new SSLContext.
 * Every step changes the same client, so build wraps all the settings made before it.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.content.res.Resources;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

import retrofit.client.OkClient;

public final class OkClientBuilder {
    /**
     * Changed in place by each step and wrapped by build.
     */
    private OkHttpClient client = new OkHttpClient();

    public final OkClientBuilder connectTimeout(int timeout) {
        // Both timeouts are in milliseconds, matching the values HttpClientProvider passes.
        client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
        return this;
    }

    public final OkClientBuilder readTimeout(int timeout) {
        client.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
        return this;
    }

    public final OkClientBuilder cookieHandler(CookieHandler cookieHandler) {
        client.setCookieHandler(cookieHandler);
        return this;
    }

    /**
     * Both the key store and its keys are opened with this zero-length password.
     */
    private static final char[] emptyPassword = new char[]{};

    private OkClientBuilder setupSsl(InputStream keyStoreStream) throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException, UnrecoverableKeyException, KeyManagementException {
        KeyStore keyStore = KeyStore.getInstance(decode(1, 0, 1).intern());
        // The stream must be at its start; withCertificatePinning resets it after hashing.
        keyStore.load(keyStoreStream, emptyPassword);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same store supplies client keys through the key managers and trust decisions through
        // KeyStoreTrustManager.
        TrustManager[] keyStoreTrustManagers = new TrustManager[]{new KeyStoreTrustManager(keyStore)};
        keyManagerFactory.init(keyStore, emptyPassword);
        SSLContext sslContext = SSLContext.getInstance(decode(2, 1, 1).intern());
        sslContext.init(keyManagerFactory.getKeyManagers(), keyStoreTrustManagers, null);
        // Host names are checked by Apache's strict verifier on top of the chain check.
        client.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        client.setSslSocketFactory(sslContext.getSocketFactory());
        return this;
    }

    public final OkClientBuilder withCertificatePinning(Resources resources, final int keyStoreResId,
                                                    String keyStoreHash) throws CertificateException, NoSuchAlgorithmException,
            KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
        InputStream keyStoreStream = resources.openRawResource(keyStoreResId);
        // Hashing reads the stream to its end, so the reset below must rewind it before setupSsl
        // can load the store; this relies on the raw resource stream supporting reset.
        String keyStoreHashCalculated = CryptoUtils.hashStream(keyStoreStream);
        keyStoreStream.reset();

        // The check fails when the hash is null, empty, or different from keyStoreHash; case is
        // ignored, so upper- and lower-case hex digits match. A null keyStoreHash makes
        // equalsIgnoreCase return false, so it also fails.
        if (keyStoreHashCalculated == null || keyStoreHashCalculated.equals("") || !keyStoreHashCalculated.equalsIgnoreCase(keyStoreHash)) {
            throw new SecurityException(decode(0, 1, 0).intern());
        }
        setupSsl(keyStoreStream);
        return this;
    }

    public final OkClient build() {
        return new OkClient(client);
    }

    private static final byte[] data = new byte[] {
             90, -42, 37, -73, -7, 8, 10, 9, 21,
            -2, -68, 68, 3, 14, 3, -10, -2, 4, -5, -1, 20, -14, -68, 81, -6, 6,
            1, -4, 6, -6, -70, 76, -5, 21, -88, 84, 2, -4, 4, -12, -68, 88, -21,
            19, -82, 85, -18, 13, 4, -10, 14, -12, 0, -53
    };

    // Decodes an obfuscated string from data.
    private static String decode(int a, int b, int c) {
        int index = 8 - (a * 2);
        int length = 47 - (c * 44);
        int value = b * 18 + 66;
        byte[] newData = new byte[length];
        int last = length - 1;
        int i = 0;

        // Writes 47 - 44c bytes, so 3 bytes when c = 1 as setupSsl passes, starting at 66 + 18b;
        // each later byte adds data[index] - 1. For (1, 0, 1) that reads indices 6 and 7, and for
        // (2, 1, 1) indices 4 and 5.
        while (true) {
            newData[i] = (byte) value;

            if (i == last) {
                break;
            }

            i++;
            value = value + data[index] - 1;
            index++;
        }

        return new String(newData, 0);
    }

}
