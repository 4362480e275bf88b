package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

/**
 * Runs when the request from handleRedirect succeeds.
 */
final class u2cf$11 extends com.mirovel.mobile.sdk.android.library.handlers.AuthorizationTokenRequestHandler {

  final AuthorizationManager this$0;

  u2cf$11(AuthorizationManager this$0, final MirovelAuthorizationHandler authorizationHandler) {
    super(authorizationHandler);
    this.this$0 = this$0;
  }

  public final void requestSuccess() {
    // When pinManager.ˎ() holds, the user must create a PIN before success is reported. Otherwise
    // success is reported at once.
    if (this$0.pinManager.canRefresh()) {
      DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new u2cf$2(this$0));
    } else {
      this$0.authorizationHandler.authorizationSuccess();
    }
  }
}
