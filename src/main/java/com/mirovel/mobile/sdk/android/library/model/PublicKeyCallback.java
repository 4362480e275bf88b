/*
 * Handles the server's answer to the public-key request in the enrollment flow. On success it
 * writes the server's public key and the Gson JSON of the locally generated key pair into the same
 * preferences file EnrollmentManager reads, and only then calls acknowledgeEnrollment. That order
 * means the keys are already stored when the acknowledgement starts. On failure it uses
 * EnrollmentManager's shared parseError and handleErrorResponse path, so the handler hears about
 * the error exactly once.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.EncryptionHandshake;
import com.mirovel.mobile.sdk.android.library.model.entity.EnrollmentErrorResponse;
import com.mirovel.mobile.sdk.android.library.utils.PgpKeyPair;
import com.mirovel.mobile.sdk.android.library.utils.SharedPreferencesManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class PublicKeyCallback implements Callback<EncryptionHandshake> {

  /**
   * Source bytes for this class's decodeString, read from the position given by its second
   * argument.
   */
  private static final byte[] ENCODED_DATA = new byte[]
      {68, -71, -44, 119, -12, 0, 1, -12, -9, 18, -15, 3, -23, 23, -20, 12, -11, -12, 11, -16, -7, 14, -16, 16, -20, -8, 16, -13, 0, 3, 1, -15, 3, -23};
  private static int decodeSeed = 15;
  /**
   * Pair created in EnrollmentManager.requestPublicKey; it is kept here because it is persisted
   * only after the server accepts the public key.
   */
  final PgpKeyPair keyPair;
  final EnrollmentManager enrollmentManager;
  final EncryptionHandshake encryptionHandshake;
  final MirovelMobileAuthEnrollmentHandler handler;

  PublicKeyCallback(final EnrollmentManager enrollmentManager, final PgpKeyPair keyPair,
                    final EncryptionHandshake encryptionHandshake, final MirovelMobileAuthEnrollmentHandler handler) {
    this.enrollmentManager = enrollmentManager;
    this.keyPair = keyPair;
    this.encryptionHandshake = encryptionHandshake;
    this.handler = handler;
  }

  @Override
  public final void success(final EncryptionHandshake param, final Response response) {
    final SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(enrollmentManager.context, EnrollmentManager.decodeString(61, -EnrollmentManager.STRING_DATA[10], 37));
    // Preference keys come from this class's own decodeString, while the file name comes from
    // EnrollmentManager's.
    sharedPreferencesManager.putString(decodeString(ENCODED_DATA[5], -ENCODED_DATA[27], ENCODED_DATA[5]).intern(), param.getServerPublicKey());
    sharedPreferencesManager.putString(decodeString(ENCODED_DATA[6], -ENCODED_DATA[6], ENCODED_DATA[6]).intern(), new Gson().toJson(keyPair));
    enrollmentManager.acknowledgeEnrollment(encryptionHandshake.getIdentifier(), handler);
  }

  @Override
  public final void failure(final RetrofitError retrofitError) {
    final EnrollmentErrorResponse errorResponse = EnrollmentManager.parseError(retrofitError, handler);
    if (errorResponse != null) {
      EnrollmentManager.handleErrorResponse(handler, errorResponse);
    }
  }

  // Decodes an obfuscated string from ENCODED_DATA.
  private static String decodeString(final int i, int index, final int i1) {
    final byte data[] = ENCODED_DATA;
    index += 4;
    // Output length is 17 - 2 * i, so i = 0 gives 17 bytes and i = 8 gives 1, while i = 9 or more
    // makes the array size negative and throws.
    final int length = 17 - 2 * i;
    // The first byte is 115 - 16 * i1.
    int value = 115 - (i1 << 4);
    final byte abyte1[] = new byte[length];
    int pos = 0;
    int previous = 0;
    int delta = 0;
    boolean write;
    // ENCODED_DATA is a static array, so this takes the else branch and the loop starts by
    // writing.
    if (data == null) {
      previous = value;
      delta = length;
      write = false;
    } else {
      write = true;
    }
    // Alternates between two steps: write the current value, then compute the next one as the
    // previous value minus data[index] minus 3. Since index is increased by 4 at entry and by 1
    // before each read, the first delta comes from data[index + 5] of the original argument.
    do {
      if (write) {
        abyte1[pos++] = (byte) value;
        index++;
        if (pos == length) {
          return new String(abyte1, 0);
        }
        previous = value;
        delta = data[index];
        write = false;
      } else {
        value = previous - delta - 3;
        write = true;
      }
    } while (true);
  }
}
