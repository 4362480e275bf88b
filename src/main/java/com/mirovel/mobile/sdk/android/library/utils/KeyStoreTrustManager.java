/*
 * An X509TrustManager that checks server chains against the certificates in a given key store,
 * using the trust managers a TrustManagerFactory builds from that store. When those reject a
 * chain, checkServerTrusted rebuilds the chain from its root toward the leaf and checks it again.
 * If the rebuilt order equals the chain as received, it accepts the chain only when the first
 * certificate has an alias in the key store.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class KeyStoreTrustManager implements X509TrustManager {
    private final TrustManager[] trustManagers;
    private final KeyStore keyStore;

    public KeyStoreTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        this.keyStore = keyStore;
        // The factory is initialised with this key store, so the managers it returns anchor trust
        // in that store's certificates.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(getAlgorithm().intern());
        trustManagerFactory.init(keyStore);
        trustManagers = trustManagerFactory.getTrustManagers();
    }

    private static final byte[] algorithmData = new byte[] {
            78, 14, -75, 124, -22, 8, 22
    };

    // Decodes the obfuscated trust manager algorithm name.
    private static String getAlgorithm() {
        int value = 88;
        int index = 4;
        byte[] newData = new byte[4];
        int i = 0;

        // Produces exactly 4 bytes, starting at 88; each later byte adds algorithmData[index]
        // minus 13, reading indices 4, 5 and 6.
        while (true) {
            newData[i] = (byte) value;

            if (i == 3) {
                break;
            }

            i++;
            value = value + algorithmData[index] - 13;
            index++;
        }

        return new String(newData, 0);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public final void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Every factory manager must accept the chain, and the first CertificateException
            // moves on to the rebuild below; the cast assumes each manager is an X509TrustManager.
            for (TrustManager trustManager : trustManagers) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }
        } catch (CertificateException e) {
            // Rebuild the chain from its root downwards and retry; if it is already in order,
            // accept it when its end-entity certificate is in the key store.
            try {
                X509Certificate[] fixedchain = new X509Certificate[chain.length];
                List<X509Certificate> current = Arrays.asList(chain);
                X509Certificate root = null;
                // The root is the first certificate, in chain order, whose issuer DN matches no
                // certificate's subject DN, or whose first match is itself (self-signed). If none
                // qualifies, root stays null.
                for (X509Certificate element : current) {
                    X509Certificate parent = null;
                    for (X509Certificate candidate : current) {
                        if (candidate.getSubjectDN().equals(element.getIssuerDN())) {
                            parent = candidate;
                            break;
                        }
                    }
                    if (parent == null || parent.equals(element)) {
                        root = element;
                        break;
                    }
                }
                // Fills fixedchain from the last slot toward index 0, placing each certificate
                // issued by the previous subject; a chain sent as [intermediate, leaf, root]
                // becomes [leaf, intermediate, root].
                int position = chain.length - 1;
                fixedchain[position] = root;
                X509Certificate subject = root;
                while (true) {
                    X509Certificate parent = null;
                    for (X509Certificate candidate : current) {
                        if (!candidate.getIssuerDN().equals(subject.getSubjectDN())) {
                            continue;
                        }
                        if (!candidate.equals(subject)) {
                            parent = candidate;
                            break;
                        }
                    }
                    // Stops when nothing was issued by the current subject or when slot 0 is
                    // filled; any slots not reached stay null.
                    if (parent == null || position <= 0) {
                        break;
                    }
                    fixedchain[--position] = parent;
                    subject = parent;
                }
                // A reordered chain is checked again recursively; if that check fails, the catch
                // below rethrows the original exception.
                if (!Arrays.equals(chain, fixedchain)) {
                    checkServerTrusted(fixedchain, authType);
                } else {
                    // getCertificateAlias returns null for a certificate the store does not hold,
                    // so only a stored leaf is accepted here.
                    boolean trust = chain.length > 0 && chain[0] != null
                            && keyStore.getCertificateAlias(chain[0]) != null;
                    if (!trust) {
                        throw e;
                    }
                }
            } catch (Exception ex) {
                // Every failure inside the rebuild, including a null root, an empty chain or a
                // failed recursive check, comes back as the original CertificateException e.
                throw e;
            }
        }
    }
}
