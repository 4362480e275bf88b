// A plain stand-in for the sign-in server, not rebuilt from it: it does the server's part for real (OCRA client registration, OAuth 2.0 / OpenID Connect tokens, PGP enrollment, push transactions) so the SDK's own code runs end to end on this machine.
package com.mirovel.stub.server;

/*
 * Keys, made once: keytool -J-Dkeystore.pkcs12.legacy -genkeypair -alias localhost -keyalg RSA -keysize 2048
 *   -validity 7300 -dname CN=localhost -ext SAN=dns:localhost -ext bc:c -storetype PKCS12 -storepass changeit
 *   -keystore stubs/resources/com/mirovel/stub/server/localhost.p12   (legacy: spongycastle 1.51, first among the
 *   providers once the SDK runs, cannot read newer PKCS12; bc:c: JDK trust anchors must be CAs). Its certificate
 *   (keytool -exportcert) alone is in example/res/raw/truststore.bks, a BKS store with an empty password, written by
 *   a throwaway program (keytool refuses empty passwords): KeyStore.getInstance("BKS", new BouncyCastleProvider()),
 *   load(null, null), setCertificateEntry("localhost", cert), store(out, new char[0]).
 */

import com.google.gson.*;
import com.mirovel.mobile.sdk.android.library.model.entity.OcraChallenge;
import com.mirovel.mobile.sdk.android.library.utils.OcraGenerator;
import com.mirovel.mobile.sdk.android.library.utils.PgpEncryption;
import com.mirovel.mobile.sdk.android.library.utils.PgpKeyGenerator;
import com.mirovel.mobile.sdk.android.library.utils.PgpKeyPair;
import com.nimbusds.jose.*;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.security.*;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    private static final String KEY_STORE = "/com/mirovel/stub/server/localhost.p12";
    private static final String KEY_STORE_PASSWORD = "changeit";
    private static final String PGP_PASSPHRASE = "stub-server-pgp-passphrase";
    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final String TRANSACTION_PREFIX = "/oauth/authenticate/transaction/";
    private static final Gson GSON = new Gson();

    // The client configuration handed out at /oauth/client/config.
    private final int pinSize = 5;
    private final int maxSimilarDigits = 2;
    private final String[] pinBlacklist = {"13579", "24680"};

    private final String appSecret;
    private final String userName;
    private final String userEmail;
    private final String userSub = UUID.randomUUID().toString();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, String> expectedAnswers = new HashMap<>(); // challenge identifier -> OCRA answer
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Set<String> revoked = new HashSet<>(); // revoked access and refresh tokens
    private final Map<String, Enrollment> enrollments = new HashMap<>();
    private final Map<String, Transaction> transactions = new HashMap<>();
    private final Map<String, Boolean> outcomes = new HashMap<>(); // transaction id -> answer
    private final Map<String, Integer> transactionRequests = new HashMap<>(); // "data" or "answer" -> count

    private HttpsServer server;
    private ExecutorService executor;
    private RSAPrivateKey signingKey;
    private String keyId;
    private JWKSet jwkSet;
    private PgpKeyPair pgpKeys;

    /*
     * The SDK puts spongycastle 1.51 first among the JCA providers, and its RSA-PSS signer fails inside the JDK's
     * TLS server (it is handed a null SecureRandom). So the server speaks TLS 1.2 and signs with PKCS#1 v1.5.
     */
    private static final AlgorithmConstraints NO_RSA_PSS = new AlgorithmConstraints() {
        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
            return !algorithm.toUpperCase().contains("PSS");
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            return true;
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
            return permits(primitives, algorithm, parameters);
        }
    };

    public StubServer(String appSecret, String userName, String userEmail) {
        this.appSecret = appSecret;
        this.userName = userName;
        this.userEmail = userEmail;
    }

    public synchronized void start(int port) {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Objects.requireNonNull(StubServer.class.getResourceAsStream(KEY_STORE), KEY_STORE)) {
                keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
            }
            String alias = keyStore.aliases().nextElement();
            signingKey = (RSAPrivateKey) keyStore.getKey(alias, KEY_STORE_PASSWORD.toCharArray());
            RSAPublicKey publicKey = (RSAPublicKey) keyStore.getCertificate(alias).getPublicKey();
            keyId = hex(MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded())).substring(0, 16);
            jwkSet = new JWKSet(new RSAKey.Builder(publicKey).keyUse(KeyUse.SIGNATURE)
                    .algorithm(JWSAlgorithm.RS256).keyID(keyId).build());

            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, random);

            pgpKeys = PgpKeyGenerator.generate("Stub sign-in server <server@localhost>", PGP_PASSPHRASE.toCharArray());

            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters tls = ssl.getDefaultSSLParameters();
                    tls.setProtocols(new String[]{"TLSv1.2"});
                    tls.setAlgorithmConstraints(NO_RSA_PSS);
                    params.setSSLParameters(tls);
                }
            });
            server.createContext("/", this::handle);
            executor = Executors.newCachedThreadPool();
            server.setExecutor(executor);
            server.start();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("the stub server did not start", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Arguments: [port (default 8443, 0 = any free port)] [app secret (default "stub-app-secret")]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String secret = args.length > 1 ? args[1] : "stub-app-secret";
        StubServer stub = new StubServer(secret, "Test User", "test.user@example.com");
        stub.start(port);
        System.out.println("Stub sign-in server listening on https://localhost:" + stub.getPort());
        new CountDownLatch(1).await();
    }

    // ---- stand-in-only methods for the example app and the tests ----

    /** Creates a push transaction for an enrolled client; returns the JSON a push Bundle carries under "content". */
    public synchronized String createPushTransaction(String clientId, String type, String message,
                                                     boolean pinRequired, int maxAttempts) {
        Client client = clients.get(clientId);
        if (client == null || !client.enrolled) {
            throw new IllegalStateException("client is not enrolled: " + clientId);
        }
        Transaction t = new Transaction(UUID.randomUUID().toString(), clientId, message, hex(randomBytes(32)),
                type, pinRequired, maxAttempts);
        transactions.put(t.id, t);
        return json("og_transaction_id", t.id, "og_message", message).toString();
    }

    /** The answer given to a push transaction, or null while it is unanswered (or unknown). */
    public synchronized Boolean transactionOutcome(String transactionId) {
        return outcomes.get(transactionId);
    }

    /** How many requests of a kind ("data" fetches or "answer"s) arrived, for any transaction id, known or not. */
    public synchronized int transactionRequests(String action) {
        return transactionRequests.getOrDefault(action, 0);
    }

    public synchronized void revokeAccessToken(String token) {
        if (accessTokens.containsKey(token)) {
            revoked.add(token);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JsonElement body;
            synchronized (this) {
                body = route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
            }
            if (body != null) {
                send(exchange, 200, body);
            }
        } catch (Fail fail) {
            if (fail.status == 401) {
                exchange.getResponseHeaders().set("WWW-Authenticate", fail.body.has("error_code")
                        || fail.body.get("error").getAsString().equals("invalid_client")
                        ? "Basic realm=\"stub\"" : "Bearer error=\"invalid_token\"");
            }
            send(exchange, fail.status, fail.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, json("error", "server_error"));
        } finally {
            exchange.close();
        }
    }

    /** Answers the request: returns the body of a 200 answer, or null when it answered itself. */
    private JsonElement route(HttpExchange ex, String method, String path) throws IOException {
        switch (method + " " + path) {
            case "GET /oauth/client/challenge": return challenge();
            case "POST /oauth/client/response": return register(form(ex));
            case "POST /oauth/validation/client": basic(ex, false); return new JsonObject();
            case "GET /oauth/client/config": basic(ex, false); return clientConfig();
            case "GET /oauth/authorize": authorize(ex, query(ex)); return null;
            case "POST /oauth/token": return token(basic(ex, false), form(ex));
            case "POST /oauth/revoke": return revoke(basic(ex, false), form(ex));
            case "POST /oauth/revoke/client": return revokeClient(basic(ex, false));
            case "POST /oauth/enrollment/init": return enrollmentInit(basic(ex, true), form(ex));
            case "POST /oauth/enrollment/publickey": return enrollmentPublicKey(basic(ex, true), form(ex));
            case "POST /oauth/enrollment/acknowledge": return enrollmentAcknowledge(basic(ex, true), form(ex));
            case "GET /resources/user": return user(ex);
            default: break;
        }
        String jwksClient = path.startsWith("/oauth/jwk/") && path.endsWith(".jwks")
                ? path.substring("/oauth/jwk/".length(), path.length() - ".jwks".length()) : null;
        if (method.equals("GET") && clients.containsKey(jwksClient)) {
            return jwks();
        }
        String[] idAndAction = path.startsWith(TRANSACTION_PREFIX)
                ? path.substring(TRANSACTION_PREFIX.length()).split("/", 2) : new String[0];
        if (idAndAction.length == 2) {
            transactionRequests.merge(idAndAction[1], 1, Integer::sum);
        }
        if (idAndAction.length == 2 && (method + " " + idAndAction[1]).equals("GET data")) {
            return transactionData(idAndAction[0], query(ex));
        } else if (idAndAction.length == 2 && (method + " " + idAndAction[1]).equals("POST answer")) {
            return answer(idAndAction[0], form(ex));
        }
        throw new Fail(404, json("error", "not_found"));
    }

    // ---- client registration ----

    private JsonObject challenge() {
        String identifier = UUID.randomUUID().toString();
        String challenge = hex(randomBytes(32));
        long timeSteps = System.currentTimeMillis() / 300_000L;
        JsonObject o = json("identifier", identifier, "challenge", challenge, "timestamp", timeSteps);
        // A server set up for this app answers its own challenge with the app's OCRA suite and secret.
        expectedAnswers.put(identifier, OcraGenerator.generate(appSecret, GSON.fromJson(o, OcraChallenge.class)));
        return o;
    }

    private JsonObject register(Map<String, String> form) {
        String expected = expectedAnswers.remove(String.valueOf(form.get("identifier"))); // a challenge is used once
        if (expected == null || !expected.equals(form.get("response"))) {
            throw oauthError("invalid_request");
        }
        Client client = new Client("client-" + hex(randomBytes(8)).toLowerCase(), hex(randomBytes(24)));
        client.deviceName = form.get("device_name");
        client.deviceId = form.get("device_id");
        clients.put(client.id, client);
        return json("client_id", client.id, "client_secret", client.secret, "jwks", jwks());
    }

    private JsonObject clientConfig() {
        JsonArray blacklist = new JsonArray();
        Arrays.stream(pinBlacklist).forEach(blacklist::add);
        return json("pin_size", pinSize, "max_similar_digits", maxSimilarDigits, "pin_blacklist", blacklist);
    }

    private JsonElement jwks() {
        return JsonParser.parseString(jwkSet.toString()); // public keys only
    }

    /** The client whose Basic credentials came with the request; otherwise answers 401. */
    private Client basic(HttpExchange ex, boolean enrollment) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(base64(header.substring(6)), UTF_8);
                int colon = pair.indexOf(':');
                Client client = colon < 0 ? null : clients.get(pair.substring(0, colon));
                if (client != null && MessageDigest.isEqual(client.secret.getBytes(UTF_8),
                        pair.substring(colon + 1).getBytes(UTF_8))) {
                    return client;
                }
            } catch (IllegalArgumentException notBase64) {
                // a bad client
            }
        }
        JsonObject body = enrollment ? json("error", "invalid_client", "error_code", "2003")
                : json("error", "invalid_client");
        throw new Fail(401, body);
    }

    // ---- OAuth 2.0 / OpenID Connect ----

    /** Stands in for the login page: approves at once. */
    private void authorize(HttpExchange ex, Map<String, String> query) throws IOException {
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null || redirectUri.isEmpty()) {
            throw oauthError("invalid_request");
        }
        String result;
        if (!clients.containsKey(String.valueOf(query.get("client_id")))) {
            result = "error=invalid_request";
        } else if (!"code".equals(query.get("response_type"))) {
            result = "error=unsupported_response_type";
        } else {
            String code = randomToken();
            codes.put(code, new Code(query.get("client_id"), redirectUri, scopes(query.get("scope"))));
            result = "code=" + URLEncoder.encode(code, UTF_8);
        }
        if (query.get("state") != null) {
            result += "&state=" + URLEncoder.encode(query.get("state"), UTF_8);
        }
        ex.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + result);
        ex.sendResponseHeaders(302, -1);
    }

    private JsonObject token(Client client, Map<String, String> form) {
        String grantType = String.valueOf(form.get("grant_type"));
        if (grantType.equals("authorization_code")) {
            Code code = codes.remove(String.valueOf(form.get("code"))); // one use
            if (code == null || !code.clientId.equals(client.id) || !code.redirectUri.equals(form.get("redirect_uri"))) {
                throw oauthError("invalid_grant");
            }
            Token refresh = new Token(hex(randomBytes(32)), client.id, code.scopes, true, null, Long.MAX_VALUE);
            refreshTokens.put(refresh.value, refresh);
            client.currentRefreshToken = refresh.value;
            JsonObject o = issue(client, code.scopes, true, refresh.value);
            if (code.scopes.contains("openid")) {
                o.addProperty("id_token", idToken(client.id));
            }
            return o;
        } else if (grantType.equals("refresh_token")) {
            Token refresh = refreshTokens.get(String.valueOf(form.get("refresh_token")));
            if (refresh == null || revoked.contains(refresh.value) || !refresh.clientId.equals(client.id)) {
                throw oauthError("invalid_grant");
            }
            return issue(client, refresh.scopes, true, refresh.value);
        } else if (grantType.equals("client_credentials")) {
            return issue(client, scopes(form.get("scope")), false, null);
        }
        throw oauthError("unsupported_grant_type");
    }

    private JsonObject issue(Client client, Set<String> scopes, boolean user, String refreshToken) {
        long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000;
        Token access = new Token(randomToken(), client.id, scopes, user, refreshToken, expiresAt);
        accessTokens.put(access.value, access);
        return json("token_type", "bearer", "access_token", access.value, "refresh_token", refreshToken,
                "expires_in", TOKEN_LIFETIME_SECONDS);
    }

    private String idToken(String clientId) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = json("iss", "https://localhost:" + getPort(), "sub", userSub, "aud", clientId,
                "iat", now, "exp", now + TOKEN_LIFETIME_SECONDS, "name", userName, "email", userEmail);
        JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(keyId).build(),
                new Payload(claims.toString()));
        try {
            jws.sign(new RSASSASigner(signingKey));
        } catch (JOSEException e) {
            throw new IllegalStateException("could not sign the id_token", e);
        }
        return jws.serialize();
    }

    private JsonObject revoke(Client client, Map<String, String> form) {
        String value = String.valueOf(form.get("token"));
        Token access = accessTokens.get(value);
        if (access != null && access.clientId.equals(client.id)) {
            revoked.add(value);
            if ("refresh_token".equals(form.get("token_type_hint")) && access.refreshToken != null) {
                revokeRefreshToken(refreshTokens.get(access.refreshToken));
            }
        }
        Token refresh = refreshTokens.get(value);
        if (refresh != null && refresh.clientId.equals(client.id)) {
            revokeRefreshToken(refresh);
        }
        return new JsonObject(); // for unknown tokens too, as RFC 7009 asks
    }

    /** Revokes a refresh token and the access tokens issued with it. */
    private void revokeRefreshToken(Token refresh) {
        revoked.add(refresh.value);
        accessTokens.values().stream().filter(t -> refresh.value.equals(t.refreshToken)).forEach(t -> revoked.add(t.value));
        Client client = clients.get(refresh.clientId);
        if (refresh.value.equals(client.currentRefreshToken)) {
            client.currentRefreshToken = null;
        }
    }

    private JsonObject revokeClient(Client client) {
        for (Map<String, Token> tokens : List.of(accessTokens, refreshTokens)) {
            tokens.values().stream().filter(t -> t.clientId.equals(client.id)).forEach(t -> revoked.add(t.value));
        }
        client.currentRefreshToken = null;
        return new JsonObject();
    }

    private JsonObject user(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Token token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)
                ? accessTokens.get(header.substring(7).trim()) : null;
        if (!usable(token) || !token.user) {
            throw new Fail(401, json("error", "invalid_token"));
        }
        return json("sub", userSub, "name", userName, "email", userEmail);
    }

    // ---- enrollment for push authentication ----

    private JsonObject enrollmentInit(Client client, Map<String, String> form) {
        Token access = accessTokens.get(String.valueOf(form.get("access_token")));
        if (!usable(access) || !access.user || !access.clientId.equals(client.id)) {
            throw enrollmentError("2002");
        }
        if (isEmpty(form.get("push_token")) || isEmpty(form.get("platform"))) {
            throw enrollmentError("2001");
        }
        if (client.enrolled) {
            throw enrollmentError("2005");
        }
        if (clients.values().stream().anyMatch(other -> other.enrolled)) {
            throw enrollmentError("2004"); // the one user is already enrolled with another client
        }
        String identifier = UUID.randomUUID().toString();
        enrollments.put(identifier, new Enrollment(client.id, form.get("push_token"), null));
        return handshake(identifier);
    }

    private JsonObject enrollmentPublicKey(Client client, Map<String, String> form) {
        String identifier = String.valueOf(form.get("identifier"));
        Enrollment enrollment = enrollments.get(identifier);
        if (enrollment == null || !enrollment.clientId.equals(client.id) || isEmpty(form.get("app_public_key"))) {
            throw enrollmentError("2001");
        }
        try {
            byte[] key = base64(form.get("app_public_key"));
            PgpEncryption.encrypt(new byte[]{0}, key); // it must be a PGP public key that can encrypt
            enrollments.put(identifier, new Enrollment(client.id, enrollment.pushToken, key));
        } catch (RuntimeException e) {
            throw enrollmentError("2001");
        }
        return handshake(identifier);
    }

    private JsonObject enrollmentAcknowledge(Client client, Map<String, String> form) {
        String identifier = String.valueOf(form.get("identifier"));
        Enrollment enrollment = enrollments.get(identifier);
        if (enrollment == null || !enrollment.clientId.equals(client.id) || enrollment.appPublicKey == null) {
            throw enrollmentError("2001");
        }
        enrollments.remove(identifier);
        client.enrolled = true;
        client.appPublicKey = enrollment.appPublicKey;
        client.pushToken = enrollment.pushToken;
        return new JsonObject();
    }

    private JsonObject handshake(String identifier) {
        return json("identifier", identifier,
                "server_public_key", Base64.getUrlEncoder().encodeToString(pgpKeys.getPublicKey()));
    }

    // ---- push transactions ----

    private JsonObject transactionData(String id, Map<String, String> query) {
        Transaction t = transactions.get(id);
        Client client = t == null ? null : clients.get(t.clientId);
        if (client == null || !t.clientId.equals(query.get("client_id")) || client.appPublicKey == null) {
            throw new Fail(404, json("error", "not_found"));
        }
        JsonObject settings = json("type", t.type, "pin_required", t.pinRequired, "max_attempts", t.maxAttempts);
        JsonObject request = json("transaction_id", t.id, "message", t.message, "token", t.token, "settings", settings);
        byte[] sealed = PgpEncryption.encrypt(request.toString().getBytes(UTF_8), client.appPublicKey);
        return json("data", Base64.getEncoder().encodeToString(sealed));
    }

    private JsonObject answer(String id, Map<String, String> form) {
        Transaction t = transactions.get(id);
        if (t == null) {
            throw new Fail(404, json("error", "not_found"));
        }
        byte[] token = open(form.get("token"));
        if (outcomes.containsKey(id) || token == null || !MessageDigest.isEqual(token, unhex(t.token))) {
            throw oauthError("invalid_request");
        }
        boolean authenticated = Boolean.parseBoolean(form.get("authenticated"));
        if (t.pinRequired && authenticated) {
            // The app proves the PIN with the refresh token that only the PIN unlocks on the device.
            byte[] refresh = open(form.get("refreshToken"));
            String current = clients.get(t.clientId).currentRefreshToken;
            if (refresh == null || current == null || !MessageDigest.isEqual(refresh, unhex(current))) {
                throw oauthError("invalid_grant"); // the transaction stays open
            }
        }
        outcomes.put(id, authenticated);
        return new JsonObject();
    }

    /** Decrypts a base64url PGP message sent to the server's key; null when it is missing or unreadable. */
    private byte[] open(String sealed) {
        if (isEmpty(sealed)) {
            return null;
        }
        try {
            return PgpEncryption.decrypt(base64(sealed), pgpKeys.getSecretKeyRing(), PGP_PASSPHRASE.toCharArray());
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- helpers ----

    private boolean usable(Token token) {
        return token != null && !revoked.contains(token.value) && token.expiresAt > System.currentTimeMillis();
    }

    private static Set<String> scopes(String scope) {
        return scope == null || scope.isBlank() ? Set.of() : new LinkedHashSet<>(List.of(scope.trim().split("\\s+")));
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return parameters(new String(in.readAllBytes(), UTF_8));
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        return parameters(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parameters(String encoded) {
        Map<String, String> map = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON object from name, value pairs; null values are left out. */
    private static JsonObject json(Object... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                o.add((String) namesAndValues[i], GSON.toJsonTree(namesAndValues[i + 1]));
            }
        }
        return o;
    }

    private static Fail oauthError(String error) {
        return new Fail(400, json("error", error));
    }

    private static Fail enrollmentError(String code) {
        return new Fail(400, json("error_code", code));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Reads standard or URL-safe Base64, with or without padding. */
    private static byte[] base64(String s) {
        return Base64.getDecoder().decode(s.trim().replace('-', '+').replace('_', '/'));
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    private static byte[] unhex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private String randomToken() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(24));
    }

    // ---- state ----

    private static final class Client {
        final String id;
        final String secret;
        String deviceName, deviceId, pushToken, currentRefreshToken;
        boolean enrolled;
        byte[] appPublicKey;

        Client(String id, String secret) {
            this.id = id;
            this.secret = secret;
        }
    }

    private record Code(String clientId, String redirectUri, Set<String> scopes) { }

    /** An access token (refreshToken: the refresh token it was issued with, if any) or a refresh token. */
    private record Token(String value, String clientId, Set<String> scopes, boolean user, String refreshToken,
                         long expiresAt) { }

    private record Enrollment(String clientId, String pushToken, byte[] appPublicKey) { }

    private record Transaction(String id, String clientId, String message, String token, String type,
                               boolean pinRequired, int maxAttempts) { }

    /** An error answer: its status and JSON body. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final transient JsonObject body;

        Fail(int status, JsonObject body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }
}
