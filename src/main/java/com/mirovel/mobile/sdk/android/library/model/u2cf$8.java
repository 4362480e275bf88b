package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ReadTokenHandler;

/**
 * Continues after the read done while the current PIN is checked.
 */
final class u2cf$8 implements ReadTokenHandler {

  final char[] pin;
  final MirovelAuthorizationHandler authorizationHandler;
  final boolean isChangePinRequest;
  final AuthorizationManager this$0;

  u2cf$8(final AuthorizationManager c, final char[] pin, final MirovelAuthorizationHandler authorizationHandler,
         final boolean isChangePinRequest) {
    super();
    this$0 = c;
    this.pin = pin;
    this.authorizationHandler = authorizationHandler;
    this.isChangePinRequest = isChangePinRequest;
  }

  public final void readSuccess() {
    // Sends a request using the registration data and a decoded fixed value. The PIN and the
    // change flag move on to u2cf$9.
    this$0.pinManager.requestTokenWithRefresh(this$0.registrationManager.getClientCredentials(), AuthorizationManager.decode(-AuthorizationManager.ENCODED[4], 56, AuthorizationManager.decodeSeed & 0x3d),
        new u2cf$9(this$0, authorizationHandler,
            isChangePinRequest, pin, authorizationHandler));
  }

  public final void readException(Exception ex) {
    // Read failures are handed to the caller as an exception with no retry.
    authorizationHandler.authorizationException(ex);
  }

}
