package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mirovel.example.ExampleApp;
import com.mirovel.mobile.sdk.android.library.utils.HttpClientProvider;
import com.mirovel.mobile.sdk.android.library.utils.ManagerProvider;
import com.mirovel.stub.server.StubServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the app against the stand-in server: each test starts as a fresh app process (the SDK's
 * process-wide singletons are cleared) with the example app's config, dialogs and browser.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String[] SCOPES = {"read"};

    protected StubServer server;
    protected MirovelClient client;

    /** Starts the app as a fresh process: the SDK's process-wide singletons are cleared. */
    public static void newAppProcess() throws Exception {
        // Clearing each static "instance" field makes the next provider call build new managers
        // and HTTP clients, so no token or registration carries over from an earlier test.
        for (Class<?> type : new Class<?>[]{ManagerProvider.class, HttpClientProvider.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void startApp() throws Exception {
        newAppProcess();
        server = new StubServer(ExampleApp.APP_SECRET, "Alice Example", "alice@example.com");
        // Port 0 lets the system pick a free port; getPort reports the chosen one, which the base
        // URL below uses.
        server.start(0);
        client = ExampleApp.setUp("https://localhost:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where Retrofit calls back, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // After 20 seconds this gives up without failing, and the caller's next assertion reports
        // what never arrived.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs the tasks queued on the main looper, so callbacks posted there fire
            // while the test waits; the short sleep gives background threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Authorizes through the SDK and returns the callback that arrived. */
    protected String authorize() {
        ExampleApp.Outcome outcome = new ExampleApp.Outcome();
        client.authorize(SCOPES, outcome);
        return outcome.await();
    }

    protected void authorizeNewUser() {
        assertEquals("authorizationSuccess", authorize());
    }
}
