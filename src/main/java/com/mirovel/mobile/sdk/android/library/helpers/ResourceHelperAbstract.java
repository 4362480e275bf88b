/*
 * Runs resource calls through performResourceAction: with no access token it first asks the client
 * to authorize for the given scopes, and the handler from createAuthorizationHandler then runs
 * performResourceActionImpl with those same scopes and params; with a token it calls
 * performResourceActionImpl at once. Retrofit failures reach handleRetrofitError, which scans the
 * response headers. A header matching both a name and a value check marks the resource handler for
 * retry and reauthorizes, resuming through the same kind of authorization handler. Other errors go
 * to resourceCallError, and bad requests go to resourceCallBadRequest.
 */
package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.utils.AuthHeaderBuilder;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.converter.Converter;

/**
 * Abstract Resource Helper to allow providing different Resource implementations. 
 */
public abstract class ResourceHelperAbstract<T> extends GeneralResourceHelperAbstract<MirovelResourceHandler<T>> {

  private static final byte[] ENCODED = { 34, 19, -68, -23, 5, 5, 47, -15,
    -47, 6, 17, 8, -4, -1, 16, 11, 7, -14, 20, 0, -3, 26, -6, 8, 10, 10, -16,
    10, 9, 11, -4 };
  private static int seed = 67;
  

  public ResourceHelperAbstract(final MirovelClient client) {
    super(client);
  }

  public ResourceHelperAbstract(
      final MirovelClient client,
      final boolean responseAsString) {
    super(client, responseAsString);
  }

  public ResourceHelperAbstract(
      final MirovelClient client,
      final Converter converter) {
    super(client, converter);
  }

  /**
   * The token is read from the client on each call, so a header built after a reauthorize carries
   * the new token.
   */
  protected String getAuthenticationHeader() {
    return (new AuthHeaderBuilder()).setAccessToken(
        mirovelClient.getAccessToken()).buildTokenHeader();
  }

  @Override
  void handleRetrofitError(
      final RetrofitError e,
      final MirovelResourceHandler<T> resourceHandler,
      final String[] scopes,
      final String[] params) {
    // The argument order switches to params before scopes here to match handleErrorHeaders, while
    // the incoming order is scopes before params.
    handleErrorHeaders(e.getResponse()
        .getHeaders(), resourceHandler, params, scopes);
  }

  @Override
  void handleBadRequest(final MirovelResourceHandler<T> resourceHandler) {
    resourceHandler.resourceCallBadRequest();
  }

  private void handleErrorHeaders(
      final List<Header> headers,
      final MirovelResourceHandler<T> resourceHandler,
      final String[] params,
      final String[] scopes) {
    // Only the first matching header counts: its name must equal one decoded string ignoring case,
    // and its value must contain another. An empty header list falls through to resourceCallError.
    for (Header h : headers) {
      if (decode(ENCODED[19], -ENCODED[13], -ENCODED[13]).intern().
          equalsIgnoreCase(h.getName()) && h.getValue().contains(decode(-ENCODED[13], ENCODED[19], ENCODED[19]).intern())) {
        // The retry flag is set before reauthorize starts, so it is already in place if the
        // authorization callback reruns the action right away.
        resourceHandler.setRetry(true);
        mirovelClient.reauthorize(scopes, createAuthorizationHandler(resourceHandler, params, scopes));
        // Returning here keeps resourceCallError from also firing once reauthorization has been
        // started.
        return;
      }
    }

    resourceHandler.resourceCallError();
  }

  @Override
  public void performResourceAction(
      final MirovelResourceHandler<T> resourceHandler,
      final String[] scopes,
      final String... params) {

    // A null token means no authorization has happened yet; the action then runs only after
    // authorizationSuccess.
    if (mirovelClient.getAccessToken() == null) {
      // Arguments go in the order createAuthorizationHandler declares (handler, params, scopes).
      mirovelClient.authorize(scopes, createAuthorizationHandler(resourceHandler, params, scopes));
    } else {
      performResourceActionImpl(resourceHandler, scopes, params);
    }
  }

  /**
   * On success the handler reruns performResourceActionImpl with the captured scopes and params;
   * failure handling comes from the ResourceAuthorizationHandler base.
   */
  MirovelAuthorizationHandler createAuthorizationHandler(
      final MirovelResourceHandler<T> resourceHandler,
      final String[] params,
      final String[] scopes) {
    // The anonymous subclass captures the handler, scopes and params, so the rerun after
    // authorization uses exactly the values of the first call.
    return new ResourceAuthorizationHandler<MirovelResourceHandler<T>>(
        resourceHandler) {
      @Override
      public void authorizationSuccess() {
        ResourceHelperAbstract.this.performResourceActionImpl(resourceHandler, scopes, params);
      }
    };
  }

  // Builds a string by walking the encoded table from the given offset.
  private static String decode(int i, int l, int s16) {
    byte[] b = ENCODED;
    // The first output byte is 105 minus 18 times s16, and the output length is 3*l+13, so l=2
    // yields 19 bytes.
    int j = 105 - s16 * 18;
    int last = 3 * l + 13;
    // Table reading starts at index 15*i+4, so i=0 starts at b[4]; each later byte is the previous
    // one minus b[k] plus 5.
    int k = i * 15 + 4;
    int n = 0;
    byte[] b2 = new byte[last];
    // last becomes the final index, so the loop writes exactly 3*l+13 bytes before returning.
    last--;
    while (true) {
      b2[n] = (byte) j;
      if (n++ == last) {
        // The String(byte[], int) constructor with hibyte 0 turns each byte into one char in the 0
        // to 255 range.
        return new String(b2, 0);
      }
      j = j - b[k] + 5;
      k++;
    }
  }

  
}
