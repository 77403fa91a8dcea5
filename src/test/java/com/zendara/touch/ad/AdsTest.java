/*
 * Robolectric tests that start the TouchFileManager activity and check which dialog it shows at
 * launch in three setups: the Google Play services package installed, the package absent, and the
 * package installed with Wi-Fi connected but no active network. Each test sets up the package and
 * network shadows before calling start, so they are in place when the activity's setup code runs.
 * start then drives the activity through its lifecycle and drains the main looper. The assertions
 * then read the latest dialog recorded by the Robolectric shadows.
 */
package com.zendara.touch.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivo.touch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The launcher's ads once its date has passed. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        // Only the package name is set, so the shadow package manager just reports the gms package
        // as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static TouchFileManager start() {
        TouchFileManager activity = Robolectric.buildActivity(TouchFileManager.class).setup().get();
        // Without draining the main looper, a dialog the activity posts during setup would not be
        // showing yet when the tests query it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void interstitialShownWhenPlayServicesPresent() {
        installPlayServices();
        start();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertNotNull(ad);
        assertTrue(ad.isShowing());
        // The interstitial must be a dialog whose content frame has a TextView with the text Ad as
        // its first child; the casts fail if the layout differs.
        TextView placeholder = (TextView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Ad", placeholder.getText().toString());
    }

    @Test
    public void missingPlayServicesShowsResolvableErrorDialog() {
        // installPlayServices is not called here, so the gms package is absent from the shadow
        // package manager.
        TouchFileManager activity = start();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store intent must be started for a result: after a plain startActivity,
        // getNextStartedActivityForResult gives null and reading its intent throws.
        Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=com.google.android.gms", store.getDataString());
    }

    @Test
    public void networkErrorOnConnectedNetworkShowsAlert() {
        installPlayServices();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is up, but the ad request finds no route out.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The final true marks the Wi-Fi info as connected, so the device looks online even though
        // there is no active network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TouchFileManager activity = start();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        // The message is checked against the app's adMsg resource, while the title is checked
        // against a fixed English string.
        assertEquals(activity.getString(R.string.adMsg), shadowOf(alert).getMessage().toString());
        assertEquals("Network Error", shadowOf(alert).getTitle().toString());
    }
}
