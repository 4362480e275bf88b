package com.mirovel.mobile.sdk.android.library.model.entity;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class BundleEntity {

  private String transactionId;
  private String secondaryValue;

  /**
   * If the JSON is malformed, the exception is only printed and the constructor still returns. The
   * fields then stay null. Only the transaction id has a getter.
   */
  public BundleEntity(Bundle bundle) {
    try {
      JSONObject jsonBundle = new JSONObject(bundle.getString(decode(10, 1, 11).intern()));
      transactionId = jsonBundle.getString(decode(0, 0, 8).intern());
      secondaryValue = jsonBundle.getString(decode(7, 0, 0).intern());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public
  final String getTransactionId() {
    return transactionId;
  }

  // Rebuilds an encoded string from the delta table.
  private static String decode(int A, int B, int C) {
    byte[] data = {66, 25, 50, -124, 11, -2, 5, -16, 8, 5, -9, -9, 20, -3, -18, 12, 4, -19, 1, 16, -12, 5, -2, -16, 9, -6, -9, -9, 13, -9, 13, -1, -19, 5, -3};
    // Each character is the previous one plus the table entry plus one. decode(7, 0, 0) yields 17
    // - 7 = 10 characters.
    int length = 17 - A;
    int index = 25 - 2 * C;
    int value = 111 - B * 12;
    byte[] result = new byte[length];
    int position = 0;
    while (true) {
      result[position] = (byte) value;
      position++;
      index++;
      if (position == length) {
        return new String(result, 0);
      }
      value = value + data[index] + 1;
    }
  }
}
