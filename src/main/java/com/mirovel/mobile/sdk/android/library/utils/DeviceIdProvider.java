/*
 * Returns a device identifier that stays stable once computed, cached in its own preferences
 * store. A cached value is returned first. Otherwise a Settings.Secure value is read; if it equals
 * a table-derived string, the SIM serial is used instead, and failing that a random UUID. Whatever
 * is chosen is stored under a fixed key, so later calls skip the system lookup.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public final class DeviceIdProvider {

    private final Context context;
    private final SharedPreferencesManager store;
    private static final byte[] table = new byte[]{77, 83, -4, 22, -9, 6, -2, -10, 12, -11, 13, -4, -7, -6, -6, 9, -6, -3, -1, -4, 47, -48, 0, 45, -47, 1, -7, 50, -49, -2, 4, 41, -2, -10, 1, 1, 4, -6, -38, 32, 16, -14, -7, 1, -29, 26, -2, -10, 1, 1, 4, -6, -38, 32, 16, -14, -7, 1, -22, 33, -4, 0, -12, 12, 1, -12, -5, 13};
    private static int offset = 15;

    public DeviceIdProvider(Context context) {
        this.context = context;
        this.store = new SharedPreferencesManager(context, decode(table[25], table[22], table[22]));
    }

    public final String getDeviceId() {
        // The cached id wins even if the system value changes later.
        if (store.contains(decode(table[25], -table[41], -table[41] & 0x38))) {
            return store.getString(decode(table[25], -table[41], -table[41] & 0x38));
        }

        String response = Settings.Secure.getString(context.getContentResolver(),
                decode(offset, -table[38], table[10]));

        // Calling equals on the decoded literal means a null from Settings does not throw here;
        // such a null is stored unchanged.
        if (decode(55, -table[44], -table[12]).equals(response)) {
            response = getSimSerial();

            // getSimSerial returns null on any exception, so the random UUID becomes the id and
            // persists from then on.
            if (response == null) {
                response = UUID.randomUUID().toString();
            }
        }
        store.putString(decode(table[25], -table[41], -table[41] & 0x38), response);
        return response;
    }

    private String getSimSerial() {
        try {
            return ((TelephonyManager) context.getSystemService(decode(table[22], table[22] | 0x2a, offset + 3))).getSimSerialNumber();
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes an obfuscated string from the table.
    private static String decode(int first, int start, int length) {
        // The index is incremented before each read, so the first table entry used is 46-start. It
        // produces 23-length bytes, starting at 112-first, with each later byte adding
        // table[index]+1.
        int index = 45 - start;
        int count = 23 - length;
        int value = 112 - first;
        int pos = 0;
        byte[] out = new byte[count];
        while (true) {
            out[pos++] = (byte) value;
            index++;
            if (pos == count) {
                return new String(out, 0).intern();
            }
            value = value + table[index] + 1;
        }
    }
}
