/*
 * Base of the resource helpers. The constructors choose a converter: Gson by default, or
 * StringConverter when the response should stay a string. They then build one RestAdapter from the
 * client's config model and its Retrofit client. Subclasses issue the call in
 * performResourceActionImpl and pass failures to handleError, which decides which handler step
 * runs.
 */
package com.mirovel.mobile.sdk.android.library.helpers;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler;
import com.mirovel.mobile.sdk.android.library.utils.ManagerProvider;
import com.mirovel.mobile.sdk.android.library.utils.StringConverter;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

/**
 * Base of the resource helpers: keeps the client and a RestAdapter on the resource base URL over
 * the pinned HTTP client, and sorts failed resource calls.
 */
public abstract class GeneralResourceHelperAbstract<H extends MirovelErrorResourceHandler> {

  protected final MirovelClient mirovelClient;
  protected final RestAdapter resourceAdapter;

  public GeneralResourceHelperAbstract(final MirovelClient client) {
    this(client, new GsonConverter(new Gson()));
  }

  public GeneralResourceHelperAbstract(final MirovelClient client, final boolean responseAsString) {
    // With responseAsString true the body is left as text instead of being parsed as JSON.
    this(client, responseAsString ? new StringConverter() : new GsonConverter(new Gson()));
  }

  public GeneralResourceHelperAbstract(final MirovelClient client, final Converter converter) {
    mirovelClient = client;
    // Built once per helper and reused for every call it makes.
    resourceAdapter = ManagerProvider.createRestAdapter(client.getConfigModel(), client.getRetrofitClient(), converter);
  }

  public abstract void performResourceAction(H resourceHandler, String[] scopes, String... params);

  protected abstract void performResourceActionImpl(H resourceHandler, String[] scopes, String[] params);

  /**
   * Package-private, so only a class in this package can implement these two methods.
   */
  abstract void handleRetrofitError(RetrofitError e, H resourceHandler, String[] scopes, String[] params);

  abstract void handleBadRequest(H resourceHandler);

  /**
   * No response: resourceCallError; 400: handleBadRequest; any other status: handleRetrofitError.
   */
  protected void handleError(final RetrofitError e, final H resourceHandler, final String[] scopes, final String[] params) {
    // Without an HTTP response there is no status to inspect, so only the generic error can be
    // reported.
    if (e.getResponse() == null) {
      resourceHandler.resourceCallError();
    } else if (e.getResponse().getStatus() == 400) {
      handleBadRequest(resourceHandler);
    } else {
      handleRetrofitError(e, resourceHandler, scopes, params);
    }
  }
}
