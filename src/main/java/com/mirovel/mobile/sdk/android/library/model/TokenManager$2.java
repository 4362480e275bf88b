package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.u2bb;

final class TokenManager$2
    implements u2bb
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
