/*
 * Stores one secret hex value under a PIN. write derives a wrapping key from the PIN with
 * CryptoUtils.deriveKey, encrypts the hex-decoded data and saves the ciphertext as the key bytes
 * of a SecretKeySpec in KeyStoreHelper under a fixed table-derived alias. read reverses those
 * steps. The keystore itself is protected by a separate random key, kept Base64 in shared
 * preferences and created by loadOrCreateKey on first use. Every public method fetches that key
 * again before touching the store.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class SecureStorage {

    private static final byte[] table = new byte[]{86, 127, 63, -9, -12, 27, 6, 22, -8, -1, 7, -21, 31, 25, -8, 6, 17, -8, 19, -6, -15, 32, 1, -1, 14, -9, 3, 23, 2, -4, 16, 10, -33, 23, 20, 5, -6, 10, -2, 17};
    private static int mask = 191;
    private KeyStoreHelper keyStoreHelper = null;
    private Context context = null;
    private final CryptoUtils crypto;

    public SecureStorage(Context context) {
        keyStoreHelper = new KeyStoreHelper(context);
        this.context = context;
        crypto = new CryptoUtils();
    }

    public final String read(char[] pin) throws GeneralSecurityException {
        SecretKey storageKey;
        // An empty string means no entry exists for the alias.
        if ((storageKey = keyStoreHelper.getKey(decode(mask & 0xb, table[22], -table[29]).intern(), loadOrCreateKey(context))) == null) {
            return "";
        }
        String wrappingKey = CryptoUtils.deriveKey(pin, context);
        // The result comes back as uppercase hex through toHex, so lowercase input given to write
        // is returned in uppercase.
        return CryptoUtils.toHex(crypto.decrypt(wrappingKey, storageKey.getEncoded()));
    }

    public final void write(char[] pin, String data) throws GeneralSecurityException {
        String wrappingKey = CryptoUtils.deriveKey(pin, context);
        // data must be even-length hex, as fromHex requires.
        byte[] wrapped = crypto.encrypt(wrappingKey, CryptoUtils.fromHex(data));
        SecretKeySpec key = new SecretKeySpec(wrapped, decode(-table[11], -table[32], mask & 0xd).intern());
        keyStoreHelper.setKey(decode(mask & 0xb, table[22], -table[29]).intern(), key, loadOrCreateKey(context));
    }

    public final void delete() throws KeyStoreException {
        // Removes the entry and rewrites the serialized store; failures are logged inside
        // KeyStoreHelper.
        keyStoreHelper.deleteKey(decode(mask & 0xb, table[22], -table[29]).intern(), loadOrCreateKey(context));
    }

    public final boolean hasKey() throws Exception {
        // True whenever an entry exists for the alias, whatever the PIN.
        return keyStoreHelper.getKey(decode(mask & 0xb, table[22], -table[29]).intern(), loadOrCreateKey(context)) != null;
    }

    @SuppressLint("CommitPrefEdits")
    private static SecretKeySpec loadOrCreateKey(Context context) {
        byte[] key;
        //Retrieve stored key
        SharedPreferences prefs;
        String base64Key;

        int i = table[22];
        --i;
        if ((base64Key = (prefs = context.getSharedPreferences(decode(i, i, i).intern(), Context.MODE_PRIVATE)).getString(decode(table[18], -table[20], table[10]).intern(), null)) != null) {
            key = Base64.decode(base64Key, Base64.DEFAULT);
        } else {
            // If randomBytes fails it returns an empty array, and the SecretKeySpec constructor
            // rejects empty key material with IllegalArgumentException.
            key = CryptoUtils.randomBytes();

            //Store key
            SharedPreferences.Editor editor = prefs.edit();
            // Encoded with DEFAULT to match the decode on the read path.
            editor.putString(decode(table[18], -table[20], table[10]).intern(), new String(Base64.encode(key, Base64.DEFAULT)));
            // commit() writes synchronously, so the next call reads back this same key.
            editor.commit();
        }
        return new SecretKeySpec(key, decode(-table[11], -table[32], mask & 0xd).intern());
    }

    // Decodes an obfuscated string from the table.
    private static String decode(int start, int first, int length) {
        // Produces 16-length bytes starting at 115-first, with each later byte adding
        // table[index]-5 from table[25-start] onward.
        int index = 25 - start;
        int count = 16 - length;
        int value = 115 - first;
        byte[] out = new byte[count];
        int last = count - 1;
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            if (pos == last) {
                return new String(out, 0);
            }
            pos++;
            value = value + table[index] - 5;
            index++;
        }
    }
}
