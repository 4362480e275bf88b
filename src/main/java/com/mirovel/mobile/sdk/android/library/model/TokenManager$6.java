package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ReadRefreshTokenHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ReadTokenHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;

final class TokenManager$6
    implements ReadRefreshTokenHandler
{
	final ReadTokenHandler mirovelReadTokenHandler;
	final TokenManager tokenManager;
    
    TokenManager$6(
            final TokenManager tokenManager,
    		final ReadTokenHandler mirovelReadTokenHandler)
    {
        this.tokenManager = tokenManager;
        this.mirovelReadTokenHandler = mirovelReadTokenHandler;
    }

    @Override
    public final void readSuccess(final String s)
    {
    	// Only the refresh value is known after a PIN read, so type and access are null and expiry
    	// is 0 until a refresh fills them.
    	tokenManager.userToken = new TokenResponse(null, null, s, 0);
        mirovelReadTokenHandler.readSuccess();
    }

    @Override
    public final void readException(Exception exception1)
    {
    	// Errors pass through unchanged; userToken is left as it was.
    	mirovelReadTokenHandler.readException(exception1);
    }
}
