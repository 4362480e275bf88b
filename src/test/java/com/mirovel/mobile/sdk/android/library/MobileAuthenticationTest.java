/*
 * Drives mobile authentication against the test server: every test enrolls the device through
 * enroll, and some then feed push notifications into the client and answer the dialogs it opens.
 * Each helper records what the client calls back into plain fields or lists: enrollment results,
 * plain confirmation alerts, and PIN confirmation callbacks. next waits until the asynchronous
 * client has produced an exact count. Outcomes are then read on the server side through
 * transactionOutcome and transactionRequests. Dialogs must be installed before a push is handled,
 * and pushes only count after enrollment.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonParser;
import com.mirovel.example.ExampleApp;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.model.PinConfirmationCallback;
import com.mirovel.mobile.sdk.android.library.utils.ManagerProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.AlertInterface;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MobileAuthenticationTest extends AppTestBase {

    /**
     * Records the name of whichever enrollment callback fired; result is volatile so the test
     * thread polling it sees the write made from the callback's thread.
     */
    static class Enrolment implements MirovelMobileAuthEnrollmentHandler {
        volatile String result;
        @Override public void enrollmentSuccess() { result = "enrollmentSuccess"; }
        @Override public void enrollmentError() { result = "enrollmentError"; }
        @Override public void enrollmentInvalidRequest() { result = "enrollmentInvalidRequest"; }
        @Override public void enrollmentInvalidClientCredentials() { result = "enrollmentInvalidClientCredentials"; }
        @Override public void enrollmentDeviceAlreadyEnrolled() { result = "enrollmentDeviceAlreadyEnrolled"; }
        @Override public void enrollmentUserAlreadyEnrolled() { result = "enrollmentUserAlreadyEnrolled"; }
    }

    /**
     * Starts enrollment with the given push token and the shared SCOPES, waits until some callback
     * has set result, and returns that callback's name.
     */
    private String enroll(String pushToken) {
        Enrolment enrolment = new Enrolment();
        client.enrollForMobileAuthentication(pushToken, SCOPES, enrolment);
        await(() -> enrolment.result != null);
        return enrolment.result;
    }

    /**
     * Precondition for the push tests: a user is authorized and the device enrolled with a
     * non-empty token; the assert stops the test here if enrollment itself breaks.
     */
    private void enrolled() {
        authorizeNewUser();
        assertEquals("enrollmentSuccess", enroll("push-token"));
    }

    /**
     * Puts the payload under the "content" key, the form handlePushNotification is given a push
     * in.
     */
    private static Bundle bundle(String content) {
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        return bundle;
    }

    /** The stand-in pushes a transaction whose message is its type; returns the transaction id. */
    private String push(String type, boolean pinRequired, int maxAttempts) {
        // The server addresses the push to the client id this app registered under, so the id is
        // read from the registration manager.
        String clientId = ManagerProvider.getClientRegistrationManager().getClientCredentials().getClientId();
        // pinRequired and maxAttempts decide whether the client opens a plain confirmation or a
        // PIN dialog; the plain cases pass 0 attempts.
        String content = server.createPushTransaction(clientId, type, type, pinRequired, maxAttempts);
        client.handlePushNotification(bundle(content));
        // The id is read back from the server's JSON under og_transaction_id so the test can later
        // ask for that transaction's outcome.
        return JsonParser.parseString(content).getAsJsonObject().get("og_transaction_id").getAsString();
    }

    /**
     * Waits until exactly count items are recorded and returns the newest, at index count - 1; the
     * condition needs equality, so an extra item makes it stop holding.
     */
    private static <T> T next(List<T> shown, int count) {
        await(() -> shown.size() == count);
        return shown.get(count - 1);
    }

    /**
     * The first enrollment must leave a key pair and a non-empty decoded key; a second one on the
     * same device is refused as already enrolled.
     */
    @Test
    public void enrollsStoresKeysAndRefusesSecondEnrollment() {
        enrolled();
        assertNotNull(ManagerProvider.getEnrollmentManager().getKeyPair());
        assertTrue(ManagerProvider.getEnrollmentManager().getDecodedKey().length > 0);
        assertEquals("enrollmentDeviceAlreadyEnrolled", enroll("push-token"));
    }

    /**
     * With no authorizeNewUser beforehand the client has no access token, so enrollment must
     * obtain one itself before it can succeed.
     */
    @Test
    public void authorizesFirstWithoutAccessToken() {
        assertNull(client.getAccessToken());
        assertEquals("enrollmentSuccess", enroll("push-token"));
        assertNotNull(client.getAccessToken());
    }

    @Test
    public void emptyPushTokenIsInvalidAndRevokedTokenIsRenewed() {
        authorizeNewUser();
        // An empty push token is reported as an invalid request, not as a generic error.
        assertEquals("enrollmentInvalidRequest", enroll(""));
        // One-element array so the anonymous dialog can count calls, since a captured local must
        // be effectively final.
        int[] pinAsked = {0};
        // Wraps the example PIN dialog to count how often the client asks for the current PIN
        // while still supplying the right one.
        client.setCurrentPinDialog(new ExampleApp.PinDialog(ExampleApp.PIN) {
            @Override public void getCurrentPin(MirovelPinProvidedHandler handler) { pinAsked[0]++; super.getCurrentPin(handler); }
        });
        String revoked = client.getAccessToken();
        server.revokeAccessToken(revoked);
        // With its token revoked on the server, enrollment must renew it, which takes exactly one
        // PIN prompt and yields a different token.
        assertEquals("enrollmentSuccess", enroll("push-token"));
        assertEquals(1, pinAsked[0]);
        assertNotEquals(revoked, client.getAccessToken());
    }

    /** Shows each plain confirmation as "type: message" and records its button texts and handler. */
    private void showConfirmations(List<String> shown, List<List<String>> buttons, List<AlertInterface.AlertHandler> alerts) {
        client.setConfirmationDialogSelector(new ConfirmationDialogSelector() {
            @Override public AlertInterface selectConfirmationDialog(String type) {
                // AlertInterface is implemented as a lambda over its five parameters; the title is
                // ignored and nothing is displayed, and the test later clicks through the stored
                // handler.
                return (title, message, positive, negative, handler) -> {
                    shown.add(type + ": " + message);
                    buttons.add(List.of(positive, negative));
                    alerts.add(handler);
                };
            }
            // No context is kept because nothing is really shown.
            @Override public void setContext(Context context) { }
        });
    }

    @Test
    public void confirmsOrDeniesPushWithoutPin() {
        enrolled();
        List<String> shown = new ArrayList<>();
        List<List<String>> buttons = new ArrayList<>();
        List<AlertInterface.AlertHandler> alerts = new ArrayList<>();
        showConfirmations(shown, buttons, alerts);
        // Each push is answered before the next is sent, so alert 1 belongs to the login and alert
        // 2 to the payment.
        String login = push("authenticate", false, 0);
        next(alerts, 1).alertPositiveClick();
        String payment = push("payment", false, 0);
        next(alerts, 2).alertNegativeClick();
        // Answers reach the server asynchronously, so both outcomes must be recorded before
        // asserting.
        await(() -> server.transactionOutcome(login) != null && server.transactionOutcome(payment) != null);
        assertEquals(List.of("authenticate: authenticate", "payment: payment"), shown);
        // The two transaction types must be offered different button label pairs.
        assertNotEquals(buttons.get(0), buttons.get(1));
        // None of the four labels may be null or empty; the failure message names the offending
        // pair.
        buttons.forEach(pair -> pair.forEach(text -> assertFalse(pair.toString(), text == null || text.isEmpty())));
        // A positive click records an accepted outcome (true), a negative click a refused one
        // (false).
        assertEquals(true, server.transactionOutcome(login));
        assertEquals(false, server.transactionOutcome(payment));
    }

    @Test
    public void confirmsPushWithPin() {
        enrolled();
        List<String> shown = new ArrayList<>();
        List<PinConfirmationCallback> dialogs = new ArrayList<>();
        // Records each PIN dialog as "message attempts/maxAttempts" and keeps its callback to
        // answer later.
        client.setConfirmationWithPinDialog((message, attempts, maxAttempts, callback) -> {
            shown.add(message + " " + attempts + "/" + maxAttempts);
            dialogs.add(callback);
        });
        // With two attempts allowed, a wrong PIN then the right one must succeed, so its dialogs
        // read 0/2 and then 1/2.
        String retried = push("retried", true, 2);
        next(dialogs, 1).confirmed("11111".toCharArray());
        next(dialogs, 2).confirmed(ExampleApp.PIN.toCharArray());
        await(() -> server.transactionOutcome(retried) != null);
        assertEquals(true, server.transactionOutcome(retried));

        // This transaction is given two wrong PINs, using up both of its attempts.
        String exhausted = push("exhausted", true, 2);
        next(dialogs, 3).confirmed("11111".toCharArray());
        next(dialogs, 4).confirmed("11111".toCharArray());
        // The second wrong PIN used up the attempts: once the server refused it, no dialog may follow.
        await(() -> server.transactionRequests("answer") == 4);
        // Four answers so far, two per transaction; then allow up to a second for a stray fifth
        // dialog, stopping early if one shows, so the exact list below catches it.
        long settled = System.currentTimeMillis() + 1000;
        await(() -> dialogs.size() > 4 || System.currentTimeMillis() > settled);
        // A third transaction with three attempts is canceled at its first dialog, which must
        // record a refused outcome (false).
        String canceled = push("canceled", true, 3);
        next(dialogs, 5).canceled();
        await(() -> server.transactionOutcome(canceled) != null);
        assertEquals(false, server.transactionOutcome(canceled));
        // The exhausted transaction was neither confirmed nor canceled, so the server holds no
        // outcome for it.
        assertNull(server.transactionOutcome(exhausted));
        // The exact list proves the attempt counter restarts at 0 for each transaction and that
        // the exhausted one showed only two dialogs.
        assertEquals(List.of("retried 0/2", "retried 1/2", "exhausted 0/2", "exhausted 1/2", "canceled 0/3"), shown);
        // The HTTP client wrote none of the requests or answers, with their sealed tokens, to the device log.
        assertTrue(ShadowLog.getLogsForTag("Retrofit").isEmpty());
    }

    @Test
    public void ignoresPushWithoutContentOrEnrollment() {
        authorizeNewUser();
        // A well-formed push that arrives before enrollment must be ignored.
        client.handlePushNotification(bundle("{\"og_transaction_id\":\"t-1\",\"og_message\":\"hi\"}"));
        assertEquals("enrollmentSuccess", enroll("push-token"));
        // After enrollment, a bundle without content must be ignored too.
        client.handlePushNotification(new Bundle());
        List<String> shown = new ArrayList<>();
        List<AlertInterface.AlertHandler> alerts = new ArrayList<>();
        // Dialogs are installed only now; the server's "data" request count shows whether either
        // earlier push was acted on.
        showConfirmations(shown, new ArrayList<>(), alerts);
        push("authenticate", false, 0);
        // The alert is awaited only to know this push was processed; it is never clicked.
        next(alerts, 1);
        // Only the last push, sent after the other two, fetched its transaction.
        assertEquals(1, server.transactionRequests("data"));
        assertEquals(List.of("authenticate: authenticate"), shown);
    }
}
