package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.u2bc;

/**
 * Resumes authorization once client registration finishes.
 */
final class u2cf$4 implements com.mirovel.mobile.sdk.android.library.handlers.aux {

  final String[] scopes;

  final MirovelAuthorizationHandler authorizationHandler;

  final u2bc initAuthorizationHandler;

  final u2cf this$0;

  u2cf$4(final u2cf c, final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
         final u2bc initAuthorizationHandler) {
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
