/*
 * Computes an OCRA response. The suite string names the HMAC hash, the output length and which
 * data inputs take part. generateOCRA parses the suite, turns each listed input into a fixed-size
 * byte block with the padding helpers, joins the suite, a zero separator and the blocks, and
 * computes an HMAC of that under the hex key. With a nonzero digit count, dynamic truncation cuts
 * the HMAC down to a zero-padded decimal string; with 0 digits the whole HMAC is returned as hex.
 */
package com.mirovel.ocra;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OCRA, the OATH challenge-response algorithm of RFC 6287.
 *
 * <p>All inputs except the suite are hex strings. The question is right-padded with zeros to
 * 128 bytes; counter, password hash, session information and time steps are left-padded to
 * their fixed sizes. Empty or null inputs are treated as zero.
 */
public final class Ocra {

    private Ocra() {
    }

    public static String generateOCRA(String ocraSuite, String key, String counter, String question,
            String password, String sessionInformation, String timeStamp) {
        // A suite has exactly three colon-separated parts, for example OCRA-1:HOTP-SHA1-6:QN08;
        // the first part is not checked.
        String[] parts = ocraSuite.split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid OCRA suite: " + ocraSuite);
        }
        // CryptoFunction: HOTP-SHAx-t
        String[] crypto = parts[1].split("-");
        if (crypto.length != 3 || !"HOTP".equals(crypto[0])) {
            throw new IllegalArgumentException("Invalid crypto function: " + parts[1]);
        }
        // HOTP-SHA256-8 gives the JCA name HmacSHA256 and 8 digits; a digit field that is not
        // numeric throws NumberFormatException.
        String macAlgorithm = "Hmac" + crypto[1];
        int digits = Integer.parseInt(crypto[2]);

        byte[] suiteBytes = ocraSuite.getBytes(StandardCharsets.US_ASCII);
        // Inputs not listed in the suite stay empty and add nothing to the message.
        byte[] c = new byte[0];
        byte[] q = new byte[0];
        byte[] p = new byte[0];
        byte[] s = new byte[0];
        byte[] t = new byte[0];
        // Only the first letter of each input is matched, so QN08 and QA64 both take the question
        // as hex; a repeated letter overwrites the earlier block.
        for (String input : parts[2].split("-")) {
            if (input.isEmpty()) {
                throw new IllegalArgumentException("Invalid data input: " + parts[2]);
            }
            switch (input.charAt(0)) {
                case 'C':
                    c = fixedHex(counter, 8);
                    break;
                case 'Q':
                    q = questionBytes(question);
                    break;
                case 'P':
                    // PSHA1 passes SHA1 to hashLength, so the password hash is padded to 20 bytes.
                    p = fixedHex(password, hashLength(input.substring(1)));
                    break;
                case 'S':
                    // S064 pads the session information to 64 bytes; a bare S also uses 64.
                    s = fixedHex(sessionInformation,
                            input.length() > 1 ? Integer.parseInt(input.substring(1)) : 64);
                    break;
                case 'T':
                    t = fixedHex(timeStamp, 8);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid data input: " + input);
            }
        }

        // The blocks always go in the order C, Q, P, S, T, whatever their order in the suite; the
        // single zero byte separates the suite text from them.
        byte[] message = concat(suiteBytes, new byte[1], c, q, p, s, t);
        byte[] hash;
        try {
            Mac mac = Mac.getInstance(macAlgorithm);
            mac.init(new SecretKeySpec(hexToBytes(key), "RAW"));
            hash = mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot compute " + macAlgorithm, e);
        }
        if (digits == 0) {
            return toHex(hash);
        }

        // The low nibble of the last byte picks a start offset from 0 to 15. The shortest hash
        // here is 20 bytes, so offset + 3 stays in range.
        int offset = hash[hash.length - 1] & 0x0F;
        // Masking the top byte with 0x7F keeps the 32-bit value positive.
        int binary = ((hash[offset] & 0x7F) << 24)
                | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8)
                | (hash[offset + 3] & 0xFF);
        // With 6 digits, 1234567 becomes 234567 and 4567 stays 4567, which the loop below pads to
        // 004567.
        long otp = binary % (long) Math.pow(10, digits);
        StringBuilder result = new StringBuilder(Long.toString(otp));
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    private static int hashLength(String hash) {
        switch (hash) {
            case "SHA1":
                return 20;
            case "SHA256":
                return 32;
            case "SHA512":
                return 64;
            default:
                throw new IllegalArgumentException("Invalid password hash: " + hash);
        }
    }

    /** Question hex right-padded with zeros to 128 bytes. */
    private static byte[] questionBytes(String hex) {
        // 128 bytes is 256 hex characters, so the question 12AB becomes 12AB followed by 252
        // zeros.
        StringBuilder padded = new StringBuilder(hex == null ? "" : hex);
        if (padded.length() > 256) {
            throw new IllegalArgumentException("Question longer than 128 bytes");
        }
        while (padded.length() < 256) {
            padded.append('0');
        }
        return hexToBytes(padded.toString());
    }

    /** Hex value left-padded with zeros to {@code length} bytes. */
    private static byte[] fixedHex(String hex, int length) {
        // A counter of 1 with length 8 becomes 0000000000000001; a value longer than 2 * length
        // hex characters is rejected.
        StringBuilder padded = new StringBuilder(hex == null ? "" : hex);
        if (padded.length() > length * 2) {
            throw new IllegalArgumentException("Value longer than " + length + " bytes");
        }
        while (padded.length() < length * 2) {
            padded.insert(0, '0');
        }
        return hexToBytes(padded.toString());
    }

    private static byte[] hexToBytes(String hex) {
        // An odd-length string gets a leading zero, so ABC is read as the bytes 0A BC.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for any character that is not a hex digit.
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] concat(byte[]... arrays) {
        int length = 0;
        for (byte[] a : arrays) {
            length += a.length;
        }
        byte[] out = new byte[length];
        int pos = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, out, pos, a.length);
            pos += a.length;
        }
        return out;
    }
}
