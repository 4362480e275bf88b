/*
 * Computes an OCRA one-time response for a challenge through Ocra.generateOCRA. The public
 * generate picks the counter: the challenge's timestamp when present, otherwise the current time
 * counted in 300000 ms steps. The private generate turns the counter into 16 uppercase hex digits
 * and hex-encodes the seed's text bytes. It then passes a table-derived suite, the challenge and
 * empty PIN, message and session values.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import com.mirovel.mobile.sdk.android.library.model.entity.OcraChallenge;
import com.mirovel.ocra.Ocra;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class OcraGenerator {

    private static final byte[] table = new byte[]{7, 92, -19, 25, 11, 24, 35, -1, 22, -5, 27, 30, 6, 1, -4, 3, 5, 14, 45, -28, 21, 17, 25, 7, 9, 19, -1, 8, -13, 26, 21, 12, 17, -29, 41, -46};

    public static String generate(String decryptedSeed, OcraChallenge ocraChallenge) {
        if (ocraChallenge.getTimestamp() == null) {
            // For example, at 1,500,000 ms since the epoch, 1500000/300000 = 5, giving counter
            // "0000000000000005".
            return generate(decryptedSeed, ocraChallenge.getChallenge(), System.currentTimeMillis() / 300000L);
        } else {
            return generate(decryptedSeed, ocraChallenge.getChallenge(), ocraChallenge.getTimestamp().longValue());
        }
    }

    private static String generate(String decryptedSeed, String challenge, long timeSteps) {
        // ByteBuffer writes the long big-endian into 8 bytes, which become 16 hex chars.
        String counter = toHexUpper(ByteBuffer.allocate(8).putLong(timeSteps).array());

        int i = table[13] - 1;
        int t = table[15];
        String ocraSuite = decode(i, t, t - 3).intern();
        // The seed's characters are encoded with a table-derived charset and those bytes
        // hex-encoded, so the seed is used as text rather than as hex.
        String secretAsHex = toHexUpper(decryptedSeed.getBytes(Charset.forName(decode(table[13], table[7], table[13]).intern())));
        String pin = "";
        String message = "";
        String sessionInfo = "";

        return Ocra.generateOCRA(ocraSuite, secretAsHex, pin, challenge, message, sessionInfo, counter);
    }

    private static String toHexUpper(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; ++i) {
            String str;
            // Single-digit values are padded, so 0x0F becomes "0F".
            if ((str = Integer.toHexString(0xFF & bytes[i])).length() < 2) {
                sb.append(0);
            }
            sb.append(str.toUpperCase());
        }

        return sb.toString();
    }

    // Decodes an obfuscated string from the table.
    private static String decode(int mode, int start, int seed) {
        // The array holds 29-24*mode bytes, so mode 0 gives 29 and mode 1 gives 5. The first byte
        // is 79+6*seed. The index is pre-incremented, so the first read is table[start+5], and
        // each later byte is the previous value minus table[index] plus 10.
        int value = 79 + (seed * 6);
        byte[] out = new byte[29 - (24 * mode)];
        int pos = -1;
        int index = 4 + start;
        int last = out.length - 1;
        while (true) {
            ++pos;
            ++index;
            out[pos] = (byte) value;
            if (pos == last) {
                return new String(out, 0);
            }
            value = (value - table[index]) + 10;
        }
    }
}
