package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.TokenStorageHandler;

/**
 * Stores the refreshed token under the old PIN during a change-PIN flow.
 */
final class u2cf$10 implements TokenStorageHandler {

  final AuthorizationManager this$0;

  u2cf$10(final AuthorizationManager c) {
    this.this$0 = c;
  }

  public final void storageSuccess() {
  }

  public final void storageError() {
    this$0.authorizationHandler.authorizationError();
  }
}
