package com.mirovel.mobile.sdk.android.library.handlers;

/** Callbacks of a resource call that returns a result. */
public abstract class MirovelResourceHandler<T> extends MirovelErrorResourceHandler {

    /**
     * This is the only success callback. Errors come through the inherited abstract methods.
     */
    public abstract void resourceCallSuccess(T result);
}
