package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

/**
 * Runs when the request made after the PIN check succeeds.
 */
final class u2cf$9 extends com.mirovel.mobile.sdk.android.library.handlers.AuthorizationTokenRequestHandler {

  final boolean isChangePinRequest;
  final char[] pin;

  final MirovelAuthorizationHandler authorizationHandler;

  final AuthorizationManager this$0;

  u2cf$9(final AuthorizationManager c, final MirovelAuthorizationHandler authorizationHandler,
         final boolean isChangePinRequest, final char[] pin,
         final MirovelAuthorizationHandler authorizationHandler2) {
    // The same handler is passed twice, once to the base class and once to the field.
    super(authorizationHandler);
    this$0 = c;
    this.isChangePinRequest = isChangePinRequest;
    this.pin = pin;
    this.authorizationHandler = authorizationHandler2;
  }

  public final void requestSuccess() {
    if (isChangePinRequest) {
      // In a change-PIN flow the old PIN is handed to pinManager first, then the create-PIN dialog
      // asks for the new one.
      this$0.pinManager.storeTokens(pin, new u2cf$10(this$0));
      DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new u2cf$2(this$0));
    } else {
      this$0.pinManager.storeTokens(pin, new u2cf$3(this$0,
          authorizationHandler));
    }
  }
}
