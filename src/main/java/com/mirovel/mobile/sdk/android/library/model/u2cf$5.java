package com.mirovel.mobile.sdk.android.library.model;

import java.util.Arrays;

import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.utils.AuthorizationUrlBuilder;
import com.mirovel.mobile.sdk.android.library.utils.StateGenerator;

final class u2cf$5 implements ClientConfigHandler {

  final InitAuthorizationHandler initAuthorizationHandler;

  final String[] scopes;

  final MirovelAuthorizationHandler authorizationHandler;

  final AuthorizationManager this$0;

  u2cf$5(AuthorizationManager c, final InitAuthorizationHandler initAuthorizationHandler, final String[] scopes,
         final MirovelAuthorizationHandler authorizationHandler) {
    super();
    this.this$0 = c;
    this.initAuthorizationHandler = initAuthorizationHandler;
    this.scopes = scopes;
    this.authorizationHandler = authorizationHandler;
  }

  /**
   * Builds the authorization URL after client config is fetched.
   */
  public final void clientConfigSuccess() {
    // A fresh state is stored before the URL is built, so handleRedirect compares against the
    // value sent in this request.
    this$0.state = new StateGenerator().generate();

    String scopeList;

    if (this$0.configModel.shouldGetIdToken()) {
      // copyOf leaves the caller's array unchanged and adds one slot for the extra scope.
      final String[] extendedScopes = Arrays.copyOf(scopes, scopes.length + 1);
      extendedScopes[extendedScopes.length - 1] = AuthorizationManager.decode(AuthorizationManager.decodeSeed & 0x3d, 53, 20);
      scopeList = PinValidator.joinScopes(extendedScopes);
    } else {
      scopeList = PinValidator.joinScopes(scopes);
    }

    // The URL carries the base URL, the response type, the client id, the redirect URI, the
    // scopes and the state.
    initAuthorizationHandler.initAuthorization(new AuthorizationUrlBuilder().setBaseUrl(this$0.configModel.getBaseUrl()).setDefaultResponseType().setClientId(this$0.registrationManager.getClientCredentials().getClientId()).setRedirectUri(
        this$0.buildRedirectUri()).setScope(scopeList).setState(this$0.state).build());
  }

  public final void clientConfigError() {
    authorizationHandler.authorizationClientConfigFailed();
  }

}
