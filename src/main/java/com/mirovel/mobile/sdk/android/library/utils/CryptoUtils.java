/*
 * Supplies symmetric encryption, hashing, hex conversion and password-based key derivation. A
 * static initializer registers the SpongyCastle provider unless a provider with the table-derived
 * name is already present. encrypt and decrypt build a key from a hex credential and a cipher from
 * that provider. deriveKey reads a random salt from private preferences, or creates one, appends
 * it to the password bytes and hashes them through hashHex, giving hex that callers pass back in
 * as the credential. Algorithm, provider and preference names all come from decode over the shared
 * table.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtils {

    private static final String TAG = CryptoUtils.class.getName();
    /**
     * A single generator per instance, handed to Cipher.init on every encrypt and decrypt.
     */
    private final SecureRandom random = new SecureRandom();
    private static final byte[] table = new byte[]{24, -57, -110, 86, 1, -12, -23, 13, -14, -9, -5, -18, 7, 5, 3, -12, 0, 20, -1, -7, 13, 7, -36, 20, 17, 2, -9, 7, -5, 14, 6, 16, -9, -5, -14, 33, 4, -2, -5, 6, 16, -34, 22, 1, 3, -18, 33, 3, 3, -13, 5, 2, 7, 7, -5, 19, 20, 2, -81, 82, -6, 12, -15, 20, -12, -67, 85, 4, -3, 2, -2, -1, -2, 1, -66, 69, 0, 15, 2, 3, 7, -82, 68, 5, -67, 71, 10, 5, 6, 7, -86, -16, 13, 10};
    /**
     * mask & 0x38 is 224 & 56, which is 32; that value serves as a recurring first argument to
     * decode.
     */
    private static int mask = 224;

    static {
        // Runs once at class load, before any cipher lookup; newCipher requests this same provider
        // name, and the check avoids registering a second copy.
        if (Security.getProvider(decode(mask & 0x38, table[36], table[4])) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public CryptoUtils() {
        super();
    }

    public static String toHex(byte[] buf) {
        // Two output chars per input byte, so an empty array gives an empty string.
        char[] hexChars = new char[buf.length << 1];

        for (int j = 0; j < buf.length; ++j) {
            int v = buf[j] & 255;
            // The high nibble comes first, so byte 0xA5 gives v=165, then 'A' (165>>>4=10)
            // followed by '5' (165&15=5).
            hexChars[j << 1] = "0123456789ABCDEF".toCharArray()[v >>> 4];
            hexChars[(j << 1) + 1] = "0123456789ABCDEF".toCharArray()[v & 15];
        }

        return new String(hexChars);
    }


    /**
     * The text must have even length, because an odd length makes charAt(j + 1) throw on the last
     * character. Non-hex characters are not rejected; Character.digit returns -1 for them.
     */
    public static byte[] fromHex(String text) {
        int len = text.length();
        byte[] buffer = new byte[len / 2];
        int j = 0;
        while (j < len) {
            // For example "3F" gives (3<<4)+15 = 63.
            buffer[j / 2] = (byte) ((Character.digit(text.charAt(j), 16) << 4) + Character.digit(
                    text.charAt(j + 1), 16));
            j += 2;
        }

        return buffer;
    }

    public final byte[] encrypt(String credential, byte[] data) throws GeneralSecurityException {
        SecretKeySpec key = keySpec(credential);
        Cipher c = newCipher();

        // The IV is a fresh block-size array left as zeros, so encrypt and decrypt agree without
        // storing an IV alongside the data.
        byte[] iv = new byte[c.getBlockSize()];
        c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv), random);
        return c.doFinal(data);
    }


    public final byte[] decrypt(String credential, byte[] data) throws GeneralSecurityException {
        SecretKeySpec key = keySpec(credential);
        Cipher c = newCipher();

        byte[] iv = new byte[c.getBlockSize()];
        // This uses the same zero IV as encrypt, which lets it reverse encrypt's output for the
        // same credential.
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv), random);
        return c.doFinal(data);
    }


    /**
     * The credential must be non-null, non-empty hex. Its decoded bytes become the key material
     * under a table-derived algorithm name; otherwise an IllegalArgumentException is thrown with a
     * table-derived message.
     */
    private static SecretKeySpec keySpec(String credential) {
        if ((credential != null) && (!credential.isEmpty())) {
            return new SecretKeySpec(fromHex(credential), decode(50, 26, table[25]));
        }

        throw new IllegalArgumentException(decode(35, 51, -table[22]));
    }

    private static Cipher newCipher() throws GeneralSecurityException {
        // The provider name matches the one checked in the static block.
        return Cipher.getInstance(decode(50, 35, table[31]), decode(mask & 0x38, table[36], table[4]));
    }

    /**
     * Reads the stream in 1024-byte chunks until read returns -1, then returns the uppercase hex
     * digest. It returns null if the algorithm is missing or a read fails, logging the error
     * either way. The stream is left open for the caller to close.
     */
    public static String hashStream(InputStream inputStream) {
        String response = null;

        try {
            MessageDigest md = MessageDigest.getInstance(decode(mask & 0x38, table[13], table[30]));

            // Hash the input stream.
            int read;
            byte[] buffer = new byte[1024];

            //noinspection ConstantConditions
            while ((read = inputStream.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }

            // Finalize the hash and return it as a hex string.
            response = toHex(md.digest());
        } catch (NoSuchAlgorithmException ex) {
            Log.e(TAG, ex.getMessage());
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
        }

        return response;
    }

    private static String hashHex(byte[] input) {
        // Uses the same digest algorithm as hashStream, but on failure returns an empty string
        // rather than null.
        return hash(input, decode(mask & 0x38, table[13], table[30]));
    }

    private static String hash(byte[] input, String algorithm) {

        String response = "";

        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(input);
            byte[] byteData = md.digest();

            // Convert the digest to a hex string.
            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData) {
                // toHexString gives a single char for values below 16, for example 0x0a gives "a".
                // The loop prepends a table-derived pad until the length is 2. Output here is
                // lowercase, unlike toHex.
                String hex = Integer.toHexString(0xff & aByteData);
                while (hex.length() < 2) {
                    hex = (decode(-table[65], 26, table[16])) + hex;
                }
                sb.append(hex);
            }
            response = sb.toString();

            // Clear the digest bytes.
            Arrays.fill(byteData, (byte) 0);
        } catch (NoSuchAlgorithmException ex) {
            Log.e(TAG, ex.getMessage());
        }

        return response;
    }

    public static String deriveKey(char[] password, Context context) {
        SharedPreferences prefs;
        String saltValue;

        int prefsArg = (table[16] | 0xb);
        prefs = context.getSharedPreferences(decode(table[16], prefsArg, table[77]), Context.MODE_PRIVATE);

        int saltArg = table[16];
        // The salt is created once per preferences file and reused afterwards, so the same
        // password always derives the same hex.
        if ((saltValue = prefs.getString(decode(saltArg, saltArg | 0x57, table[14]), null)) == null) {
            int i2 = table[16];
            byte[] keyBytes = randomBytes();
            // The 20 random bytes are Base64-encoded without wrapping. If randomBytes fails it
            // returns an empty array, and an empty salt is then stored and kept.
            saltValue = new String(Base64.encode(keyBytes, Base64.NO_WRAP),
                    Charset.forName(decode(30, i2, table[36])));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(decode(i2, i2 | 0x57, table[14]), saltValue);
            // commit() writes synchronously, so the salt is persisted before it is used below.
            editor.commit();
            // Only the raw bytes are wiped; the Base64 salt string stays in memory and in
            // preferences.
            Arrays.fill(keyBytes, (byte) 0);
        }


        char[] salt = saltValue.toCharArray();

        // Combine the password and salt into one buffer.
        int size = password.length + salt.length;
        byte[] input = new byte[size];
        for (int i = 0; i < password.length; i++) {
            input[i] = (byte) password[i];
        }
        for (int i = 0; i < salt.length; i++) {
            input[i + password.length] = (byte) salt[i];
        }

        // Hash the combined bytes.
        String hex = hashHex(input);

        // The combined buffer is wiped here, but the caller's password array is not; wipe is
        // available for that.
        Arrays.fill(input, (byte) 0);

        return hex;
    }

    /**
     * Sets every char to zero; a null array throws NullPointerException.
     */
    public static void wipe(char[] array) {
        int index = 0;
        int length = array.length;

        while (index < length) {
            array[index++] = 0;
        }
    }

    public static byte[] randomBytes() {
        // Twenty bytes on success. If the algorithm is unavailable, the error is logged and an
        // empty array is returned.
        byte[] bytes = new byte[20];
        try {
            // This evaluates to 28, since mask & 0x38 is 32.
            int i2 = (mask & 0x38) - 4;
            int t = table[12];
            SecureRandom.getInstance(decode(mask & 0x38, i2, t)).nextBytes(bytes);
            return bytes;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
            return new byte[0];
        }
    }

    // Decodes an obfuscated string from the table.
    private static String decode(int first, int start, int length) {
        // The first byte is 115-first, and each later byte adds table[index]-2. It produces
        // length+1 bytes read from table[start+4] onward. The result is interned, so repeated
        // calls share one instance.
        int value = 115 - first;
        int count = length + 1;
        int index = start + 4;
        int pos = 0;
        byte[] out = new byte[count];
        while (true) {
            out[pos++] = (byte) value;
            if (pos == count) {
                return new String(out, 0).intern();
            }
            value = value + table[index] - 2;
            index++;
        }
    }
}
