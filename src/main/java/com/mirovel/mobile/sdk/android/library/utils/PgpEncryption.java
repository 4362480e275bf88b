/*
 * Encrypts a byte array for an OpenPGP public key and decrypts such data with a secret key ring
 * and passphrase, using the SpongyCastle provider registered at class load. encrypt takes the
 * first encryption-capable key from the public key data, wraps the input as a binary literal
 * packet inside a ZIP-compressed packet via compress, and writes that through a CAST5
 * encrypted-data generator with an integrity packet. decrypt reverses this: it finds the first
 * encrypted-data list, tries each public-key-encrypted packet until findPrivateKey yields a key,
 * unwraps an optional compressed layer, copies the literal data and then checks integrity.
 * Failures surface as CryptoException, or IllegalArgumentException when no encryption key exists,
 * with messages built by decode from the DATA table.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.spongycastle.bcpg.CompressionAlgorithmTags;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPCompressedData;
import org.spongycastle.openpgp.PGPCompressedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPOnePassSignatureList;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 *加密解密
 *
 */
public final class PgpEncryption {

    // 字节
    private static final byte[] DATA = {29, 15, 120, -104, 29, 10, 5, -5, 1, -66, 86, -3, -77, 72, 5, 7,
            -8, -66, 82, 4, -7, 15, -19, 21, -13, -67, 77, -4, 22,
            43, -9, 17, 9, -7, 6, -13, 1, -66, 79, -6, 16, 2, -16,
            8, 0, -67, 69, 14, 1, 8, -17, 10, 7, 7, -81, 67, -63,
            85, -8, 0, 9, -7, 1, -66, 79, -6, 16, 2, -16, 8, 0, -67, 15,
            -11, 80, 3, 7, -82, 78, -1, 13, -13, 15, -15, 13, -74,
            70, -1, 21, -17, -49, -14, 26, 16, 2, -16, 8, 0, -67,
            72, -3, 10, 5, -5, 1, -66, 75, 7, 8, -13, 4, 13, -7,
            13, 7, -87, 69, 7, -1, 0, 10, 26, 16, 2, -16, 8, 0,
            -67, 75, 12, -81, 80, 3, 7, -82, 67, -63, 85, -8, 6,
            5, -2, -5, -67, 71, 11, -9, 17, 9, -7, 6, -13, 1, -66,
            72, 5, 5, -5, -67, 15, -11, 86, 7, -7, -9, -67, 87, -5,
            -1, 5, 3, 10, -7, -62, 29, 10, 5, -5, 1, -66, 86, -3,
            -77, 71, 11, -9, 17, 9, -7, 6, -82, 70, -1, 21, -17,
            32, 15, -69, 79, -82, 72, 5, 7, -8, -66, 71, 11, -9, 17,
            9, -7, 6, -9, 8, 1, -76, 77, -4, 22, -87, 75, 7, -76,
            77, -4, 22, -87, 84, -7, 7, -5, -55, 29, 10, 5, -5, 1,
            -66, 86, -3, -77, 70, 3, 0, 17, 9, -7, 6, -82, 70, -1,
            21, -17, -63, 70, 19, -14, -67, 86, -3, -77, 79, -2,
            12, 2, -8, 7, -5, -69, 79, -10, 19, -5, -4, 15, -80,
            82, -13, 4, 10, -4, 17, 29, 10, 5, -5, 1, -66, 86, -3,
            -77, 70, 3, 0, 14, -9, 3, -67, 82, 7, -17, 12, -1, -4,
            -65, 77, -4, 22, 29, 10, 5, -5, 1, -66, 86, -3, -77,
            70, 3, 0, 17, 9, -7, 6, -82, 70, -1, 21, -17, 20, 0, 17,
            -11, 17, -82, 77, -4, 22, -87, 72, 11, 5, -80, 79, -6,
            16, 2, -16, 8, 0, -67, 80, 3, 7, -82, 72, 11, 8, -5, -8,
            -52};

    static {
        // Runs once, when the class is initialised and before any encrypt or decrypt call;
        // position 1 puts this provider ahead of all others, so the provider name passed to the
        // setProvider calls below resolves to it.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Read only when building the message for a missing encryption key: 0xb8 | 7 gives 0xbf, which
     * is 191.
     */
    private static int errorBase = 0xb8;

    /**
     * 加密
     * -、公钥解码
     * -、压缩数据
     * -、加密数据
     */
    public static byte[] encrypt(byte[] array, byte[] publicKeyData){
        // 读取公钥
        PGPPublicKey publicKey = (readPublicKey(publicKeyData));

        // Receives the encrypted packet stream; no armor stream is wrapped around it, so the
        // result is binary OpenPGP data.
        final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // One SecureRandom instance is shared by the data encryptor and the key-encryption method.
        SecureRandom rand = new SecureRandom();

        // OpenPGP encrypted data generator
        JcePGPDataEncryptorBuilder encryptor = new JcePGPDataEncryptorBuilder(
                SymmetricKeyAlgorithmTags.CAST5)
                .setWithIntegrityPacket(true).setSecureRandom(rand).setProvider(decode(DATA[166], 61, DATA[44]));
        // The generator keeps the symmetric settings; it needs at least one recipient method
        // before open is called.
        PGPEncryptedDataGenerator cPk = new PGPEncryptedDataGenerator(
                encryptor);

        // 公钥加密
        JcePublicKeyKeyEncryptionMethodGenerator method = new JcePublicKeyKeyEncryptionMethodGenerator(publicKey)
                .setProvider(decode(DATA[166], 61, DATA[44])).setSecureRandom(rand);
        // Registers the public key as the recipient that the session key is encrypted for; this
        // must happen before cPk.open.
        cPk.addMethod(method);

        // 压缩数据
        byte[] bytes = compress(array);

        // Compression happens first, so the encrypted packet is opened with the compressed length
        // rather than the original array length.
        try {
            // 提供opengp字节流
            OutputStream cOut = cPk.open(bOut, bytes.length);
            // Closing cOut afterwards finishes the encrypted packet, including the integrity
            // packet, before bOut is read.
            cOut.write(bytes);

            // 关闭流
            cOut.close();

            // 关闭字节流
            bOut.close();
        } catch (PGPException | IOException e) {
            // The original exception is kept as the cause.
            throw new CryptoException(decode(0xaa,0x29,DATA[80]), e);
        }

        // Holds the complete encrypted message only because cOut was closed above.
        return bOut.toByteArray();
    }

    /**
     * 压缩数据
     *
     * @param array 加密的原始数据
     * @return 返回压缩后的数据
     */
    private static byte[] compress(byte[] array) {
        // 压缩
        final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // 决定使用zip来压缩数据
        int algorithm = CompressionAlgorithmTags.ZIP;
        // The compressed packet that this generator writes is the content that encrypt later
        // encrypts.
        PGPCompressedDataGenerator cGen = new PGPCompressedDataGenerator(algorithm);

        // The streams are nested literal inside compressed, and they must be closed innermost
        // first.
        try {
            // 字节压缩流
            OutputStream cOut = cGen.open(bOut);

            // 文字数据生成器
            PGPLiteralDataGenerator ldGen = new PGPLiteralDataGenerator();
            // BINARY format with an empty file name, the exact input length and the current time
            // as the literal packet's date.
            OutputStream out = ldGen.open(cOut, PGPLiteralDataGenerator.BINARY, "", array.length, new Date());
            out.write(array);

            // 关闭流
            ldGen.close();
            // Closing the literal generator first ends the literal packet inside the compressed
            // stream; closing cGen then ends the compressed packet in bOut.
            cGen.close();
        } catch (IOException e) {
            throw new CryptoException(decode(0xaa,0x29,DATA[80]), e);
        }
        // The bytes are a complete compressed packet that wraps a literal packet.
        return bOut.toByteArray();
    }
    
    /**
     * 解密
     * -、获取解密的私钥
     * -、解密并读取数据
     *
     */
    public static byte[] decrypt(byte[] array, byte[] privateKeyData, char[] passphrase) {
        // Both stay null until the loop finds a packet whose key ID exists in the secret key data.
        PGPPrivateKey privateKey;
        PGPPublicKeyEncryptedData publicKeyEncryptedData;
        // 字节操作
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {

            // 字节输入流
            InputStream dataIn = new ByteArrayInputStream(array);
            // 字节解码流
            InputStream in = PGPUtil.getDecoderStream(dataIn);


            // 查找已加密的数据
            PGPEncryptedDataList enc = findEncryptedData(in);

            // 查找私钥
            Iterator<?> it = enc.getEncryptedDataObjects();

            // Explicit nulls make the loop condition and the later not-found check work.
            privateKey = null;
            publicKeyEncryptedData = null;

            // 遍历加密数据直到找到私钥
            while ((privateKey == null) && (it.hasNext())) {
                // The loop stops as soon as a key is found, so this variable still refers to the
                // packet matching privateKey; findPrivateKey parses the whole key data again for
                // every packet it tries.
                publicKeyEncryptedData = (PGPPublicKeyEncryptedData) it.next();
                // 发现私钥
                privateKey = findPrivateKey(privateKeyData, publicKeyEncryptedData.getKeyID(), passphrase);
            }

            // 未找到私钥
            if (privateKey == null) {
                // Reached when the list is empty or no packet's key ID is in the secret key data.
                throw new CryptoException(decode(0x145,DATA[0] + 1,DATA[44]));
            }

            // 探测解密数据流
            InputStream clear = publicKeyEncryptedData.getDataStream(
                    new JcePublicKeyDataDecryptorFactoryBuilder().setProvider(decode(DATA[166], 61, DATA[44]))
                            .setContentProvider(decode(DATA[166], 61, DATA[44])).build(privateKey));
            // Parses the decrypted plaintext packets one at a time.
            PGPObjectFactory plainFact = new PGPObjectFactory(clear);

            // 解密文件解码
            Object message = plainFact.nextObject();

            // 是否压缩文件
            if (message instanceof PGPCompressedData) {
                // Messages from encrypt are always compressed; this branch also accepts
                // uncompressed ones.
                PGPCompressedData cData = (PGPCompressedData) message;
                PGPObjectFactory pgpFact = new PGPObjectFactory(cData.getDataStream());

                // The first object inside the compressed packet replaces message, so the checks
                // below see the inner packet.
                message = pgpFact.nextObject();
            }

            // Only literal data is accepted as content; a signed message or any other object ends
            // in an exception.
            if (message instanceof PGPLiteralData) {
                int ch;
                PGPLiteralData ld = (PGPLiteralData) message;

                InputStream unc = ld.getInputStream();
                // Copies one byte at a time until read returns -1, which fully consumes the stream
                // before the integrity check.
                while ((ch = unc.read()) >= 0) {
                    out.write(ch);
                }

                // 验证完整性
                if (!publicKeyEncryptedData.isIntegrityProtected() || !publicKeyEncryptedData.verify()) {
                    // Data without an integrity packet is rejected as well as data that fails
                    // verification; verify needs the stream read to the end, which the loop above
                    // ensures.
                    throw new CryptoException(decode(DATA[166] + 1,DATA[195] + 1,DATA[34]));
                }
            } else if (message instanceof PGPOnePassSignatureList) {
                // One-pass signature lists, the start of signed messages, are not supported.
                throw new CryptoException(decode(DATA[92] - 1,DATA[44],DATA[47]));
            } else {
                // Covers any other object type, including a null from nextObject.
                throw new CryptoException(decode(0x75,DATA[32],DATA[34]));
            }
        } catch (PGPException | IOException e) {

            // Only PGPException and IOException are wrapped here; the CryptoExceptions thrown
            // above pass through unchanged because nothing in this block is declared to throw
            // them.
            throw new CryptoException(decode(0x130,0x29,DATA[80]), e);
        }

        // Holds the full plaintext only when every check above passed.
        return out.toByteArray();
    }

    /**
     * Reads objects in stream order, skips any that are not an encrypted-data list, and returns
     * the first list found; throws if the stream ends first.
     */
    @SuppressWarnings("unchecked")
    // 过程检查编码
    private static PGPEncryptedDataList findEncryptedData(
            InputStream in) {
        // Reads from the decoder stream, which accepts both armored and binary input.
        PGPObjectFactory pgpF = new PGPObjectFactory(in);

        try {
            // 首个对象
            Object o = pgpF.nextObject();

            // nextObject returns null at end of stream, which ends the loop and leads to the
            // exception below.
            while (o != null) {
                // 如果是已加密的数据，则直接返回数据
                if (o instanceof PGPEncryptedDataList) {
                    return (PGPEncryptedDataList) o;
                } else {
                    // 下个对象
                    o = pgpF.nextObject();
                }
            }
        } catch (IOException e) {

            throw new CryptoException(decode(0x130,0x29,DATA[80]));
        }

        // Reached only when the stream held no encrypted-data list.
        throw new CryptoException(decode(0xe4,DATA[129],DATA[80]));
    }

    /**
     * 读取公钥
     *
     * @param publicKeyData 公钥内容
     * @return 实际使用的公钥pgp
     */
    private static PGPPublicKey readPublicKey(byte[] publicKeyData) {
        // The decoder stream accepts both armored and binary key data.
        InputStream in;
        PGPPublicKeyRingCollection pgpPub;
        try {
            // 读取数据
            in = new ByteArrayInputStream(publicKeyData);
            // 字节控制解码核心流
            in = PGPUtil.getDecoderStream(in);
            // 读取公钥
            pgpPub = new PGPPublicKeyRingCollection(in);
        } catch (IOException | PGPException e) {
            throw new CryptoException(decode(0x116,0x24,DATA[80]), e);
        }

        // Walks every ring and every key in ring order and returns the first key marked for
        // encryption, which can be a subkey when the primary key cannot encrypt.
        Iterator<PGPPublicKeyRing> keyRingIters = pgpPub.getKeyRings();
        while (keyRingIters.hasNext()) {
            PGPPublicKeyRing keyRing = keyRingIters.next();

            Iterator<PGPPublicKey> keyIters = keyRing.getPublicKeys();
            while (keyIters.hasNext()) {
                PGPPublicKey key = keyIters.next();

                if (key.isEncryptionKey()) {
                    return key;
                }
            }
        }

        // offset is 191, and 191 & 0x59 is 25, so decode builds a 38-byte message starting at DATA
        // index 195.
        int offset = errorBase | 7;
        throw new IllegalArgumentException(decode(offset,offset & 0x59,DATA[40]));
    }

    /**
     * 查找私钥
     *
     * @param privateKeyData  私钥数据
     * @param keyID           密钥Id
     * @param passphrase      密钥口令
     * @return 密钥
     */
    private static PGPPrivateKey findPrivateKey(byte[] privateKeyData, long keyID, char[] passphrase) {
        // Stays null when the key ID is absent, which tells decrypt to try the next packet.
        PGPPrivateKey privateKey = null;

        try {
            // 私钥流
            InputStream in = new ByteArrayInputStream(privateKeyData);
            // 字节控制解码核心流
            in = PGPUtil.getDecoderStream(in);

            // 获取私钥集合
            PGPSecretKeyRingCollection secret = new PGPSecretKeyRingCollection(in);
            // 按密钥Id查找
            PGPSecretKey pgpKey = secret.getSecretKey(keyID);

            // 没有找到密钥
            if (pgpKey == null) {
                // A missing key is not an error here; decrypt decides after trying every packet.
                return null;
            }

            // 验证密钥的password
            PBESecretKeyDecryptor decryptor = new JcePBESecretKeyDecryptorBuilder(
                    new JcaPGPDigestCalculatorProviderBuilder()
                            .setProvider(decode(DATA[166], 61, DATA[44])).build())
                    .setProvider(decode(DATA[166], 61, DATA[44])).build(passphrase);

            // A wrong passphrase makes this throw a PGPException, which the catch below wraps.
            privateKey = pgpKey.extractPrivateKey(decryptor);
        } catch (PGPException | IOException e) {
            // The original exception is kept as the cause.
            throw new CryptoException(decode(DATA[44],DATA[44] | 0x25,DATA[80]), e);
        }

        return privateKey;
    }

    // 从 DATA 中还原字符串
    private static String decode(int offset, int lengthKey, int initial) {
        // The first byte is 83 - initial; each later byte adds DATA[index] - 2 to the previous
        // one, reading DATA upward from offset + 4.
        byte[] source = DATA;
        byte b = (byte) (83 - initial);
        // The length is 63 - lengthKey, so lengthKey must be below 63; for example lengthKey 61
        // gives two bytes, 83 - initial and then that value plus DATA[offset + 4] - 2.
        byte[] result = new byte[(63 - lengthKey)];
        int index = offset + 4;
        int position = 0;
        while (true) {
            result[position] = b;
            position++;
            if (position == result.length) {
                // With a high byte of 0 this String constructor maps each byte to a char from 0 to
                // 255; intern returns one shared instance for equal results.
                return new String(result, 0).intern();
            }
            // The cast to byte wraps the sum into the range -128 to 127.
            b = (byte) ((b + source[index]) - 2);
            index++;
        }
    }
}
