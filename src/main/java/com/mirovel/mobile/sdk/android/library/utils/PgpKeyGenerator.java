/*
 * Creates a 2048-bit key pair through a JCA KeyPairGenerator, turns it into an OpenPGP secret key
 * that certifies the given identity and is locked by the passphrase, and returns the encoded
 * secret key and public key. The static initializer registers the BouncyCastleProvider before any
 * method runs. generate drives the chain: createRsaKeyPair, then createSecretKey, which itself
 * calls toPgpPublicKey. Checked library exceptions along the way are wrapped in CryptoException.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;

import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.RSASecretBCPGKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPKeyPair;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

public final class PgpKeyGenerator {

  static {
    // Position 1 puts this provider ahead of all others in lookups. If a provider of the same name
    // is already registered, the call returns -1 and leaves the list as it is.
    Security.insertProviderAt(new BouncyCastleProvider(), 1);

  }

  /**
   * Returns the encoded secret key ring entry and the encoded public key. Every failure is
   * rethrown as CryptoException, which needs no throws clause, so it is unchecked.
   */
  public static PgpKeyPair generate(final String identity, final char[]
      passPhrase) {
    try {
      final KeyPair keyPair = createRsaKeyPair();
      final PGPSecretKey secretKey = createSecretKey(identity, passPhrase, keyPair);
      // Taking the public key from the secret key keeps both halves tied to the same key ID and
      // self-signature.
      return new PgpKeyPair (secretKey.getEncoded(), secretKey.getPublicKey().getEncoded());
    } catch (final IOException e) {
      // IOException can only come from the two getEncoded calls on this line.
      throw new CryptoException (decode(13, 0, 25).intern(), e);
    }
  }

  private static KeyPair createRsaKeyPair() {
    KeyPairGenerator kpg;
    try {
      kpg = KeyPairGenerator.getInstance(decode(1, 28, 1).intern(), decode(0, 29, 0).intern());
    } catch (final NoSuchAlgorithmException e) {
      throw new CryptoException (decode(13, 0, 25).intern(), e);
    } catch (final NoSuchProviderException e) {
      throw new CryptoException (decode(13, 0, 25).intern(), e);
    }
    // Fixes the modulus size at 2048 bits before the first generateKeyPair call.
    kpg.initialize(2048);
    return kpg.generateKeyPair();
  }

  private static PGPSecretKey createSecretKey(final String identity, final char[] passPhrase, KeyPair keyPair) {
    final PGPPublicKey pgpPublicKey = toPgpPublicKey(keyPair);

    // The cast needs the generator to yield an RSA private key in CRT form. Any other key type
    // throws ClassCastException, which is not wrapped.
    final RSAPrivateCrtKey rsaPrivKey = (RSAPrivateCrtKey) keyPair.getPrivate();
    final RSASecretBCPGKey rsaPriv = new RSASecretBCPGKey(rsaPrivKey.getPrivateExponent(), rsaPrivKey.getPrimeP(), rsaPrivKey.getPrimeQ());

    // The key ID is taken from the converted public key so the private half matches it.
    final PGPPrivateKey pgpPrivKey = new PGPPrivateKey(pgpPublicKey.getKeyID(), pgpPublicKey.getPublicKeyPacket(), rsaPriv);
    final PGPKeyPair pgpKeyPair = new PGPKeyPair(pgpPublicKey, pgpPrivKey);
    try {
      final PGPDigestCalculator sha1Calc = new JcaPGPDigestCalculatorProviderBuilder().build()
          .get(HashAlgorithmTags.SHA1);
      final PGPDigestCalculator sha256Calc = new JcaPGPDigestCalculatorProviderBuilder().build()
          .get(HashAlgorithmTags.SHA256);
      // Self-certifies the identity using SHA-256, with no extra subpackets, and encrypts the secret
      // part with AES-256 under passPhrase, its key derived with SHA-256. SHA-1 only makes the
      // secret key's checksum, which the key format asks for.
      return new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, pgpKeyPair, identity, sha1Calc,
          null, null, new JcaPGPContentSignerBuilder(pgpKeyPair.getPublicKey().getAlgorithm(),
          HashAlgorithmTags.SHA256), new
          JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha256Calc).setProvider(decode(0, 29, 0).intern()).build(passPhrase));
    } catch (final PGPException e) {
      throw new CryptoException (decode(13, 0, 25).intern(), e);
    }
  }

  private static PGPPublicKey toPgpPublicKey(final KeyPair keyPair) {
    try {
      final JcaPGPKeyConverter converter = new JcaPGPKeyConverter();
      // RSA_GENERAL marks the key for both signing and encryption. The current time becomes the
      // creation time in the key packet, so converting the same key material at another moment
      // yields another fingerprint and key ID.
      return converter.getPGPPublicKey(PGPPublicKey.RSA_GENERAL, keyPair.getPublic(), new Date());
    } catch (final PGPException e) {
      throw new CryptoException (decode(13, 26, 25).intern(), e);
    }
  }

  // Rebuilds an encoded string from the delta table.
  private static String decode(int A, int B, int C) {
    // Builds a string of C + 2 characters. The first is 83 - A, and each next one is the previous
    // value minus data[index] minus 2, reading data from index 33 - B onward. With C = 25 it
    // yields 27 characters.
    byte[] data = {102, 71, -28, 37, 14, -3, 16, -29, -10, -5, 5, -1, 66, -86, 3, 77, -70, -3, 0, -14, 9, -3, 67, -82, -7, 17, -12, 1, 4, 65, -77, 4, -22, -29, -10, -5, 5, -1, 66, -86, 3, 77, -73, 0, -11, 7, -15, 15, -21, 13, 67, -77, 4, -22, 87, -82, 13, -10, -11};
    int index = 33 - B;
    int value = 83 - A;
    int length = C + 2;
    byte[] result = new byte[length];
    int last = length - 1;
    int position = 0;
    while (true) {
      result[position] = (byte) value;
      if (position == last) {
        return new String(result, 0);
      }
      position++;
      value = value - data[index] - 2;
      index++;
    }
  }
}
