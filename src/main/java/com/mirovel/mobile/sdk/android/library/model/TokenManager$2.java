package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.JwtValidationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;

final class TokenManager$2
    implements JwtValidationHandler
{
	final MirovelTokenRequestHandler requestHandler;
	final TokenManager tokenManager;

    TokenManager$2(
            final TokenManager tokenManager,
    		final MirovelTokenRequestHandler requestHandler)
    {
        this.tokenManager = tokenManager;
        this.requestHandler = requestHandler;
    }

    @Override
    public final void onSuccess()
    {
        requestHandler.requestSuccess();
    }

    @Override
    public final void onFailure()
    {
        requestHandler.requestError();
    }
}
