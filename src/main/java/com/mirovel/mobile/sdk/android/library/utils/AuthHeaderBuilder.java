/*
 * Builds authorization header strings from credentials held on a fluent builder. The setters store
 * the client id, the secret and the access token, and each returns this so calls can chain.
 * build() joins id and secret with a table-derived separator, Base64-encodes the result and
 * prefixes a table-derived scheme. buildTokenHeader() prefixes the access token with a different
 * table-derived string. The matching setters must run before either build method reads their
 * fields.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.util.Base64;

public final class AuthHeaderBuilder {

    private String accessToken;
    private String clientId;
    private String clientSecret;
    private static final byte[] table = new byte[]{72, 85, -57, -35, -58, -19, -40, -10, -36, 59, -54, -41, -13, -17, 44};

    public final AuthHeaderBuilder setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public final AuthHeaderBuilder setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public final AuthHeaderBuilder setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public final String build() {
        // If clientId or clientSecret was never set, string concatenation inserts the text "null"
        // instead of failing.
        String authinfo = clientId + decode(0, 11, 0).intern() + clientSecret;

        // getBytes() uses the platform default charset, and NO_WRAP keeps the encoded value on a
        // single line.
        return decode(1, 6, 5).intern() + Base64.encodeToString(authinfo.getBytes(), Base64.NO_WRAP);
    }

    public final String buildTokenHeader() {
        return decode(1, 0, 6).intern() + accessToken;
    }

    // Decodes an obfuscated string from the table.
    private static String decode(int mode, int start, int length) {
        // The first byte is mode*8+58, and each later byte is the previous value minus
        // table[index] minus 23. The output holds length+1 bytes read from table[start+4] onward,
        // so decode(1, 6, 5) yields 6 bytes using table[10] through table[14].
        int value = (mode << 3) + 58;
        int index = start + 4;
        int pos = -1;
        byte[] out = new byte[length + 1];
        while (true) {
            ++pos;
            out[pos] = (byte) value;
            if (pos == length) {
                // The String(byte[], int hibyte) constructor maps each byte straight to a char
                // with a zero high byte, so no charset is involved.
                return new String(out, 0);
            }
            value = value - table[index] - 23;
            ++index;
        }
    }
}
