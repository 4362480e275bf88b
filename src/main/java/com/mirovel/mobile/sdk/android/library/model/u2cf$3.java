package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenStorageHandler;

/**
 * Reports the end of authorization once the tokens are stored under the PIN.
 */
final class u2cf$3 implements TokenStorageHandler {

  final MirovelAuthorizationHandler authorizationHandler;
  final AuthorizationManager this$0;

  u2cf$3(final AuthorizationManager c, final MirovelAuthorizationHandler authorizationHandler) {
    this.this$0 = c;
    this.authorizationHandler = authorizationHandler;
  }

  public final void storageSuccess() {
    authorizationHandler.authorizationSuccess();
  }

  public final void storageError() {
    authorizationHandler.authorizationError();
  }
}
