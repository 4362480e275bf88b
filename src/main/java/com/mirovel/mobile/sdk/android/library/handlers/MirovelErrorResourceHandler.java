package com.mirovel.mobile.sdk.android.library.handlers;

/** Error callbacks of a resource call, with a flag that marks a retried call. */
public abstract class MirovelErrorResourceHandler {

    /**
     * retry starts false and is changed only through setRetry. Callers use it to mark a repeated
     * call.
     */
    private boolean retry;

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(final boolean retry) {
        this.retry = retry;
    }

    public abstract void resourceCallError();

    public abstract void resourceCallErrorAuthenticationFailed();

    public abstract void resourceCallBadRequest();

    public abstract void getUnauthorizedClient();

    public abstract void getScopeError();

    public abstract void getInvalidGrantType();
}
