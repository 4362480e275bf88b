/*
 * Each test fixes one OCRA suite and checks the responses Ocra.generateOCRA derives for several
 * challenges. Every input is a hex string, and arguments a suite does not name are passed empty.
 * The keys, PIN hash and time value are shared constants. Two helpers turn readable challenges
 * into the hex form the generator takes.
 */
package com.mirovel.ocra;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** RFC 6287 Appendix C test vectors. */
public class OcraTest {

    /**
     * A 20-byte key written as 40 hex digits, used by the SHA-1 suite.
     */
    private static final String KEY20 = "3132333435363738393031323334353637383930";
    /**
     * Adds 12 bytes to make the 32-byte key of the SHA-256 suites.
     */
    private static final String KEY32 = KEY20 + "313233343536373839303132";
    /**
     * Three copies plus 4 bytes: 60 + 4 = 64 bytes for the SHA-512 suites.
     */
    private static final String KEY64 = KEY20 + KEY20 + KEY20 + "31323334";
    /**
     * The PIN is passed already hashed, as the 20-byte SHA-1 value that the PSHA1 suites take.
     */
    private static final String PIN_SHA1 = "7110eda4d09e062aa5e4a390b0a572ac0d2c0220";
    private static final String T = "132d0b6";

    /** Numeric challenge as the hex of its value. */
    private static String num(String decimal) {
        // Leading zeros vanish: "12345678" gives "BC614E" and "00000000" gives "0".
        return new BigInteger(decimal).toString(16).toUpperCase();
    }

    /** Alphanumeric challenge as the hex of its ASCII bytes. */
    private static String txt(String text) {
        // Signum 1 keeps high bytes positive. %x gives lowercase with no leading zeros, which is
        // harmless here because every challenge starts with a letter; for example, "SIG1000000"
        // begins 534947.
        return String.format("%x", new BigInteger(1, text.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void oneWaySha1() {
        String suite = "OCRA-1:HOTP-SHA1-6:QN08";
        assertEquals("237653", Ocra.generateOCRA(suite, KEY20, "", num("00000000"), "", "", ""));
        assertEquals("243178", Ocra.generateOCRA(suite, KEY20, "", num("11111111"), "", "", ""));
        assertEquals("294470", Ocra.generateOCRA(suite, KEY20, "", num("99999999"), "", "", ""));
    }

    @Test
    public void counterAndPinSha256() {
        // C adds the counter argument, here "0", "1" and "9", while the question stays fixed.
        String suite = "OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1";
        String q = num("12345678");
        assertEquals("65347737", Ocra.generateOCRA(suite, KEY32, "0", q, PIN_SHA1, "", ""));
        assertEquals("86775851", Ocra.generateOCRA(suite, KEY32, "1", q, PIN_SHA1, "", ""));
        assertEquals("08522129", Ocra.generateOCRA(suite, KEY32, "9", q, PIN_SHA1, "", ""));
    }

    @Test
    public void pinSha256() {
        String suite = "OCRA-1:HOTP-SHA256-8:QN08-PSHA1";
        assertEquals("83238735", Ocra.generateOCRA(suite, KEY32, "", num("00000000"), PIN_SHA1, "", ""));
        assertEquals("01501458", Ocra.generateOCRA(suite, KEY32, "", num("11111111"), PIN_SHA1, "", ""));
        assertEquals("86807031", Ocra.generateOCRA(suite, KEY32, "", num("44444444"), PIN_SHA1, "", ""));
    }

    @Test
    public void timeSha512() {
        String suite = "OCRA-1:HOTP-SHA512-8:QN08-T1M";
        assertEquals("95209754", Ocra.generateOCRA(suite, KEY64, "", num("00000000"), "", "", T));
        assertEquals("22048402", Ocra.generateOCRA(suite, KEY64, "", num("22222222"), "", "", T));
        assertEquals("36209546", Ocra.generateOCRA(suite, KEY64, "", num("44444444"), "", "", T));
    }

    @Test
    public void mutual() {
        // The same two halves in swapped order give different responses, so the order of the
        // client and server parts matters.
        String suite = "OCRA-1:HOTP-SHA256-8:QA08";
        assertEquals("28247970", Ocra.generateOCRA(suite, KEY32, "", txt("CLI22220SRV11110"), "", "", ""));
        assertEquals("01984843", Ocra.generateOCRA(suite, KEY32, "", txt("CLI22221SRV11111"), "", "", ""));
        assertEquals("15510767", Ocra.generateOCRA(suite, KEY32, "", txt("SRV11110CLI22220"), "", "", ""));
        assertEquals("90175646", Ocra.generateOCRA(suite, KEY32, "", txt("SRV11111CLI22221"), "", "", ""));
    }

    @Test
    public void signatureWithTime() {
        String suite = "OCRA-1:HOTP-SHA512-8:QA10-T1M";
        assertEquals("77537423", Ocra.generateOCRA(suite, KEY64, "", txt("SIG1000000"), "", "", T));
        assertEquals("31970405", Ocra.generateOCRA(suite, KEY64, "", txt("SIG1100000"), "", "", T));
        assertEquals("65360607", Ocra.generateOCRA(suite, KEY64, "", txt("SIG1400000"), "", "", T));
    }
}
