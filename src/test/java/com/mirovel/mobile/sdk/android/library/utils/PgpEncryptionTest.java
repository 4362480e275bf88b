/*
 * Tests the PGP helpers end to end, and each test generates its own passphrase-protected key pair,
 * so no state is shared between tests. The first test checks that encrypt and decrypt round-trip,
 * and that a wrong passphrase ends in CryptoException. The second parses the generated secret key
 * ring and checks its protection and signature algorithms. The third builds a message by hand with
 * spongycastle and expects decrypt to reject it.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Date;
import org.junit.Test;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.*;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

public class PgpEncryptionTest {

    @Test
    public void decryptsWhatItEncryptsOnlyWithThePassphrase() {
        PgpKeyPair keys = PgpKeyGenerator.generate("Test <test@example.com>", "right".toCharArray());
        byte[] data = "a refresh token".getBytes(UTF_8);
        byte[] sealed = PgpEncryption.encrypt(data, keys.getPublicKey());
        assertArrayEquals(data, PgpEncryption.decrypt(sealed, keys.getSecretKeyRing(), "right".toCharArray()));
        // A wrong passphrase must surface as CryptoException, not as a library exception or as
        // wrong bytes.
        assertThrows(CryptoException.class, () -> PgpEncryption.decrypt(sealed, keys.getSecretKeyRing(), "wrong".toCharArray()));
    }

    @Test
    public void keysUseSha256AndAes256() throws Exception {
        PgpKeyPair keys = PgpKeyGenerator.generate("Test <test@example.com>", "right".toCharArray());
        // getSecretKeyRing gives the encoded ring, and getSecretKey() with no id returns its
        // master key.
        PGPSecretKey secret = new PGPSecretKeyRing(keys.getSecretKeyRing(), new JcaKeyFingerprintCalculator()).getSecretKey();
        assertEquals(SymmetricKeyAlgorithmTags.AES_256, secret.getKeyEncryptionAlgorithm());
        // Only the first signature on the public key is checked.
        assertEquals(HashAlgorithmTags.SHA256, ((PGPSignature) secret.getPublicKey().getSignatures().next()).getHashAlgorithm());
    }

    @Test
    public void refusesAMessageWithoutIntegrityPacket() throws Exception {
        PgpKeyPair keys = PgpKeyGenerator.generate("Test <test@example.com>", "right".toCharArray());
        byte[] data = "a refresh token".getBytes(UTF_8);
        ByteArrayOutputStream literal = new ByteArrayOutputStream(), sealed = new ByteArrayOutputStream();
        try (OutputStream out = new PGPLiteralDataGenerator().open(literal, PGPLiteralData.BINARY, "", data.length, new Date())) {
            out.write(data);
        }
        // Without the integrity packet, the payload is encrypted with no modification detection
        // code, and decrypt must refuse exactly that.
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(
                SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(false).setProvider(new BouncyCastleProvider()));
        // The session key is sealed to the test's own public key, so the right passphrase could
        // open it and the failure can only come from the missing integrity packet.
        generator.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(new PGPPublicKeyRing(keys.getPublicKey(),
                new JcaKeyFingerprintCalculator()).getPublicKey()).setProvider(new BouncyCastleProvider()));
        try (OutputStream out = generator.open(sealed, literal.size())) {
            out.write(literal.toByteArray());
        }
        assertThrows(CryptoException.class, () -> PgpEncryption.decrypt(sealed.toByteArray(), keys.getSecretKeyRing(), "right".toCharArray()));
    }
}
