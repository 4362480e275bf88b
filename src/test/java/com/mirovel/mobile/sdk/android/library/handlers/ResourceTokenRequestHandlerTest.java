/*
 * Unit-tests how ResourceTokenRequestHandler turns token request failures into the resource
 * handler's callbacks. A recording handler appends each callback's name, so the list shows both
 * the mapping and its order. The first not-authenticated error only sets the retry flag; a second
 * one reaches getUnauthorizedClient. The other errors map one to one, and requestErrorInvalidGrant
 * throws instead of reporting.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ResourceTokenRequestHandlerTest {

    @Test
    public void mapsTokenRequestErrorsToResourceCallbacks() {
        List<String> calls = new ArrayList<>();
        MirovelErrorResourceHandler resource = new MirovelErrorResourceHandler() {
            @Override public void resourceCallError() { calls.add("resourceCallError"); }
            @Override public void resourceCallErrorAuthenticationFailed() { calls.add("resourceCallErrorAuthenticationFailed"); }
            @Override public void resourceCallBadRequest() { calls.add("resourceCallBadRequest"); }
            @Override public void getUnauthorizedClient() { calls.add("getUnauthorizedClient"); }
            @Override public void getScopeError() { calls.add("getScopeError"); }
            @Override public void getInvalidGrantType() { calls.add("getInvalidGrantType"); }
        };
        // Wraps the recording handler; the retry flag is read on the wrapped handler.
        ResourceTokenRequestHandler<MirovelErrorResourceHandler> handler = new ResourceTokenRequestHandler<>(resource);

        handler.requestErrorNotAuthenticated();
        // First failure: the retry flag is set and no callback is made.
        assertTrue(resource.isRetry());
        assertEquals(List.of(), calls);
        // With the retry already used, the same error is now reported.
        handler.requestErrorNotAuthenticated();
        assertEquals(List.of("getUnauthorizedClient"), calls);

        // requestError maps to the authentication-failed callback, not to resourceCallError.
        handler.requestError();
        handler.requestErrorInvalidRequest();
        handler.requestErrorInvalidScope();
        handler.requestErrorInvalidGrantType();
        assertEquals(List.of("getUnauthorizedClient", "resourceCallErrorAuthenticationFailed",
                "resourceCallBadRequest", "getScopeError", "getInvalidGrantType"), calls);

        // Invalid grant is not supported here: it throws and adds no call, so the count stays at
        // 5.
        assertThrows(UnsupportedOperationException.class, () -> handler.requestErrorInvalidGrant(1));
        assertEquals(5, calls.size());
    }
}
