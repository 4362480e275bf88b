package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

/**
 * Resumes authorization once client registration finishes.
 */
final class u2cf$4 implements ClientRegistrationHandler {

  final String[] scopes;

  final MirovelAuthorizationHandler authorizationHandler;

  final InitAuthorizationHandler initAuthorizationHandler;

  final AuthorizationManager this$0;

  u2cf$4(final AuthorizationManager c, final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
         final InitAuthorizationHandler initAuthorizationHandler) {
    super();
    this.this$0 = c;
    this.scopes = scopes;
    this.authorizationHandler = authorizationHandler;
    this.initAuthorizationHandler = initAuthorizationHandler;
  }

  public final void registrationSuccess() {
    // This re-enters authorize, so registrationManager.ˊ() must become false after success;
    // otherwise registration repeats without end.
    this$0.authorize(scopes, authorizationHandler, initAuthorizationHandler);
  }

  public final void registrationError() {
    authorizationHandler.authorizationErrorClientRegistrationFailed();
  }
}
