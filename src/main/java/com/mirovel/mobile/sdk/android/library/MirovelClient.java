/*
 * Sets up and exposes one process-wide client that fronts the SDK's managers. setupInstance builds
 * it: the constructor wires the dialog provider, the HTTP client and the managers from the config,
 * then applies PrngFix, and getInstance returns the last client built. Authorization, enrollment,
 * PIN, token and user calls are passed to managers fetched from ManagerProvider, and results come
 * back through handlers the caller supplies. When a manager needs a browser step it calls back
 * into openUrl, which uses the custom URL handler if one was set. Several literal strings used by
 * dialogs, revocation, client token requests, logging and the intent are built at run time by
 * decrypt from the encodedStrings table.
 */
package com.mirovel.mobile.sdk.android.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.nimbusds.jose.JOSEObject;
import com.mirovel.mobile.sdk.android.library.handlers.ChangePinAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelRevokeHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelURLHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.handlers.RequestHandler;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;
import com.mirovel.mobile.sdk.android.library.utils.HttpClientProvider;
import com.mirovel.mobile.sdk.android.library.utils.ManagerProvider;
import com.mirovel.mobile.sdk.android.library.utils.PrngFix;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

import retrofit.client.OkClient;

public class MirovelClient {

    private static final String TAG = MirovelClient.class.getName();
    /**
     * Holds the last client built by setupInstance; it is null until the first successful call and
     * is replaced on each later one.
     */
    private static MirovelClient instance;
    final Context context;
    private final MirovelClientConfigModel configModel;
    /**
     * Optional; while it is null, openUrl falls back to starting an activity with an intent.
     */
    MirovelURLHandler urlHandler;

    /**
     * The dialog provider, HTTP client and managers are initialised before PrngFix runs. If the
     * fix throws, those providers stay initialised but the constructor fails, so setupInstance
     * never stores this object. The user sees an alert, and a new SecurityException is thrown.
     */
    private MirovelClient(Context context, MirovelClientConfigModel configModel) throws SecurityException {
        this.context = context;
        this.configModel = configModel;
        DialogProvider.setInstance();
        HttpClientProvider.init(context.getResources(), configModel);
        ManagerProvider.init(configModel, context);

        try {
            PrngFix.applyFix();
        } catch (SecurityException e) {
            // The alert has only a dismiss button and is shown on the given context before the
            // exception is rethrown.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(decrypt(encodedStrings[23], encodedStrings[43], 139));
            builder.setMessage(decrypt(encodedStrings[29], encodedStrings[29] | 0x21, 131));
            builder.setPositiveButton(decrypt(encodedStrings[28], encodedStrings[29], encodedStrings[29] | 0x8c), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            // The caught exception is kept as the cause, so callers can see why the fix failed.
            throw new SecurityException(decrypt(encodedStrings[52], cipherShift << 1, -encodedStrings[96]), e);
        }
    }

    /**
     * Replaces any earlier client; if the constructor throws, the assignment never happens and
     * instance keeps its previous value.
     */
    public static MirovelClient setupInstance(Context context, MirovelClientConfigModel configModel) throws SecurityException {
        instance = new MirovelClient(context, configModel);

        return instance;
    }

    /**
     * Returns null if setupInstance has not yet succeeded.
     */
    public static MirovelClient getInstance() {
        return instance;
    }

    /**
     * Hands the custom dialog to DialogProvider, whose instance the constructor sets up; the
     * dialog setters below work the same way for their own dialog types.
     */
    public void setCreatePinDialog(MirovelCreatePinDialog mirovelCreatePinDialog) {
        DialogProvider.getInstance().setMirovelCreatePinDialog(mirovelCreatePinDialog);
    }

    /**
     * Method to supply a dialog giving users the ability to provide their own current pin dialog screen
     *
     * @param mirovelCurrentPinDialog the dialog asking for the current pin
     */
    public void setCurrentPinDialog(MirovelCurrentPinDialog mirovelCurrentPinDialog) {
        DialogProvider.getInstance().setMirovelCurrentPinDialog(mirovelCurrentPinDialog);
    }

    public void setConfirmationDialogSelector(ConfirmationDialogSelector confirmationDialogSelector) {
        DialogProvider.getInstance().setConfirmationDialogSelector(confirmationDialogSelector);
    }

    public void setConfirmationWithPinDialog(ConfirmationWithPin confirmationWithPinDialog) {
        DialogProvider.getInstance().setConfirmationWithPinDialog(confirmationWithPinDialog);
    }

    /**
     * Takes effect on the next openUrl call; passing null restores the intent fallback.
     */
    public void setMirovelURLHandler(MirovelURLHandler mirovelURLHandler) {
        this.urlHandler = mirovelURLHandler;
    }

    public MirovelClientConfigModel getConfigModel() {
        return configModel;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the OkClient held by HttpClientProvider, which the constructor initialised with the
     * config and resources.
     */
    public OkClient getRetrofitClient() {
        return HttpClientProvider.getOkClient();
    }

    /*
        Methods for user authorization.
     */

    public void authorize(String[] scopes, final MirovelAuthorizationHandler handler) {
        // If a PIN is already available, the handler succeeds at once and no authorization request
        // is made. Otherwise a full authorization runs, and any URL it needs opened comes back
        // through openUrl.
        if (ManagerProvider.getAuthorizationManager().isPinAvailable()) {
            handler.authorizationSuccess();
        } else {
            ManagerProvider.getAuthorizationManager().authorize(scopes, handler, new InitAuthorizationHandler() {
                @Override
                public void initAuthorization(Uri url) {
                    openUrl(url);
                }
            });
        }
    }

    /**
     * Registered means the token manager holds something it can refresh with; this makes no
     * network call.
     */
    public boolean isRegistered() {
        return ManagerProvider.getTokenManager().canRefresh();
    }

    /**
     * Unlike authorize, this starts a new authorization even when a PIN is already available.
     */
    public void reauthorize(String[] scopes, final MirovelAuthorizationHandler handler) {
        ManagerProvider.getAuthorizationManager().authorize(scopes, handler, new InitAuthorizationHandler() {
            @Override
            public void initAuthorization(Uri url) {
                openUrl(url);
            }
        });
    }

    public void handleAuthorizationCallback(Uri redirectedUrl) {
        if(!ManagerProvider.getAuthorizationManager().canHandleRedirect(redirectedUrl)) {
            ManagerProvider.getAuthorizationManager().handleRedirect(redirectedUrl);
        }
    }

    public void logout(final MirovelRevokeHandler handler) {

        // Revokes using the stored client credentials and a string from decrypt; the anonymous
        // RequestHandler maps the token manager's success or error onto the caller's revoke
        // handler.
        ManagerProvider.getTokenManager().revokeToken(ManagerProvider.getClientRegistrationManager().getClientCredentials(), decrypt(-encodedStrings[4], -encodedStrings[73], encodedStrings[29]), new RequestHandler() {
            @Override
            public final void requestSuccess() {
                handler.revokeSuccess();
            }

            @Override
            public final void requestError() {
                handler.revokeError();
            }
        });
    }

    public void disconnect(final MirovelRevokeHandler handler) {

        // Uses the same adapter as logout, but calls revokeClientTokens with only the client
        // credentials and no extra string.
        ManagerProvider.getTokenManager().revokeClientTokens(ManagerProvider.getClientRegistrationManager().getClientCredentials(), new RequestHandler() {
            @Override
            public final void requestSuccess() {
                handler.revokeSuccess();
            }

            @Override
            public final void requestError() {
                handler.revokeError();
            }
        });
    }

    public void changePin(MirovelChangePinHandler changePinHandler) {
        // The PIN change starts with a PIN-failure check, whose result goes to a
        // ChangePinAuthorizationHandler that wraps the caller's handler.
        ManagerProvider.getAuthorizationManager().checkPinFailures(new ChangePinAuthorizationHandler(changePinHandler));
    }

    public boolean isPinValid(char[] pin, MirovelPinValidationDialog pinValidationDialog) {
        // A new validator is built on each call from the client config current at that moment, and
        // the dialog is passed along to it.
        return new PinValidator(ManagerProvider.getClientConfigManager().getClientConfig()).validate(pin, pinValidationDialog);
    }

    /*
        Methods for push notifications
    */
    public boolean isPushNotificationEnabled(Context context) {
        // Any result other than SUCCESS returns false. Recoverable codes show the Play services
        // error dialog with request code 9000; because of the cast, context must then be an
        // Activity. Other codes are only logged.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                        9000).show();
            } else {
                int length = encodedStrings[36] | 0xa;
                Log.i(TAG, decrypt(encodedStrings[36], length, length + 1));
            }
            return false;
        }
        return true;
    }

    public void enrollForMobileAuthentication(final String pushToken, String[] scopes, final MirovelMobileAuthEnrollmentHandler mirovelHandler) {
        // Hands the push token and scopes to the enrollment manager; as in authorize, any URL it
        // needs opened comes back through openUrl.
        ManagerProvider.getEnrollmentManager().enroll(pushToken, scopes, mirovelHandler, new InitAuthorizationHandler() {
            @Override
            public void initAuthorization(Uri url) {
                openUrl(url);
            }
        });
    }

    public void handlePushNotification(Bundle pushMessage) {
        // Passes the whole push bundle to the authentication request handler without inspecting it
        // here.
        ManagerProvider.getAuthenticationRequestHandler().handleBundle(pushMessage);
    }

    /*
        Methods for getting tokens
    */
    public String getAccessToken() {
        // Stays null unless a user token is held, so callers must check for null before using the
        // result.
        String accessToken = null;

        if (ManagerProvider.getTokenManager().hasUserToken()) {
            accessToken = ManagerProvider.getTokenManager().getAccessToken();
        }

        return accessToken;
    }

    public String getClientCredentials() {
        // Stays null unless a client token is held; when one is held, this returns the client
        // access token from the token manager.
        String clientCredentials = null;

        if (ManagerProvider.getTokenManager().hasClientToken()) {
            clientCredentials = ManagerProvider.getTokenManager().getClientAccessToken();
        }

        return clientCredentials;
    }

    /*
        Method for getting user information
    */
    public OpenIdUser getUser() {
        // Loads the stored JWT, reads its payload as text and maps it onto OpenIdUser with Gson;
        // returns null when no JWT is stored or the payload text is null.
        JOSEObject userJoseObject = ManagerProvider.getJwtValidator().loadJwt();
        if (userJoseObject == null) {
            return null;
        }
        String json = userJoseObject.getPayload().toString();
        if (json == null) {
            return null;
        }

        return new Gson().fromJson(json, OpenIdUser.class);
    }

    /**
     * Method for application authentication
     */
    public void authorizeClient(String[] scopes, MirovelTokenRequestHandler handler) {
        // The first argument is a string built by decrypt; the scopes and handler go to the token
        // manager unchanged.
        ManagerProvider.getTokenManager().requestClientToken(decrypt(-encodedStrings[13], -encodedStrings[49], cipherShift | 0x20), scopes, handler);
    }

    /**
     * Hands the URL to the custom URL handler; without one it is opened through an intent in a new task.
     */
    private void openUrl(Uri uri) {
        // Without a custom handler, the activity is started from the stored context.
        // FLAG_ACTIVITY_NEW_TASK is needed because that context need not be an Activity.
        if (urlHandler == null) {
            int action = -encodedStrings[4];
            Intent intent = new Intent(decrypt(action, action & 0x78, 97), uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            urlHandler.onOpenURL(uri);
        }
    }

    /**
     * Besides being read by decrypt, entries of this table are used, some negated or combined with
     * constants, as decrypt's own arguments, so changing one entry can change several decoded
     * strings.
     */
    static final byte[] encodedStrings = {109, 15, -122, -94, -30, -53, 19, -4, -13, -6, 9, -8, -1, -32, -15, 76, -80, -3, -7, 82, -69, -17, 11, 2, -21, 13, 67, -85, 12, 0, -20, 1, 11, 67, -85, -3, 17, -21, 13, 67, -85, -3, 0, 7, -7, 5, 68, -15, 8, -16, 1, 4, 3, 52, -61, -7, -8, 13, -11, -8, 68, -53, -4, -19, 9, -8, -1, 62, -42, 11, 2, -20, -29, -10, -5, 5, -1, 66, -86, 3, 77, -67, -17, -2, 2, -15, 87, -85, 12, 0, -20, 1, 7, -13, -7, 87, -72, -5, -17, -11, 1, 2, -11, -8, 19, -6, -17, 11, -1, -3, -11, -8, 9, 6, -13, -9, -22, -3, -12, 81, -70, -3, -19, 11, 4, -4, 67, -75, -12, 81, -80, -3, -7, 82, -85, -4, 3, -2, -1, -5, -4, 13, -1, 52, -4, -2, -4, -16, -2, 18, -23, 3, 2, 4, -11};
    /**
     * Mixed into decrypt arguments in the constructor and in authorizeClient.
     */
    private static int cipherShift = 13;

    /**
     * Decodes a string of length + 2 characters: the first one is first + 67, every next one is derived
     * from the previous one and the table entry following position 143 - offset.
     **/
    static String decrypt(int first, int length, int offset) {
        byte[] bytes = encodedStrings;
        // Because position is incremented before each loop pass, the first table entry read is at
        // index 144 - offset.
        int position = 143 - offset;
        int value = first + 67;
        int last = length + 2;
        byte[] decoded = new byte[last];
        int index = 0;
        // last becomes the final index, length + 1, so the loop writes exactly length + 2 bytes.
        last--;
        while (true) {
            position++;
            decoded[index] = (byte) value;
            if (index == last)
                return new String(decoded, 0).intern();
            // value may leave the byte range, but the cast keeps only its low 8 bits.
            value = value - bytes[position] - 2;
            index++;
        }
    }

}
