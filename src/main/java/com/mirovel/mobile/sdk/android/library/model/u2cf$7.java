package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;

/**
 * Checks the current PIN the user entered.
 */
final class u2cf$7 implements MirovelPinProvidedHandler {

  /**
   * True only from u2cf$6; then a successful check leads to creating a new PIN.
   */
  final boolean isChangePinRequest;
  final MirovelAuthorizationHandler authorizationHandler;
  final AuthorizationManager this$0;

  u2cf$7(AuthorizationManager c, final MirovelAuthorizationHandler authorizationHandler, final boolean isChangePinRequest) {
    super();
    this.this$0 = c;
    this.authorizationHandler = authorizationHandler;
    this.isChangePinRequest = isChangePinRequest;
  }

  public final void onPinProvided(final char[] currentPin) {
    final TokenManager pinManager = this$0.pinManager;
    // The PIN is passed on through u2cf$8 because later steps need it after this check.
    pinManager.readRefreshToken(currentPin, new TokenManager$6(pinManager, new u2cf$8(this$0, currentPin,
        authorizationHandler, isChangePinRequest)));
  }
}
