/*
 * Runs one PIN sign-in end to end under Robolectric. It starts a StubServer, builds a
 * MirovelClient pointed at that server's port and asks for the "read" scope. Browser fetches the
 * authorize URL itself and hands the redirect's Location back to the client, and PinDialog answers
 * both PIN prompts with the fixed PIN. Outcome records whichever authorization callback fires, and
 * await() pumps the main looper so that callbacks posted there get to run. setUp has to come after
 * server.start, because the base URL carries the server's port.
 */
package com.mirovel.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelURLHandler;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;
import com.mirovel.stub.server.StubServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;

/** A small app that signs its user in with a PIN against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * The same value goes to StubServer and to Config.getAppSecret, so the client and the server
     * are built with one shared secret.
     */
    public static final String APP_SECRET = "example-app-secret";
    /**
     * Both PIN dialogs type this value, so a PIN asked for after creation is the one that was
     * created.
     */
    public static final String PIN = "14725";
    /** SHA-256 of res/raw/truststore.bks, shipped with the app like the trust store itself. */
    public static final String KEY_STORE_HASH = "e1c8506960475b019081dccafcc6570f2a8e1777bcf1f52c7a282519a5c2d8c3";

    @Test
    public void signIn() {
        StubServer server = new StubServer(APP_SECRET, "Alice Example", "alice@example.com");
        // Port 0 is passed here and the real port is read back with getPort when the base URL is
        // built.
        server.start(0);
        try {
            MirovelClient client = setUp("https://localhost:" + server.getPort());
            Outcome outcome = new Outcome();
            // The result arrives through outcome's callbacks rather than a return value, so
            // await() must run before the access token or user is read.
            client.authorize(new String[]{"read"}, outcome);
            System.out.println("authorization: " + outcome.await());
            System.out.println("access token: " + client.getAccessToken());
            OpenIdUser user = client.getUser();
            // A missing user prints as "null" instead of throwing.
            System.out.println("user: " + (user == null ? null : user.getName() + " <" + user.getEmail() + ">"));
            // Passes only if authorizationSuccess was called; a timeout yields "timeout" and fails
            // here.
            assertEquals("authorizationSuccess", outcome.result);
        } finally {
            // In finally, so the server stops even when the assertion or the sign-in throws.
            server.stop();
        }
    }

    /** Creates the client the way an app does at start-up, with its dialogs and browser. */
    public static MirovelClient setUp(String baseUrl) {
        // The Android id is written before setupInstance, so the client finds one from its first
        // use.
        Context context = RuntimeEnvironment.getApplication();
        // A real device has an Android id; Robolectric's device starts without one.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e2f4a6b8c0d1e3f");
        // The handlers below are set only after the instance exists, because Browser needs the
        // client to pass the redirect back.
        MirovelClient client = MirovelClient.setupInstance(context, new Config(baseUrl));
        client.setMirovelURLHandler(new Browser(client));
        // One PinDialog type serves both the create and the current-PIN dialog, each with the same
        // PIN.
        client.setCreatePinDialog(new PinDialog(PIN));
        client.setCurrentPinDialog(new PinDialog(PIN));
        return client;
    }

    /**
     * The base URL and the resource base URL are the same server, so both the sign-in and the
     * resource calls go to the StubServer.
     */
    public static class Config implements MirovelClientConfigModel {
        private final String baseUrl;

        public Config(String baseUrl) { this.baseUrl = baseUrl; }

        @Override public String getBaseUrl() { return baseUrl; }
        @Override public String getResourceBaseUrl() { return baseUrl; }
        @Override public String getAppSecret() { return APP_SECRET; }
        @Override public String getDeviceName() { return "Example phone"; }
        @Override public String getAppScheme() { return "mirovelexample"; }
        @Override public boolean shouldGetIdToken() { return true; }
        @Override public int getMaxPinFailures() { return 3; }
        @Override public String getAppPlatform() { return "android"; }
        @Override public String getAppIdentifier() { return "com.mirovel.example"; }
        @Override public String getAppVersion() { return "1.0"; }
        @Override public boolean shouldStoreCookies() { return false; }
        @Override public int getHttpClientTimeout() { return 10000; }
        /**
         * The trust store resource and KEY_STORE_HASH belong together; replacing the file means
         * updating the hash as well.
         */
        @Override public int getCertificatePinningKeyStore() { return R.raw.truststore; }
        @Override public String getKeyStoreHash() { return KEY_STORE_HASH; }
    }

    /** Plays the browser: opens the authorize URL and hands the redirect back to the SDK. */
    public static class Browser implements MirovelURLHandler {
        private final MirovelClient client;

        public Browser(MirovelClient client) { this.client = client; }

        /**
         * Sends a bodiless GET with no headers through the client's own Retrofit client and takes
         * the first header named Location, matched case-insensitively. That value is passed to
         * handleAuthorizationCallback as the redirect. The interface method cannot throw
         * IOException, so the error is wrapped unchecked. A response without Location ends in
         * IllegalStateException naming the URL and the HTTP status.
         */
        @Override
        public void onOpenURL(Uri uri) {
            Response response;
            try {
                response = client.getRetrofitClient().execute(
                        new Request("GET", uri.toString(), Collections.<Header>emptyList(), null));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (Header header : response.getHeaders()) {
                if ("Location".equalsIgnoreCase(header.getName())) {
                    client.handleAuthorizationCallback(Uri.parse(header.getValue()));
                    return;
                }
            }
            throw new IllegalStateException("no redirect from " + uri + ": HTTP " + response.getStatus());
        }
    }

    /** Both PIN dialogs: the user types the given PIN. */
    public static class PinDialog implements MirovelCreatePinDialog, MirovelCurrentPinDialog {
        private final String pin;

        public PinDialog(String pin) { this.pin = pin; }

        /**
         * toCharArray returns a new array on every call, so a handler that clears the array it
         * gets leaves pin unchanged.
         */
        @Override public void createPin(MirovelPinProvidedHandler handler) { handler.onPinProvided(pin.toCharArray()); }
        @Override public void getCurrentPin(MirovelPinProvidedHandler handler) { handler.onPinProvided(pin.toCharArray()); }
        /**
         * The PIN policy callbacks only print; nothing here changes the PIN or retries.
         */
        @Override public void pinTooShort() { System.out.println("PIN too short"); }
        @Override public void pinBlackListed() { System.out.println("PIN blacklisted"); }
        @Override public void pinShouldNotBeASequence() { System.out.println("PIN is a sequence"); }
        @Override public void pinShouldNotUseSimilarDigits(int max) { System.out.println("PIN repeats a digit more than " + max + " times"); }
    }

    /** Records which callback the SDK called; await() runs the main looper until one is called. */
    public static class Outcome implements MirovelAuthorizationHandler {
        /**
         * Stays null until a callback fires. It is volatile so that a write from whichever thread
         * runs the callback is seen by the loop in await.
         */
        public volatile String result;

        /**
         * Sets a deadline 20000 ms ahead, then idles the main looper and sleeps 20 ms per round
         * until result is set. If no callback ever fires, that is roughly 1000 rounds and the
         * method returns "timeout". An interrupt restores the thread's flag and ends the wait
         * early.
         */
        public String await() {
            long end = System.currentTimeMillis() + 20000;
            while (result == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return result == null ? "timeout" : result;
        }

        @Override public void authorizationSuccess() { result = "authorizationSuccess"; }
        @Override public void authorizationError() { result = "authorizationError"; }
        @Override public void authorizationErrorInvalidRequest() { result = "authorizationErrorInvalidRequest"; }
        @Override public void authorizationErrorNotAuthenticated() { result = "authorizationErrorNotAuthenticated"; }
        @Override public void authorizationErrorInvalidGrant(int remaining) { result = "authorizationErrorInvalidGrant(" + remaining + ")"; }
        @Override public void authorizationErrorNotAuthorized() { result = "authorizationErrorNotAuthorized"; }
        @Override public void authorizationErrorInvalidScope() { result = "authorizationErrorInvalidScope"; }
        @Override public void authorizationErrorInvalidGrantType() { result = "authorizationErrorInvalidGrantType"; }
        @Override public void authorizationErrorTooManyPinFailures() { result = "authorizationErrorTooManyPinFailures"; }
        @Override public void authorizationErrorInvalidState() { result = "authorizationErrorInvalidState"; }
        @Override public void authorizationErrorClientRegistrationFailed() { result = "authorizationErrorClientRegistrationFailed"; }
        @Override public void authorizationClientConfigFailed() { result = "authorizationClientConfigFailed"; }
        /**
         * The exception's toString is appended, so the recorded text shows its type and message.
         */
        @Override public void authorizationException(Exception e) { result = "authorizationException: " + e; }
    }
}
