/*
 * Shows a confirmation dialog through the dialog the selector returns for the notification type,
 * with button labels chosen by that type, and maps the alert's clicks onto the handler. A selector
 * must be set before showDialog or setContext is called, since both use it without a null check.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

public class ConfirmationDialogBase implements ConfirmationDialog {

  private ConfirmationDialogSelector selector;

  public void setConfirmationDialogSelector(ConfirmationDialogSelector selector) {
    this.selector = selector;
  }

  @Override
  public void showDialog(final String message, final String notificationType, final ConfirmationDialogHandler confirmationDialogHandler) {
    String positiveText = decode(0, 8, 0);
    String negativeText = decode(27, 10, 3);


    // Calling equals on notificationType means a null type throws NullPointerException. Only one
    // type swaps both labels.
    if (notificationType.equals(decode(24, 2, 32))) {
      positiveText = decode(31, 9, 11);
      negativeText = decode(13, 0, 19);
    }


    // Positive clicks call confirmed and negative clicks call canceled. The title is passed as
    // null.
    selector.selectConfirmationDialog(notificationType)
        .showAlert(null, message, positiveText, negativeText,
            new AlertInterface.AlertHandler() {
              @Override
              public void alertPositiveClick() {
                confirmationDialogHandler.confirmed();
              }

              @Override
              public void alertNegativeClick() {
                confirmationDialogHandler.canceled();
              }
            });
  }

  public void setContext(Context context) {
    selector.setContext(context);
  }


  // Rebuilds an encoded string from the delta table.
  private static String decode(int A, int B, int C) {
    // Builds 14 - B characters starting at C + 65. Each next value adds data[index] minus 3,
    // reading from index 35 - A onward.
    byte[] data = {97, -92, -114, -125, 38, -5, 5, 8, 36, 12, 14, 23, 2, -9, 0, 12, 9, -8, -3, 1, 22, -12, 23, 4, 13, -80, 76, 13, -80, 81, 4, 8, -81, 80, -5, 37, 3, 5, 14, 7};
    int position = 0;
    int index = 35 - A;
    int length = 14 - B;
    int value = C + 65;
    byte[] result = new byte[length];
    while (true) {
      result[position++] = (byte) value;
      if (position == length) {
        return new String(result, 0).intern();
      }
      value = value + data[index] - 3;
      index++;
    }
  }
}
