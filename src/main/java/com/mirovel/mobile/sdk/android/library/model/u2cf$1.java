package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ClientValidationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

/**
 * Continues authorization once the stored client credentials are validated.
 */
final class u2cf$1 implements ClientValidationHandler {

  final String[] scopes;
  final MirovelAuthorizationHandler authorizationHandler;
  final InitAuthorizationHandler initAuthorizationHandler;
  final AuthorizationManager this$0;

  u2cf$1(final AuthorizationManager c, final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
         final InitAuthorizationHandler initAuthorizationHandler) {
    this.this$0 = c;
    this.scopes = scopes;
    this.authorizationHandler = authorizationHandler;
    this.initAuthorizationHandler = initAuthorizationHandler;
  }

  public final void validationSuccess() {
    this$0.clientConfigManager.fetchClientConfig(new u2cf$5(this$0, initAuthorizationHandler, scopes, authorizationHandler));
  }

  /**
   * The credentials were cleared, so authorize registers anew.
   */
  public final void validationError() {
    this$0.authorize(scopes, authorizationHandler, initAuthorizationHandler);
  }

  public final void validationLoopDetected() {
    authorizationHandler.authorizationErrorClientRegistrationFailed();
  }
}
