/*
 * Fetches the signed-in user's OpenIdUser from GET /resources/user, sending the header from
 * getAuthenticationHeader. performResourceActionImpl keeps the scopes and params of its latest
 * call in public fields. A failure goes to the inherited handleError together with those same
 * scopes and params.
 */
package com.mirovel.example;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.helpers.ResourceHelperAbstract;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;

/** Fetches the signed-in user's profile from the protected resource GET /resources/user. */
public class UserProfileHelper extends ResourceHelperAbstract<OpenIdUser> {

    /**
     * Void methods with a Callback make Retrofit run the call asynchronously.
     */
    interface UserApi {
        @GET("/resources/user")
        void getUser(@Header("Authorization") String authorization, Callback<OpenIdUser> callback);
    }

    /**
     * Overwritten on every call and null before the first one.
     */
    public String[] lastScopes;
    public String[] lastParams;

    public UserProfileHelper(MirovelClient client) {
        super(client);
    }

    @Override
    protected void performResourceActionImpl(final MirovelResourceHandler<OpenIdUser> handler,
                                             final String[] scopes, final String[] params) {
        lastScopes = scopes;
        lastParams = params;
        resourceAdapter.create(UserApi.class).getUser(getAuthenticationHeader(), new Callback<OpenIdUser>() {
            @Override public void success(OpenIdUser user, Response response) { handler.resourceCallSuccess(user); }
            @Override public void failure(RetrofitError error) { handleError(error, handler, scopes, params); }
        });
    }
}
