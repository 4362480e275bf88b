/*
 * Works around random-number generation on Android up to API level 18. On API 16 to 18 it first
 * passes a seed to a static method of a class found by reflection and checks that a second
 * reflective call returns 1024. Then, on any version up to 18, it installs LinuxPrngProvider first
 * and checks that both new SecureRandom() and SecureRandom.getInstance resolve to it. LinuxPrngSpi
 * reads bytes from the file in URANDOM_FILE and writes seeds to it, through streams shared by all
 * instances. Those seeds join time, process and user IDs with a build-derived value fixed in the
 * static initializer.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

public final class PrngFix {
  private PrngFix() {

  }

  public static void applyFix() {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      try {
        // Seeds a class looked up by reflection and checks the value it reports back.
        final Class targetClass = Class.forName(decode(121, 45, 64));
        // The null receiver requires a static method. The byte[] is passed as the single argument,
        // because an array of a primitive type is not spread as varargs.
        targetClass.getMethod(decode(217, 4, 35), byte[].class).invoke(null, generateSeed());
        // Reflection unboxes the Integer 1024 and widens it to the long parameter. The cast
        // requires the method to return an int.
        int output = (Integer) Class.forName(decode(121, 45, 64)).getMethod(decode(0, 9, 35), String.class, long.class)
            .invoke(null, decode(50, 7, 0), 1024);

        //Check output
        if (output != 1024) {
          // Thrown inside the try, so it reaches the caller wrapped in the SecurityException
          // below.
          throw new IOException(decode(285, 44, 38) + output);
        }
      } catch (final Exception e) {
        throw new SecurityException(decode(209, 22, 23), e);
      }
    }

    // Installs the own provider in front and verifies that it is used.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      // getProviders returns null when no provider matches the filter, which is why null is tested
      // before length.
      final Provider[] providers = Security.getProviders(decode(237, 16, 36));
      // Only the first provider is checked, since that is the one lookups prefer.
      final boolean fixedNeeded = providers == null || providers.length < 1 || !LinuxPrngProvider.class.equals(providers[0].getClass());

      if (fixedNeeded) {
        Security.insertProviderAt(new LinuxPrngProvider(), 1);
      }

      // The no-argument constructor takes the most preferred provider, so this check fails unless
      // LinuxPrngProvider ended up first.
      final SecureRandom random = new SecureRandom();
      if (!LinuxPrngProvider.class.equals(random.getProvider().getClass())) {
        throw new SecurityException(decode(354, 40, 63) + random.getProvider().getClass());
      }

      try {
        // Repeats the check for lookup by algorithm name.
        final SecureRandom secureRandom = SecureRandom.getInstance(decode(39, 3, 36));
        if (!LinuxPrngProvider.class.equals(secureRandom.getProvider().getClass())) {
          throw new SecurityException(decode(183, 58, 36) + secureRandom.getProvider().getClass());
        }
      } catch (final NoSuchAlgorithmException e) {
        throw new SecurityException(decode(306, 17, 36), e);
      }
    }
  }

  /**
   * JCA creates the SPI from the class name registered by put. For that reason LinuxPrngSpi has to
   * stay public, static and constructible without arguments.
   */
  static class LinuxPrngProvider extends Provider {

    public LinuxPrngProvider() {
      super(decode(6, 11, 1), 1.0, decode(68, 0, 54));
      put(decode(14, 18, 13), LinuxPrngSpi.class.getName());
      put(decode(34, 18, 27), decode(-1, 18, 0));
    }

    // Rebuilds an encoded string from the delta table.
    private static String decode(int A, int B, int C) {
      // Builds C + 8 characters starting at B + 65, adding data[index] for each next one. index
      // starts at A + 4 but is bumped before the first read, so the first delta used is data[A +
      // 5].
      byte[] data = {40, -41, 29, 43, 28, -9, 14, 3, -22, 17, -13, 29, 5, 7, 3, -40, 2, -4, -7, 18, -2, 18, -3, -13, -19, 15, 13, -10, 11, -2, -63, 37, -11, -7, -16, 31, 2, -4, -7, 18, -2, 18, -3, -13, -19, 15, 13, -10, 11, -2, -63, 37, -11, -7, -16, 31, 2, -4, -7, -39, 41, 36, 3, -4, -7, 8, -8, 9, 6, -15, -1, -27, 37, -33, 44, 29, 5, 7, 3, -75, 70, -3, -11, -2, 6, -3, 3, -6, -67, 82, -17, 13, -10, 11, -2, -77, 78, 7, -8, -11, 3, 13, -82, 80, 2, -3, 7, -13, -5, 1, 13, -82, 84, -12, -7, 19, -84, 85, -2, -14, 14, -83, 15, 53, 1, 17, -71, 70, -3, -17, 13, -10, 11, -2};
      int value = B + 65;
      int length = C + 8;
      int index = A + 4;
      byte[] result = new byte[length];
      int last = length - 1;
      int position = 0;
      while (true) {
        result[position] = (byte) value;
        index++;
        if (position == last) {
          return new String(result, 0).intern();
        }
        value = value + data[index];
        position++;
      }
    }
  }

  /**
   * Instances share the static streams, whose creation is guarded by sLock, while mSeeded is
   * tracked per instance.
   */
  public static class LinuxPrngSpi extends SecureRandomSpi {

    private static final File URANDOM_FILE;

    private static final Object sLock;

    /**
     * Opened lazily on first use and then kept open for the life of the process.
     */
    private static DataInputStream sUrandomIn;

    private static OutputStream sUrandomOut;

    /**
     * Set after the first seeding attempt whether or not the write succeeded, so a failed write is
     * not retried.
     */
    private boolean mSeeded;

    @Override
    protected void engineSetSeed(final byte[] bytes) {
      try {
        final OutputStream out;
        synchronized (sLock) {
          out = getUrandomOutputStream();
        }
        out.write(bytes);
        out.flush();
      } catch (final IOException e) {
        // A failed write only logs a warning, so seeding is best effort and reads still go ahead.
        Log.w(PrngFix.class.getSimpleName(), decode(0, 59, 0) + URANDOM_FILE);
      } finally {
        mSeeded = true;
      }
    }

    @Override
    protected void engineNextBytes(final byte[] bytes) {
      // The first request on an unseeded instance writes generateSeed output to the file before
      // reading.
      if (!mSeeded) {
        // Mix in the device- and invocation-specific seed.
        engineSetSeed(generateSeed());
      }

      try {
        final DataInputStream in;
        synchronized (sLock) {
          in = getUrandomInputStream();
        }
        // Locking the shared stream itself keeps two concurrent readFully calls from interleaving
        // their bytes.
        synchronized (in) {
          // readFully blocks until the whole array is filled. It throws EOFException, an
          // IOException, if the stream ends first.
          in.readFully(bytes);
        }
      } catch (final IOException e) {
        throw new SecurityException(decode(0, 0, 4) + URANDOM_FILE, e);
      }
    }

    @Override
    protected byte[] engineGenerateSeed(final int size) {
      // A negative size throws NegativeArraySizeException. A size of 0 returns an empty array,
      // though it may still trigger the first seeding.
      final byte[] seed = new byte[size];
      engineNextBytes(seed);
      return seed;
    }

    private DataInputStream getUrandomInputStream() {
      synchronized (sLock) {
        if (sUrandomIn == null) {
          try {
            sUrandomIn = new DataInputStream(new FileInputStream(URANDOM_FILE));
          } catch (final IOException e) {
            throw new SecurityException(decode(0, 14, 9) + URANDOM_FILE + decode(38, 36, 12), e);
          }
        }
        return sUrandomIn;
      }
    }

    private OutputStream getUrandomOutputStream() throws IOException {
      synchronized (sLock) {
        if (sUrandomOut == null) {
          // FileNotFoundException from opening propagates to engineSetSeed, which only logs it.
          sUrandomOut = new FileOutputStream(URANDOM_FILE);
        }
        return sUrandomOut;
      }
    }

    static {
      URANDOM_FILE = new File(decode(23, 25, 12));
      sLock = new Object();
    }

    // Rebuilds an encoded string from the delta table.
    private static String decode(int A, int B, int C) {
      // Builds 24 - C characters starting at 70 - A. index starts at 62 - B and is bumped before
      // each read, and each next value is the previous plus data[index] minus 2.
      byte[] data = {88, 86, -14, -49, 29, 10, 5, -5, 1, -66, 86, -3, -77, 79, -2, 17, -86, 85, -12, 2, 1, -66, 75, 7, 8, -3, -77, 72, 11, 5, -80, 84, -11, -2, 5, 7, 7, -5, 55, 3, 19, -69, 72, -1, -15, 15, -8, 13, 0, 29, 10, 5, -5, 1, -66, 86, -3, -77, 81, 3, -9, 11, -76, 29, 10, 5, -5, 1, -66, 86, -3, -77, 84, -11, -2, 5, -66, 72, 14, -1, 0, -75};
      int length = 24 - C;
      int value = 70 - A;
      int index = 62 - B;
      byte[] result = new byte[length];
      int position = 0;
      while (true) {
        index++;
        result[position++] = (byte) value;

        if (position == length) {
          return new String(result, 0).intern();
        }
        value = value + data[index] - 2;
      }
    }

  }

  /**
   * With a build seed of n bytes, the result is 24 + n bytes: two longs of 8, two ints of 4, then
   * the seed.
   */
  private static byte[] generateSeed() {
    try {
      final ByteArrayOutputStream seedBuffer = new ByteArrayOutputStream();
      final DataOutputStream seedBufferOut = new DataOutputStream(seedBuffer);
      seedBufferOut.writeLong(System.currentTimeMillis());
      seedBufferOut.writeLong(System.nanoTime());
      seedBufferOut.writeInt(android.os.Process.myPid());
      seedBufferOut.writeInt(android.os.Process.myUid());
      seedBufferOut.write(seed);
      seedBufferOut.close();
      return seedBuffer.toByteArray();
    } catch (final IOException e) {
      throw new SecurityException(decode(72, 18, 23), e);
    }
  }

  private static final byte[] seed;

  private static byte[] buildSeed() {
    try {

      final StringBuilder sb = new StringBuilder();
      final String fingerprint = Build.FINGERPRINT;
      // Null parts are skipped. If both are null, the seed is an empty array and generateSeed adds
      // only times and IDs.
      if (fingerprint != null) {
        sb.append(fingerprint);
      }
      final String fieldValue = readBuildField();
      if (fieldValue != null) {
        sb.append(fieldValue);
      }
      // getBytes with a charset name throws UnsupportedEncodingException if that charset is
      // unknown.
      return sb.toString().getBytes(decode(310, 0, 38));
    } catch (final UnsupportedEncodingException e) {
      throw new RuntimeException(decode(27, 23, 38));
    }
  }

  private static String readBuildField() {
    try {
      // Reads a public static field by name with a null receiver. Any failure, such as the field
      // not existing on this API level, gives null.
      return (String) Build.class.getField(decode(32, 1, 36)).get(null);
    } catch (final Exception ignored) {
      return null;
    }
  }

  static {
    seed = buildSeed();
  }

  // Rebuilds an encoded string from the delta table.
  private static String decode(int A, int B, int C) {
    // Builds B + 5 characters starting at C + 47. index starts at 357 - A and is bumped before
    // each read, and each next value is the previous minus data[index] minus 1.
    byte[] data = {97, 106, 29, 95, 8, -19, 86, -52, -19, 1, -19, 2, 12, 18, -16, -14, 9, -12, 1, 68, -2, 8, -67, 0, -3, -9, 5, 0, 67, -67, -24, 88, -88, 4, 2, 0, 6, 70, -49, -35, 2, -8, 12, 4, -2, -14, 55, 25, 0, 13, 24, -12, 10, 6, 15, -32, -3, 3, 6, 38, -79, -2, -6, 83, -66, -22, 20, -9, -4, 10, -2, -11, 6, -26, 8, -20, 7, 10, 1, -18, 14, 0, 67, -79, -8, 7, 10, -4, -14, 81, -80, 8, 69, -67, -24, 4, 14, -15, 82, -83, 12, 3, -4, 67, -71, -13, 2, 1, 76, -45, -30, -6, -8, -4, 87, -49, -3, 3, 6, 12, 25, -19, 1, -19, 2, 12, 18, -16, -14, 9, -12, 1, 62, -38, 10, 6, 15, -32, -3, 3, 6, 16, -14, 9, -28, -21, 13, -1, 0, -28, -9, -4, 6, 0, 67, -85, 4, 78, -84, 13, -1, 0, 67, -48, -34, 10, -10, 26, -1, 6, 43, -49, -3, 3, 6, -19, 1, -19, 2, 12, 18, -16, -14, 9, -12, 1, 62, -58, 1, -16, 42, -38, -6, -2, 18, -14, 10, -3, 60, 5, -50, 10, 6, 15, -32, -3, 3, 6, 36, -8, 8, -67, 0, -3, -9, 5, 0, 67, -67, -24, 88, -88, 4, 2, 0, 6, 70, -49, -35, 2, -8, 12, 4, -2, -14, 55, 25, -4, 10, 56, -52, -16, 14, -3, -6, 2, 54, -59, 6, -18, 4, -3, 0, -12, 74, -75, 9, 8, -16, 69, -67, -3, 2, -8, 12, 4, -2, -14, 67, -61, -10, -1, 13, 54, -33, -20, -20, 10, -14, 16, 33, -48, -8, 8, -5, 4, -28, -9, -4, 6, 0, 67, -85, 4, 78, -72, 1, -10, 8, -14, 16, -20, 14, 68, -84, 13, -1, 0, -54, -2, -18, 70, -71, 2, 16, -14, 9, -12, 1, 10, 6, 15, -32, -3, 3, 6, 13, -14, 8, 7, -12, 0, 13, 24, -12, 23, -70, -10, 10, -13, 10, -6, -6, 6, 70, -79, -2, -6, 83, -84, -3, 4, -1, 0, -4, -3, 14, 0, 16, -14, 9, -28, -14, -4, 13, -4, 4, -8, -4, -4, 6};
    int value = C + 47;
    int index = 357 - A;
    int length = B + 5;
    byte[] result = new byte[length];
    int last = length - 1;
    int position = 0;
    while (true) {
      index++;
      result[position] = (byte) value;
      if (position == last) {
        return new String(result, 0).intern();
      }
      position++;
      value = value - data[index] - 1;
    }
  }
}
