/*
 * Drives an authorization flow against a remote service and the PIN handling that follows on the
 * device. authorize either registers the client, asks for the current PIN to refresh stored
 * tokens, or validates the client and fetches client config, then hands the caller a URL that
 * carries a fresh state; handleRedirect later checks that state and requests tokens. Nested
 * callbacks chain these asynchronous steps, each holding the manager, while the manager's
 * authorizationHandler and state fields are shared across them. Fixed strings such as query
 * parameter names and the redirect host are rebuilt at runtime by decode from the ENCODED table.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ChangePinAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientValidationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.handlers.ReadTokenHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenStorageHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenRequest;
import com.mirovel.mobile.sdk.android.library.utils.AuthorizationUrlBuilder;
import com.mirovel.mobile.sdk.android.library.utils.StateGenerator;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import java.util.Arrays;

public final class AuthorizationManager {

  /**
   * Two decode calls take decodeSeed & 0x3d as an argument, and 78 & 0x3d is 12. Because this
   * field is static and not final, changing it changes the strings those calls build for every
   * instance.
   */
  static int decodeSeed = 78;

  final TokenManager pinManager;
  final ClientRegistrationManager registrationManager;
  final MirovelClientConfigModel configModel;
  final ClientConfigManager clientConfigManager;
  /**
   * Overwritten by every call to authorize or checkPinFailures. CreatePinCallback,
   * ChangePinStorageCallback, AuthorizationCodeCallback, handleRedirect and canHandleRedirect read
   * this field instead of a handler of their own, so they report to whichever handler was set
   * last.
   */
  MirovelAuthorizationHandler authorizationHandler;
  /**
   * Null until AuthorizeClientConfigCallback.clientConfigSuccess sets it, so a redirect that
   * arrives before then always fails the state check in handleRedirect.
   */
  String state;

  public AuthorizationManager(final TokenManager pinManager, final ClientRegistrationManager registrationManager, final MirovelClientConfigModel configModel,
              final ClientConfigManager clientConfigManager) {
    this.pinManager = pinManager;
    this.registrationManager = registrationManager;
    this.configModel = configModel;
    this.clientConfigManager = clientConfigManager;
  }

  public final boolean isPinAvailable() {
    return pinManager.hasUserToken();
  }

  public final void authorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
                              final InitAuthorizationHandler initAuthorizationHandler) {
    // Stored before any branch runs, so even the registration path leaves this handler in place
    // for callbacks that read the field.
    this.authorizationHandler = authorizationHandler;
    if (registrationManager.isClientMissing()) {
      // After registration succeeds, ClientRegistrationCallback calls authorize again with the same
      // arguments, so this check runs a second time.
      registrationManager.registerClient(new ClientRegistrationCallback(this, scopes, authorizationHandler,
          initAuthorizationHandler));
    } else {
      if (pinManager.canRefresh()) {
        // A false result from registerPinAttempt is treated as the attempt limit being reached.
        if (pinManager.registerPinAttempt()) {
          DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new CurrentPinCallback(this, authorizationHandler, false));
        } else {
          // pinManager.clearTokens() runs before the handler is told, so state is updated even if the
          // handler throws.
          pinManager.clearTokens();
          authorizationHandler.authorizationErrorTooManyPinFailures();
        }
      } else {
        // Used when no refresh is possible; success continues in ClientValidationCallback, which
        // fetches client config.
        registrationManager.validateClient(new ClientValidationCallback(this, scopes, authorizationHandler,
            initAuthorizationHandler));
      }
    }
  }

  /**
   * Uses the same attempt counting as authorize, but on success it fetches client config and then
   * asks for the current PIN in change mode. When canRefresh is false, the method returns without
   * calling the handler.
   */
  public final void checkPinFailures(final ChangePinAuthorizationHandler changePinHandler) {
    this.authorizationHandler = changePinHandler;
    if (pinManager.canRefresh()) {
      if (pinManager.registerPinAttempt()) {
        // The change flag ChangePinClientConfigCallback passes on is true whether fetching client
        // config succeeds or fails.
        clientConfigManager.fetchClientConfig(new ChangePinClientConfigCallback(this, changePinHandler));
      } else {
        pinManager.clearTokens();
        changePinHandler.authorizationErrorTooManyPinFailures();
      }
    }
  }

  public final void handleRedirect(final Uri uri) {
    String errorParam = null;
    // The parameter name comes from decode, and its value is compared with the state stored when
    // the authorization URL was built.
    final String stateOnResponse = uri.getQueryParameter(decode(ENCODED[50], 57, ENCODED[1]));
    // A null state or a mismatch reports invalid state, and errorParam then stays null, so the
    // block at the end sends no token request.
    if (state == null || !state.equals(stateOnResponse)) {
      authorizationHandler.authorizationErrorInvalidState();
    } else {
      // When an error parameter is present, its value is matched against two decoded strings to
      // choose a specific handler method; any other value falls back to authorizationError.
      final String error = uri.getQueryParameter(decode(ENCODED[50], 43, 28));
      if (error != null) {
        if (error.equals(decode(-ENCODED[4], -ENCODED[4] | 0x2a, (-ENCODED[4] | 0x2a) & 0xf8))) {
          authorizationHandler.authorizationErrorInvalidScope();
        } else if (error.equals(decode(ENCODED[22], ENCODED[22] | 0x2c, 54))) {
          authorizationHandler.authorizationErrorInvalidRequest();
        } else {
          authorizationHandler.authorizationError();
        }
      } else {
        // Read only when no error parameter is present. An absent or empty value reports
        // authorizationError, and a non-empty one is used below.
        errorParam = uri.getQueryParameter(decode(ENCODED[28], 41, -ENCODED[43]));
        if (errorParam == null || errorParam.equals("")) {
          authorizationHandler.authorizationError();
        }
      }
    }

    // Example: if the stored state and the response state are both "abc", no error parameter is
    // present and this value is "xyz", then a TokenRequest carrying "xyz" as its third argument is
    // sent with the client credentials.
    if (errorParam != null && !errorParam.equals("")) {
      final TokenRequest request = new TokenRequest(
          decode(ENCODED[21] - 1, (ENCODED[21] - 1) | 0x27, ENCODED[21] - 1),
          buildRedirectUri(),
          errorParam);

      pinManager.requestTokenWithCode(request, registrationManager.getClientCredentials(), new AuthorizationCodeCallback(this, authorizationHandler));
    }
  }

  public final boolean canHandleRedirect(final Uri uri) {
    // The host is compared with the same decoded string that buildRedirectUri appends, so URIs
    // built there match on host.
    if (uri != null && (uri.getScheme().equals(configModel.getAppScheme()) && uri.getHost().equals(
        decode(ENCODED[5], 50, 67))) && authorizationHandler != null) {
      return false;
    }
    return true;
  }

  /**
   * Joins the app scheme, a decoded separator and the decoded host. The result is sent both in the
   * authorization URL and in the token request, so the two always carry the same redirect URI.
   */
  final String buildRedirectUri() {
    final StringBuilder sb = new StringBuilder();
    sb.append(configModel.getAppScheme());
    sb.append(decode(-ENCODED[43], ENCODED[21] - 1, (ENCODED[21] - 1) | 0x38));
    sb.append(decode(ENCODED[5], 50, 67));
    return sb.toString();
  }

  /**
   * Read by decode from an index set by its third argument. Several call sites also derive their
   * arguments from entries here, so changing any entry changes the strings produced at those
   * sites.
   */
  static final byte[] ENCODED = {72, 24, -76, 70, -5, 6, -4, -7, -7, -4, 16, -2, -4, -16, -2, 9, -2, -7, -10, 19, -13, 1, 3, 3, -21, 11, -14, -6, 14, -16, -3, -7, -10, 19, -13, 1, 3, 3, -22, 14, -14, -3, 9, -15, -2, 1, -5, -3, 17, -21, 13, -3, 9, -11, 3, 3, -14, 9, -3, 11, -3, -14, 11, -16, 9, 7, -23, 3, 2, 4, -11, -22, -1, 10, -9, -5, 7, -19, 23, -21, 9, -8, -1, 13, -6, -14, 9, -3 };

  // Rebuilds an obfuscated string: each byte is derived from the previous one and the next ENCODED entry.
  static String decode(int lengthOffset, int value, int indexOffset) {
    // The start index is 71 minus indexOffset, and the result length is 18 minus lengthOffset.
    int index = 71 - indexOffset;
    int last = 18 - lengthOffset - 1;
    value += 58;
    // lengthOffset must be below 18; at 18 the buffer is empty and buff[0] throws, and above 18
    // the array size is negative and allocation throws.
    byte[] buff = new byte[18 - lengthOffset];
    int pos = 0;
    while (true) {
      // The first byte is the value argument plus 58, and each later byte is the previous byte
      // minus the next table entry minus 2.
      buff[pos] = (byte) value;
      if (pos == last) {
        // The String(byte[], int) constructor with a high byte of 0 maps each byte straight to a
        // char from 0 to 255. intern then returns the canonical instance, so equal results share
        // one object.
        return new String(buff, 0).intern();
      }
      pos++;
      // Reads one table entry per byte after the first, so index plus length minus 2 must stay
      // inside ENCODED, or the read throws.
      value = value - ENCODED[index] - 2;
      index++;
    }
  }

  /**
   * Continues authorization once the stored client credentials are validated.
   */
  static final class ClientValidationCallback implements ClientValidationHandler {

    final String[] scopes;
    final MirovelAuthorizationHandler authorizationHandler;
    final InitAuthorizationHandler initAuthorizationHandler;
    final AuthorizationManager manager;

    ClientValidationCallback(final AuthorizationManager manager, final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
           final InitAuthorizationHandler initAuthorizationHandler) {
      this.manager = manager;
      this.scopes = scopes;
      this.authorizationHandler = authorizationHandler;
      this.initAuthorizationHandler = initAuthorizationHandler;
    }

    public final void validationSuccess() {
      // The callback keeps the original scopes and both handlers, so the URL can be built once the
      // config arrives.
      manager.clientConfigManager.fetchClientConfig(new AuthorizeClientConfigCallback(manager, initAuthorizationHandler, scopes, authorizationHandler));
    }

    /**
     * The credentials were cleared, so authorize registers anew.
     */
    public final void validationError() {
      manager.authorize(scopes, authorizationHandler, initAuthorizationHandler);
    }

    /**
     * Reported as a failed client registration and does not retry, which ends the loop between
     * validateClient and authorize.
     */
    public final void validationLoopDetected() {
      authorizationHandler.authorizationErrorClientRegistrationFailed();
    }
  }

  static final class CreatePinCallback implements MirovelPinProvidedHandler {

    final AuthorizationManager manager;

    CreatePinCallback(AuthorizationManager manager) {
      super();
      this.manager = manager;
    }

    public final void onPinProvided(final char[] pin) {
      // The validator is built from the current client config, so a config fetch must have
      // completed for its rules to apply.
      final PinValidator pinValidator = new PinValidator(manager.clientConfigManager.getClientConfig());

      // The create-PIN dialog goes to the validator; when validate returns false, nothing is
      // stored here.
      if (pinValidator.validate(pin, DialogProvider.getInstance().getMirovelCreatePinDialog())) {
        // Reports to the manager's current authorizationHandler field, not to a handler captured
        // when this callback was made.
        manager.pinManager.storeTokens(pin, new StoreTokensCallback(manager,
            manager.authorizationHandler));
      }
    }
  }

  /**
   * Reports the end of authorization once the tokens are stored under the PIN.
   */
  static final class StoreTokensCallback implements TokenStorageHandler {

    final MirovelAuthorizationHandler authorizationHandler;
    final AuthorizationManager manager;

    StoreTokensCallback(final AuthorizationManager manager, final MirovelAuthorizationHandler authorizationHandler) {
      this.manager = manager;
      this.authorizationHandler = authorizationHandler;
    }

    public final void storageSuccess() {
      authorizationHandler.authorizationSuccess();
    }

    public final void storageError() {
      authorizationHandler.authorizationError();
    }
  }

  static final class ClientRegistrationCallback implements ClientRegistrationHandler {

    final String[] scopes;

    final MirovelAuthorizationHandler authorizationHandler;

    final InitAuthorizationHandler initAuthorizationHandler;

    final AuthorizationManager manager;

    ClientRegistrationCallback(final AuthorizationManager manager, final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
           final InitAuthorizationHandler initAuthorizationHandler) {
      super();
      this.manager = manager;
      this.scopes = scopes;
      this.authorizationHandler = authorizationHandler;
      this.initAuthorizationHandler = initAuthorizationHandler;
    }

    public final void registrationSuccess() {
      // This re-enters authorize, so registrationManager.isClientMissing() must become false after
      // success; otherwise registration repeats without end.
      manager.authorize(scopes, authorizationHandler, initAuthorizationHandler);
    }

    public final void registrationError() {
      authorizationHandler.authorizationErrorClientRegistrationFailed();
    }
  }

  static final class AuthorizeClientConfigCallback implements ClientConfigHandler {

    final InitAuthorizationHandler initAuthorizationHandler;

    final String[] scopes;

    final MirovelAuthorizationHandler authorizationHandler;

    final AuthorizationManager manager;

    AuthorizeClientConfigCallback(AuthorizationManager manager, final InitAuthorizationHandler initAuthorizationHandler, final String[] scopes,
           final MirovelAuthorizationHandler authorizationHandler) {
      super();
      this.manager = manager;
      this.initAuthorizationHandler = initAuthorizationHandler;
      this.scopes = scopes;
      this.authorizationHandler = authorizationHandler;
    }

    public final void clientConfigSuccess() {
      // A new state is generated for each attempt and replaces the previous one, so a redirect
      // from an earlier URL fails the state check.
      manager.state = new StateGenerator().generate();

      String scopeList;

      if (manager.configModel.shouldGetIdToken()) {
        // Arrays.copyOf makes a new array one slot longer, leaving the caller's array unchanged.
        // For example, two scopes become three, with the decoded string in the last slot.
        final String[] extendedScopes = Arrays.copyOf(scopes, scopes.length + 1);
        extendedScopes[extendedScopes.length - 1] = AuthorizationManager.decode(AuthorizationManager.decodeSeed & 0x3d, 53, 20);
        scopeList = PinValidator.joinScopes(extendedScopes);
      } else {
        scopeList = PinValidator.joinScopes(scopes);
      }

      // The URL carries the base URL, the response type, the client id, the redirect URI, the
      // scopes and the state.
      initAuthorizationHandler.initAuthorization(new AuthorizationUrlBuilder().setBaseUrl(manager.configModel.getBaseUrl()).setDefaultResponseType().setClientId(manager.registrationManager.getClientCredentials().getClientId()).setRedirectUri(
          manager.buildRedirectUri()).setScope(scopeList).setState(manager.state).build());
    }

    public final void clientConfigError() {
      authorizationHandler.authorizationClientConfigFailed();
    }

  }

  static final class ChangePinClientConfigCallback implements ClientConfigHandler {

    final MirovelAuthorizationHandler authorizationHandler;

    final AuthorizationManager manager;

    ChangePinClientConfigCallback(AuthorizationManager manager, final MirovelAuthorizationHandler authorizationHandler) {
      super();
      this.manager = manager;
      this.authorizationHandler = authorizationHandler;
    }

    public final void clientConfigSuccess() {
      // Config success and config error both open the same current-PIN dialog in change mode, so
      // the outcome of the fetch does not alter the next step.
      DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new CurrentPinCallback(manager,
          authorizationHandler, true));
    }

    public final void clientConfigError() {
      DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new CurrentPinCallback(manager,
          authorizationHandler, true));
    }
  }

  static final class CurrentPinCallback implements MirovelPinProvidedHandler {

    /**
     * True only from ChangePinClientConfigCallback; then a successful check leads to creating a new
     * PIN.
     */
    final boolean isChangePinRequest;
    final MirovelAuthorizationHandler authorizationHandler;
    final AuthorizationManager manager;

    CurrentPinCallback(AuthorizationManager manager, final MirovelAuthorizationHandler authorizationHandler, final boolean isChangePinRequest) {
      super();
      this.manager = manager;
      this.authorizationHandler = authorizationHandler;
      this.isChangePinRequest = isChangePinRequest;
    }

    public final void onPinProvided(final char[] currentPin) {
      final TokenManager pinManager = manager.pinManager;
      // The PIN is passed on through ReadTokenCallback because later steps need it after this
      // check.
      pinManager.readRefreshToken(currentPin, new TokenManager.ReadRefreshTokenCallback(pinManager, new ReadTokenCallback(manager, currentPin,
          authorizationHandler, isChangePinRequest)));
    }
  }

  static final class ReadTokenCallback implements ReadTokenHandler {

    final char[] pin;
    final MirovelAuthorizationHandler authorizationHandler;
    final boolean isChangePinRequest;
    final AuthorizationManager manager;

    ReadTokenCallback(final AuthorizationManager manager, final char[] pin, final MirovelAuthorizationHandler authorizationHandler,
           final boolean isChangePinRequest) {
      super();
      this.manager = manager;
      this.pin = pin;
      this.authorizationHandler = authorizationHandler;
      this.isChangePinRequest = isChangePinRequest;
    }

    public final void readSuccess() {
      // Sends a request using the registration data and a decoded fixed value. The PIN and the
      // change flag move on to RefreshTokenCallback.
      manager.pinManager.requestTokenWithRefresh(manager.registrationManager.getClientCredentials(), AuthorizationManager.decode(-AuthorizationManager.ENCODED[4], 56, AuthorizationManager.decodeSeed & 0x3d),
          new RefreshTokenCallback(manager, authorizationHandler,
              isChangePinRequest, pin, authorizationHandler));
    }

    public final void readException(Exception ex) {
      authorizationHandler.authorizationException(ex);
    }

  }

  static final class RefreshTokenCallback extends AuthorizationTokenRequestHandler {

    final boolean isChangePinRequest;
    final char[] pin;

    final MirovelAuthorizationHandler authorizationHandler;

    final AuthorizationManager manager;

    RefreshTokenCallback(final AuthorizationManager manager, final MirovelAuthorizationHandler authorizationHandler,
           final boolean isChangePinRequest, final char[] pin,
           final MirovelAuthorizationHandler authorizationHandler2) {
      // ReadTokenCallback passes the same handler as both arguments: the first goes to the
      // superclass, and the second is kept here for StoreTokensCallback.
      super(authorizationHandler);
      this.manager = manager;
      this.isChangePinRequest = isChangePinRequest;
      this.pin = pin;
      this.authorizationHandler = authorizationHandler2;
    }

    public final void requestSuccess() {
      if (isChangePinRequest) {
        // In change mode, tokens are first stored under the old PIN, and the create-PIN dialog is
        // opened right after storeTokens is called, not from ChangePinStorageCallback.
        manager.pinManager.storeTokens(pin, new ChangePinStorageCallback(manager));
        DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new CreatePinCallback(manager));
      } else {
        manager.pinManager.storeTokens(pin, new StoreTokensCallback(manager,
            authorizationHandler));
      }
    }
  }

  /**
   * Stores the refreshed token under the old PIN during a change-PIN flow.
   */
  static final class ChangePinStorageCallback implements TokenStorageHandler {

    final AuthorizationManager manager;

    ChangePinStorageCallback(final AuthorizationManager manager) {
      this.manager = manager;
    }

    /**
     * Intentionally does nothing; in change mode the flow continues through the create-PIN dialog
     * that RefreshTokenCallback opens.
     */
    public final void storageSuccess() {
    }

    public final void storageError() {
      // Reads the manager's handler field, which checkPinFailures set to the change-PIN handler.
      manager.authorizationHandler.authorizationError();
    }
  }

  static final class AuthorizationCodeCallback extends AuthorizationTokenRequestHandler {

    final AuthorizationManager manager;

    AuthorizationCodeCallback(AuthorizationManager manager, final MirovelAuthorizationHandler authorizationHandler) {
      super(authorizationHandler);
      this.manager = manager;
    }

    public final void requestSuccess() {
      // When pinManager.canRefresh() holds, the user must create a PIN before success is reported.
      // Otherwise success is reported at once.
      if (manager.pinManager.canRefresh()) {
        DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new CreatePinCallback(manager));
      } else {
        // Reports through the manager's field rather than the handler given to the superclass;
        // both are the same unless authorize or checkPinFailures ran again in the meantime.
        manager.authorizationHandler.authorizationSuccess();
      }
    }
  }
}
