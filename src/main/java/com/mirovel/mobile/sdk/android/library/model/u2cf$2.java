package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

/**
 * Receives a newly entered PIN from the create-PIN dialog.
 */
final class u2cf$2 implements MirovelPinProvidedHandler {

  final AuthorizationManager this$0;

  u2cf$2(AuthorizationManager this$0) {
    super();
    this.this$0 = this$0;
  }

  public final void onPinProvided(final char[] pin) {
    final PinValidator pinValidator = new PinValidator(this$0.clientConfigManager.getClientConfig());

    // The validator is given the create-PIN dialog, so a rejected PIN goes no further here and the
    // flow stops until the dialog calls back again.
    if (pinValidator.validate(pin, DialogProvider.getInstance().getMirovelCreatePinDialog())) {
      this$0.pinManager.storeTokens(pin, new u2cf$3(this$0,
          this$0.authorizationHandler));
    }
  }
}
