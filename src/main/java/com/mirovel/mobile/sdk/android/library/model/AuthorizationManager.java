package com.mirovel.mobile.sdk.android.library.model;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.ChangePinAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenRequest;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

/**
 * Drives the authorization flow: client registration, PIN checks, the redirect round trip and the
 * follow-up request, each step continuing in a callback class.
 */
public final class AuthorizationManager {

  static int decodeSeed = 78;

  final TokenManager pinManager;
  final ClientRegistrationManager registrationManager;
  final MirovelClientConfigModel configModel;
  final ClientConfigManager clientConfigManager;
  MirovelAuthorizationHandler authorizationHandler;
  String state;

  public AuthorizationManager(final TokenManager pinManager, final ClientRegistrationManager registrationManager, final MirovelClientConfigModel configModel,
              final ClientConfigManager connectionManager) {
    this.pinManager = pinManager;
    this.registrationManager = registrationManager;
    this.configModel = configModel;
    clientConfigManager = connectionManager;
  }

  public final boolean isPinAvailable() {
    return pinManager.hasUserToken();
  }

  /**
   * The handler is stored first because handleRedirect and later callbacks report through the
   * field, not through a parameter.
   */
  public final void authorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
                              final InitAuthorizationHandler initAuthorizationHandler) {
    this.authorizationHandler = authorizationHandler;
    if (registrationManager.isClientMissing()) {
      // After registration succeeds, u2cf$4 calls authorize again with the same arguments, so this
      // check runs a second time.
      registrationManager.registerClient(new u2cf$4(this, scopes, authorizationHandler,
          initAuthorizationHandler));
    } else {
      if (pinManager.canRefresh()) {
        if (pinManager.registerPinAttempt()) {
          DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new u2cf$7(this, authorizationHandler, false));
        } else {
          // pinManager.clearTokens() runs before the handler is told, so state is updated even if the
          // handler throws.
          pinManager.clearTokens();
          authorizationHandler.authorizationErrorTooManyPinFailures();
        }
      } else {
        registrationManager.validateClient(new u2cf$1(this, scopes, authorizationHandler,
            initAuthorizationHandler));
      }
    }
  }

  public final void checkPinFailures(final ChangePinAuthorizationHandler showMessageHandler) {
    this.authorizationHandler = showMessageHandler;
    if (pinManager.canRefresh()) {
      if (pinManager.registerPinAttempt()) {
        // The change flag u2cf$6 passes on is true whether fetching client config succeeds or
        // fails.
        clientConfigManager.fetchClientConfig(new u2cf$6(this, showMessageHandler));
      } else {
        pinManager.clearTokens();
        showMessageHandler.authorizationErrorTooManyPinFailures();
      }
    }
  }

  public final void handleRedirect(final Uri uri) {
    String errorParam = null;
    final String stateOnResponse = uri.getQueryParameter(decode(ENCODED[50], 57, ENCODED[1]));
    // A null state means no authorization URL has been built yet, so any redirect is rejected.
    // Only an exact match with the last generated state goes on.
    if (state == null || !state.equals(stateOnResponse)) {
      authorizationHandler.authorizationErrorInvalidState();
    } else {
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
        errorParam = uri.getQueryParameter(decode(ENCODED[28], 41, -ENCODED[43]));
        // With neither an error nor this parameter, or with it empty, the caller gets a generic
        // error and no request is sent.
        if (errorParam == null || errorParam.equals("")) {
          authorizationHandler.authorizationError();
        }
      }
    }

    // Reached only on the success path, because errorParam stays null in both error branches.
    if (errorParam != null && !errorParam.equals("")) {
      final TokenRequest request = new TokenRequest(
          decode(ENCODED[21] - 1, (ENCODED[21] - 1) | 0x27, ENCODED[21] - 1),
          buildRedirectUri(),
          errorParam);

      pinManager.requestTokenWithCode(request, registrationManager.getClientCredentials(), new u2cf$11(this, authorizationHandler));
    }
  }

  public final boolean canHandleRedirect(final Uri uri) {
    // Returns false only when the URI is non-null, its scheme and host match the redirect URI, and
    // a handler is set. Otherwise it returns true.
    if (uri != null && (uri.getScheme().equals(configModel.getAppScheme()) && uri.getHost().equals(
        decode(ENCODED[5], 50, 67))) && authorizationHandler != null) {
      return false;
    }
    return true;
  }

  /**
   * Scheme, separator and host. The host is the same decoded value canHandleRedirect compares
   * against.
   */
  final String buildRedirectUri() {
    final StringBuilder sb = new StringBuilder();
    sb.append(configModel.getAppScheme());
    sb.append(decode(-ENCODED[43], ENCODED[21] - 1, (ENCODED[21] - 1) | 0x38));
    sb.append(decode(ENCODED[5], 50, 67));
    return sb.toString();
  }

  static final byte[] ENCODED = {72, 24, -76, 70, -5, 6, -4, -7, -7, -4, 16, -2, -4, -16, -2, 9, -2, -7, -10, 19, -13, 1, 3, 3, -21, 11, -14, -6, 14, -16, -3, -7, -10, 19, -13, 1, 3, 3, -22, 14, -14, -3, 9, -15, -2, 1, -5, -3, 17, -21, 13, -3, 9, -11, 3, 3, -14, 9, -3, 11, -3, -14, 11, -16, 9, 7, -23, 3, 2, 4, -11, -22, -1, 10, -9, -5, 7, -19, 23, -21, 9, -8, -1, 13, -6, -14, 9, -3 };

  // Rebuilds an obfuscated string: each byte is derived from the previous one and the next ENCODED entry.
  static String decode(int lengthOffset, int value, int indexOffset) {
    // The length is 18 - lengthOffset. The first byte is value + 58, and each later byte is the
    // previous one minus ENCODED[index] minus 2, with index starting at 71 - indexOffset. Example:
    // lengthOffset 16 and value 40 give 2 bytes; the first is 98, and if that ENCODED entry is 3,
    // the second is 93.
    int index = 71 - indexOffset;
    int last = 18 - lengthOffset - 1;
    value += 58;
    byte[] buff = new byte[18 - lengthOffset];
    int pos = 0;
    while (true) {
      buff[pos] = (byte) value;
      if (pos == last) {
        // A high byte of 0 maps each byte to a char in 0..255. The result is interned, so equal
        // decodes share one instance.
        return new String(buff, 0).intern();
      }
      pos++;
      value = value - ENCODED[index] - 2;
      index++;
    }
  }
}
