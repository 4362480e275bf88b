package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

/**
 * Fetches client config before asking for the current PIN in a change-PIN flow.
 */
final class u2cf$6 implements ClientConfigHandler {

  final MirovelAuthorizationHandler authorizationHandler;

  final AuthorizationManager this$0;

  u2cf$6(AuthorizationManager c, final MirovelAuthorizationHandler authorizationHandler) {
    super();
    this.this$0 = c;
    this.authorizationHandler = authorizationHandler;
  }

  public final void clientConfigSuccess() {
    DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new u2cf$7(this$0,
        authorizationHandler, true));
  }

  /**
   * A config failure does not stop the flow: the same prompt opens as on success.
   */
  public final void clientConfigError() {
    DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new u2cf$7(this$0,
        authorizationHandler, true));
  }
}
