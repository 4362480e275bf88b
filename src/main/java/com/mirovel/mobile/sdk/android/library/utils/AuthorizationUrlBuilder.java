package com.mirovel.mobile.sdk.android.library.utils;

import android.net.Uri;

/**
 * Builder whose setters return this for chaining. build() needs baseUrl to be set, or the
 * StringBuilder constructor throws; an unset responseType, clientId, redirectUri or state is
 * appended as the text "null".
 */
public final class AuthorizationUrlBuilder {

    private String baseUrl;
    private String responseType;

    private String clientId;
    private String redirectUri;
    private String scope;
    private String state;

    private static final byte[] DATA = {90, -104, 74, 76, -19, 9, -2, -14, -16, -4, 2, 6, -16, -5, 14, -24, 19,
            -6, -12, -2, -22, 16, -18, 9, -14, -2, -16, 11, -6, -4, -4, 2, -17, -9, 18, 2, -12,
            -14, 61, -17, 17, -4, -15, -60, 47, 17, -4, -15, 4, 0, -12, 14, -24, 6, -6, -7, 6,
            3, -24, 7, -8};

    public AuthorizationUrlBuilder() {

    }

    /**
     * responseType has no setter of its own, so build() appends "null" unless this method was
     * called.
     */
    public AuthorizationUrlBuilder setDefaultResponseType() {
        this.responseType = decode(DATA[57],38,0x3d);
        return this;
    }

    public AuthorizationUrlBuilder setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public AuthorizationUrlBuilder setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public AuthorizationUrlBuilder setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    public AuthorizationUrlBuilder setScope(String scope) {
        this.scope = scope;
        return this;
    }

    public AuthorizationUrlBuilder setState(String state) {
        this.state = state;
        return this;
    }

    /**
     * 构建url
     */
    public Uri build() {
        // The order is response type, client id, redirect URI, optional scope, then state. Each
        // value follows separator and name pieces rebuilt from DATA.
        StringBuilder url = new StringBuilder(baseUrl);
        url.append(decode(-DATA[42],23,DATA[5]));
        url.append(decode(DATA[49],DATA[49],DATA[49] | 25));
        url.append(decode(-DATA[18],35,DATA[3]));
        url.append(decode(DATA[49],DATA[49],DATA[49] | 23));
        // Appended without Uri.encode, unlike the caller's values, because it comes only from
        // DATA.
        url.append(responseType);
        url.append(decode(DATA[49], DATA[49] | 53, DATA[49]));
        url.append(decode(-DATA[60],-DATA[60],61));
        url.append(decode(DATA[49],DATA[49],DATA[49] | 23));
        url.append(Uri.encode(clientId));
        url.append(decode(DATA[49], DATA[49] | 53, DATA[49]));
        url.append(decode(DATA[27],53,DATA[3]));
        url.append(decode(DATA[49],DATA[49],DATA[49] | 23));
        url.append(Uri.encode(redirectUri));
        // The scope segment and its separators are left out entirely when scope is null or
        // empty; the other values are always appended.
        if (scope != null && !scope.isEmpty()) {
            url.append(decode(DATA[49], DATA[49] | 53, DATA[49]));
            url.append(decode(DATA[48],57,1+DATA[3]));
            url.append(decode(DATA[49],DATA[49],DATA[49] | 23));
            url.append(Uri.encode(scope));
        }
        url.append(decode(DATA[49], DATA[49] | 53, DATA[49]));
        url.append(decode(DATA[48],42,1+DATA[3]));
        url.append(decode(DATA[49],DATA[49],DATA[49] | 23));
        url.append(Uri.encode(state));

        // The values set by the caller are percent-encoded, so reserved characters in them stay
        // inside their parameter.
        return Uri.parse(url.toString());
    }

    // 从 DATA 中还原字符串
    private static String decode(int lastIndex, int offsetKey, int initial) {
        // Produces lastIndex + 1 chars. It reads DATA from index 61 - offsetKey onward, so
        // lastIndex must not exceed offsetKey, or the read runs past DATA's 61 entries. For
        // example, offsetKey 10 with lastIndex 3 reads DATA[51] through DATA[53].
        int value = initial + 38;
        int position = 0;
        int index = 60 - offsetKey;
        byte[] result = new byte[lastIndex + 1];
        byte[] source = DATA;
        while (true) {
            result[position] = (byte) value;
            if (position == lastIndex) {
                // Interned, so repeated calls return the same String instance.
                return new String(result, 0).intern();
            }
            index++;
            position++;
            value = value + source[index] + 3;
        }
    }
}
