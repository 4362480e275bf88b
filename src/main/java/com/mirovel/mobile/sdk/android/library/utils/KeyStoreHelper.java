/*
 * Keeps secret keys in a java.security.KeyStore whose serialized form lives Base64-encoded in
 * shared preferences. Every get, set and delete first calls ensureLoaded. On first use, that
 * creates and saves an empty store if no preference entry exists, then loads the store from
 * preferences using the password's encoded bytes as the store password. setKey and deleteKey write
 * the whole store back through save. The key string is both the entry alias and the preference key
 * holding the serialized store. Failures are logged as warnings and swallowed, so callers see null
 * or a silent no-op.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreHelper {

    private final SharedPreferencesManager prefs;
    private KeyStore keyStore;
    /**
     * Becomes true after the first successful load and never resets, so later calls use the
     * in-memory store without rereading preferences.
     */
    private boolean loaded = false;

    private static final byte[] table = new byte[]{87, -24, -22, -122, 1, 9, -2, -2, -5, 5, 22, -18, 2, -15, 13, -15, 33, -33, 5, -3, 13, -9, -8, -18, 2, -15, 13, -15, 33, -33, 5, -3, 13};
    private static int mask = 149;
    // The keystore is serialized, Base64-encoded and kept in preferences,
    // protected by the password passed in by the caller.
    public KeyStoreHelper(Context context) {
        prefs = new SharedPreferencesManager(context, decode(table[4] - 1, (table[4] - 1) | 0x2d, table[4] - 1).intern());

        try {
            keyStore = KeyStore.getInstance(decode(-table[13], table[4] - 1, (table[4] - 1) | 0x11).intern());
        } catch (KeyStoreException e) {
            Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), e.getMessage());
        }
    }

    private boolean load() {
        boolean success = false;

        try {
            // Loading from a null stream initializes an empty keystore.
            keyStore.load(null, null);
            success = true;
        } catch (NoSuchAlgorithmException ex) {
            Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), ex.getMessage());
        } catch (CertificateException ex) {
            Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), ex.getMessage());
        } catch (IOException ex) {
            Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), ex.getMessage());
        }

        return success;
    }


    private boolean save(String key, SecretKeySpec password) {
        boolean success = false;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The store password is new String(getEncoded()) in the default charset, so the same
            // SecretKeySpec must be passed on every call to reopen the store.
            keyStore.store(baos, new String(password.getEncoded()).toCharArray());
            baos.close();
            // Base64.DEFAULT inserts line breaks; ensureLoaded decodes with DEFAULT, which accepts
            // them.
            prefs.putString(key, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
            success = true;
        } catch (NoSuchAlgorithmException ex) {
            Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), ex.getMessage());
        } catch (CertificateException ex) {
            Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), ex.getMessage());
        } catch (IOException ex) {
            Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), ex.getMessage());
        } catch (KeyStoreException ex) {
            Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), ex.getMessage());
        }

        return success;
    }

    /**
     * Returns null when the alias is absent, or when getEntry or the cast throws, since the catch
     * covers every exception.
     */
    public final SecretKey getKey(String key, SecretKeySpec password) {
        ensureLoaded(key, password);
        SecretKey secretKey = null;

        try {
            KeyStore.SecretKeyEntry pkEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(key,
                    new KeyStore.PasswordProtection(new String(password.getEncoded()).toCharArray()));

            if (pkEntry != null) {
                secretKey = pkEntry.getSecretKey();
            }
        } catch (Exception e) {
            Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), e.getMessage());
        }

        return secretKey;
    }

    public final void setKey(String key, SecretKeySpec value, SecretKeySpec password) {
        ensureLoaded(key, password);

        // Store the secret key in the KeyStore.
        KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(value);

        try {
            keyStore.setEntry(key, skEntry, new KeyStore.PasswordProtection(new String(password.getEncoded()).toCharArray()));
            // save's result is ignored, so if it fails the in-memory change remains but
            // preferences keep the old store.
            save(key, password);
        } catch (KeyStoreException e) {
            Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), e.getMessage());
        }
    }

    public final void deleteKey(String key, SecretKeySpec password) {
        ensureLoaded(key, password);

        try {
            keyStore.deleteEntry(key);
            save(key, password);
        } catch (KeyStoreException e) {
            Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), e.getMessage());
        }
    }

    /**
     * Returns whether the store is usable, though none of the callers here check the result.
     */
    private boolean ensureLoaded(String key, SecretKeySpec password) {
        boolean initialized = false;

        if (loaded) {
            initialized = true;
        } else {
            // With no saved store, load() initializes an empty one and save writes it, so the read
            // below finds data.
            if (!prefs.contains(key)) {
                // key store does not exist; create it
                load();
                save(key, password);
            }
            try {
                byte[] base64Key = Base64.decode(prefs.getString(key, ""), Base64.DEFAULT);
                InputStream stream = new ByteArrayInputStream(base64Key);
                // A fresh KeyStore instance is loaded, so entries held by the earlier in-memory
                // store do not carry over.
                keyStore = KeyStore.getInstance(decode(-table[13], table[4] - 1, (table[4] - 1) | 0x11).intern());
                keyStore.load(stream, new String(password.getEncoded()).toCharArray());
                stream.close();
                // loaded is set only after load succeeds, so a failure is retried on the next
                // call.
                loaded = true;
                initialized = true;
            } catch (KeyStoreException e) {
                Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), e.getMessage());
            } catch (CertificateException ex) {
                Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), ex.getMessage());
            } catch (IOException e) {
                Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), e.getMessage());
            } catch (NoSuchAlgorithmException ex) {
                Log.w(decode(7, (mask & 0x7b), (mask & 0x7b) + 2).intern(), ex.getMessage());
            }
        }

        return initialized;
    }

    // Decodes an obfuscated string from the table.
    private static String decode(int length, int first, int start) {
        // Produces 18-length bytes, starting at first+66, with each later byte subtracting
        // table[index] from table[start+4] onward. The log-tag call decode(7, 17, 19) builds 11
        // bytes starting from table[23], since 149 & 0x7b is 17.
        int index = start + 4;
        int value = first + 66;
        int pos = 0;
        byte[] out = new byte[18 - length];
        int last = 17 - length;
        while (true) {
            out[pos] = (byte) value;
            if (pos == last) {
                return new String(out, 0);
            }
            byte step = table[index];
            pos++;
            index++;
            value -= step;
        }
    }
}
