/*
 * Checks that push support is reported only once the Google Play services package is installed,
 * and that otherwise the client shows an alert dialog.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushNotificationEnabledTest extends AppTestBase {

    @Test
    public void enabledOnlyWithPlayServicesElseShowsErrorDialog() {
        // A set-up Robolectric activity, since the check is given an activity and may show a
        // dialog on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // No dialog exists before the call, so the one found afterwards was opened by this failed
        // check.
        assertFalse(client.isPushNotificationEnabled(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());

        // Installing a package named com.google.android.gms in the shadow package manager is
        // enough for the same check to pass.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        assertTrue(client.isPushNotificationEnabled(activity));
    }
}
