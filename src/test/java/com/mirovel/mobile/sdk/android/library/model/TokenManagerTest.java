/*
 * Tests the token manager against a local HttpServer whose answers the test sets through status,
 * body and charset. setUp first registers the client against a StubServer, then starts a new app
 * process and points a new client at the local server. That server answers token, enrollment and
 * JWK-set routes with the set status, and anything else with 404. A proxy records each callback's
 * method name and arguments into result, and await idles the main looper until result is set. The
 * tests cover error mapping, PIN attempt counting, ID-token signature checks with JWK set
 * fetching, and an enrollment error with an empty body.
 */
package com.mirovel.mobile.sdk.android.library.model;

import static org.junit.Assert.*;
import static com.mirovel.mobile.sdk.android.library.AppTestBase.newAppProcess;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.gson.JsonParser;
import com.mirovel.example.ExampleApp;
import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenStorageHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientRegistrationResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;
import com.mirovel.mobile.sdk.android.library.utils.ManagerProvider;
import com.mirovel.stub.server.StubServer;
import com.nimbusds.jose.*;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.*;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenManagerTest {
    /**
     * Body of an OAuth invalid_grant error, used where only the attempt count reported with it
     * matters.
     */
    private static final String GRANT = "{\"error\":\"invalid_grant\"}";
    /**
     * Counts requests for a .jwks path so tests can check how often the key set was fetched;
     * atomic because the server's handler thread increments it.
     */
    private final AtomicInteger jwksFetches = new AtomicInteger();
    /**
     * Status, body and charset are set by the test thread and read by the server's handler thread
     * on each request, hence volatile.
     */
    private volatile int status;
    private volatile String body;
    /**
     * The body is encoded in, and its Content-Type labelled with, this charset.
     */
    private volatile String charset = "UTF-8";
    /**
     * Last callback as name plus bracketed arguments, such as "requestErrorInvalidGrant[2]"; null
     * until one fires.
     */
    private volatile String result;
    private HttpServer http;
    private MirovelClient client;
    private TokenManager tokens;

    @Before
    public void setUp() throws Exception {
        // The app registers its client against the stand-in; it then runs against this test's server.
        newAppProcess();
        // Registration runs against a StubServer set up with the example app secret and user.
        StubServer stub = new StubServer(ExampleApp.APP_SECRET, "Alice Example", "alice@example.com");
        stub.start(0);
        try {
            // A successful client authorization shows registration finished; finally stops the
            // stub even if it fails.
            ExampleApp.setUp("https://localhost:" + stub.getPort()).authorizeClient(new String[]{"read"},
                    record(MirovelTokenRequestHandler.class));
            assertEquals("requestSuccess", await());
        } finally {
            stub.stop();
        }
        newAppProcess();
        // Port 0 lets the OS choose a free port, read back below for the client's base URL.
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", ex -> {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            // JWK set routes are GET /oauth/jwk/... ending in .jwks; only those are counted.
            boolean jwk = route.startsWith("GET /oauth/jwk/") && route.endsWith(".jwks");
            if (jwk) jwksFetches.incrementAndGet();
            // Every route gets the same body bytes, so only the status separates the listed routes
            // from unknown ones.
            byte[] out = body.getBytes(charset);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=" + charset);
            boolean answered = jwk || route.equals("POST /oauth/token") || route.startsWith("POST /oauth/enrollment/");
            // The token route, enrollment routes and JWK set get the configured status; all else
            // gets 404.
            ex.sendResponseHeaders(answered ? status : 404, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
        // The client now talks plain http to this server on the port it was given.
        client = MirovelClient.setupInstance(RuntimeEnvironment.getApplication(),
                new ExampleApp.Config("http://localhost:" + http.getAddress().getPort()));
        tokens = ManagerProvider.getTokenManager();
    }

    @After
    public void stop() {
        http.stop(0);
    }

    /**
     * Returns a proxy of the handler interface whose every call stores its name and
     * Arrays.toString of its arguments into result; for example, requestErrorInvalidGrant(2)
     * becomes "requestErrorInvalidGrant[2]". result is cleared first so await only sees callbacks
     * from this request.
     */
    private <T> T record(Class<T> type) {
        result = null;
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> result = m.getName() + (a == null ? "" : Arrays.toString(a))));
    }

    /**
     * Runs the main looper's queued tasks every 10 ms so posted callbacks can run, until one is
     * recorded or 20 s pass; on timeout it returns null, which fails the caller's assert.
     */
    private String await() {
        long end = System.currentTimeMillis() + 20000;
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return result;
    }

    /**
     * Sets the server's next answer, requests a client token, and returns the recorded callback.
     */
    private String request(int code, String json) {
        status = code;
        body = json;
        client.authorizeClient(new String[]{"read"}, record(MirovelTokenRequestHandler.class));
        return await();
    }

    @Test
    public void mapsTokenErrorsToCallbacks() {
        // One attempt registered out of three allowed, so the invalid_grant row reports the 2
        // left.
        tokens.registerPinAttempt();
        // Rows are HTTP status, OAuth error code and expected callback; the code doubles as the
        // assert message. A 400 with an unknown code falls to requestError like a 500 does, and
        // invalid_client is sent with a 401.
        String[][] cases = {{"400", "invalid_request", "requestErrorInvalidRequest"},
                {"400", "invalid_grant", "requestErrorInvalidGrant[2]"},
                {"400", "unauthorized_client", "requestErrorUnauthorizedClient"},
                {"400", "invalid_scope", "requestErrorInvalidScope"},
                {"400", "unsupported_grant_type", "requestErrorInvalidGrantType"},
                {"400", "server_error", "requestError"},
                {"401", "invalid_client", "requestErrorNotAuthenticated"},
                {"500", "server_error", "requestError"}};
        for (String[] c : cases) {
            assertEquals(c[1], c[2], request(Integer.parseInt(c[0]), "{\"error\":\"" + c[1] + "\"}"));
        }
    }

    @Test
    public void countsPinAttemptsUpToMaxAndResetsOnStoreAndClear() {
        // Three attempts are allowed; the fourth returns false and invalid_grant then reports 0
        // left.
        for (int i = 0; i < 3; i++) assertTrue(tokens.registerPinAttempt());
        assertFalse(tokens.registerPinAttempt());
        assertEquals("requestErrorInvalidGrant[0]", request(400, GRANT));
        // storeTokens needs a user token, so one is set directly.
        tokens.userToken = new TokenResponse("bearer", "access", "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF", 3600);
        tokens.storeTokens("14725".toCharArray(), record(TokenStorageHandler.class));
        // Checked without await, so storeTokens must call back before it returns; storing under a
        // PIN resets the count, and invalid_grant reports 3 again.
        assertEquals("storageSuccess", result);
        assertEquals("requestErrorInvalidGrant[3]", request(400, GRANT));
        tokens.registerPinAttempt();
        // clearTokens also resets the count, undoing the attempt just made.
        tokens.clearTokens();
        assertEquals("requestErrorInvalidGrant[3]", request(400, GRANT));
    }

    /**
     * Signs with no key id in the header.
     */
    private static String sign(KeyPair key, String payload) throws Exception {
        return sign(key, null, payload);
    }

    /**
     * Builds a compact RS256 JWS, header.payload.signature, signed with the private key and naming
     * keyId in the header when it is given.
     */
    private static String sign(KeyPair key, String keyId, String payload) throws Exception {
        JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(keyId).build(), new Payload(payload));
        jws.sign(new RSASSASigner((RSAPrivateKey) key.getPrivate()));
        return jws.serialize();
    }

    /**
     * A JWK set holding only this pair's public key, with no key id.
     */
    private static String jwks(KeyPair key) {
        return new JWKSet(signingKey(key, null)).toString();
    }

    /**
     * The public RSA key marked for signature use and named by keyId when given.
     */
    private static JWK signingKey(KeyPair key, String keyId) {
        return new RSAKey.Builder((RSAPublicKey) key.getPublic()).keyUse(KeyUse.SIGNATURE).keyID(keyId).build();
    }

    /**
     * Validates through a real IdTokenValidationCallback, whose outcome reaches the recording
     * handler as requestSuccess or requestError.
     */
    private String verify(String jws) {
        ManagerProvider.getJwtValidator().parseJws(jws, new TokenManager.IdTokenValidationCallback(tokens, record(MirovelTokenRequestHandler.class)));
        return await();
    }

    @Test
    public void fetchesJwkSetOnceForUnknownKeyAndRejectsBadSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair stored = generator.generateKeyPair(), fetched = generator.generateKeyPair();
        // Registration stores a set holding only stored, so stored's key alone cannot verify
        // tokens signed by fetched.
        ManagerProvider.getJwtValidator().storeRegistrationResponse(
                new ClientRegistrationResponse("cid", "secret", JsonParser.parseString(jwks(stored)).getAsJsonObject()));
        status = 200;
        body = jwks(fetched);
        // A token signed by fetched, with payload "a" and no key id, verifies only after the set
        // holding fetched is loaded from the server.
        assertEquals("requestSuccess", verify(sign(fetched, "a")));
        // Exactly one fetch for the unknown key.
        assertEquals(1, jwksFetches.get());
        String[] a = sign(fetched, "a").split("\\."), b = sign(fetched, "b").split("\\.");
        // The header and signature of the "a" token are joined to the "b" payload, so the
        // signature no longer matches; the token is rejected after a second fetch.
        assertEquals("requestError", verify(a[0] + "." + b[1] + "." + a[2]));
        assertEquals(2, jwksFetches.get());
    }

    @Test
    public void picksTheSigningKeyTheTokenNamesFromASetInItsOwnCharset() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Registration holds stored, and the fetched set holds previous and current.
        KeyPair stored = generator.generateKeyPair(), previous = generator.generateKeyPair(), current = generator.generateKeyPair();
        ManagerProvider.getJwtValidator().storeRegistrationResponse(
                new ClientRegistrationResponse("cid", "secret", JsonParser.parseString(jwks(stored)).getAsJsonObject()));
        // During key rotation the set holds the previous key first; the server sends it in Latin-1.
        status = 200;
        // The set is encoded and labelled in ISO-8859-1; its key ids contain é, which matches the
        // token's id only if the client decodes with the declared charset.
        charset = "ISO-8859-1";
        body = new JWKSet(Arrays.asList(signingKey(previous, "clé-1"), signingKey(current, "clé-2"))).toString();
        // The token names clé-2 and is signed by current, so success means the key was chosen by
        // id, not by taking the first in the set.
        assertEquals("requestSuccess", verify(sign(current, "clé-2", "a")));
        assertEquals(1, jwksFetches.get());
    }

    @Test
    public void enrollmentRefusedWithAnEmptyBodyReportsAnError() {
        // A user token is set directly so enrollment has a token to use.
        tokens.userToken = new TokenResponse("bearer", "access", "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF", 3600);
        status = 400;
        // A 400 with an empty body carries no error code, yet it must still end in
        // enrollmentError.
        body = "";
        client.enrollForMobileAuthentication("push-token", new String[]{"read"}, record(MirovelMobileAuthEnrollmentHandler.class));
        assertEquals("enrollmentError", await());
    }
}
