/*
 * Drives WifiModule through saved places and the sleep-policy prompt, using
 * LocationSaveDialogActivity, shadowed location fixes and preferences. A helper opens the dialog
 * activity for an intent and presses one of its buttons, and at() builds network fixes with a
 * fixed 20 m accuracy. The tests check that a fix near a saved place turns Wi-Fi on and that a
 * Wi-Fi connection far from it offers to save the new spot. They also check that the sleep-policy
 * prompt stops once declined and that the accuracy setting decides how near counts.
 */
package com.quavonor.bubble;

import static com.quavonor.bubble.Device.app;
import static com.quavonor.bubble.Device.wifi;
import static com.quavonor.bubble.MainScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.quavonor.bubble.modules.WifiModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13 and the location option of job 9: saved places and the sleep-policy dialog. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Extra key whose value picks which dialog the activity shows.
     */
    private static final String TYPE = "com.quavonor.bubble.DIALOG_TYPE_EXTRA";
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

    /**
     * Returns the activity so callers can check that it finished after the click.
     */
    private static LocationSaveDialogActivity dialog(Intent intent, int button) {
        LocationSaveDialogActivity activity = Robolectric.buildActivity(
                LocationSaveDialogActivity.class, intent).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        return activity;
    }

    static Location at(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(time);
        // Elapsed time is the same moment in nanoseconds; with time 1000 it is 1 000 000 000 ns.
        location.setElapsedRealtimeNanos(time * 1_000_000);
        return location;
    }

    @Test
    public void savedPlaceSwitchesWifiOnAndAConnectionElsewhereOffersToSaveIt() {
        Intent save = new Intent(app(), LocationSaveDialogActivity.class)
                .putExtra(TYPE, "com.quavonor.bubble.ACTION_SHOW_LOCATION_DIALOG")
                .putExtra("latitude", 48.1486).putExtra("longitude", 17.1077);
        // Pressing the positive button finishes the activity; the place it carries is the one the
        // fixes below are measured against.
        assertTrue(dialog(save, DialogInterface.BUTTON_POSITIVE).isFinishing());

        LocationManager locations = app().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        wifi().setWifiEnabled(false);
        prefs.edit().putString("wifi_policy_settings", "0").putBoolean("wifi_location_settings", true)
                .commit();
        WifiModule module = new WifiModule(app());
        module.start();
        // This fix is 0.0044 degrees of latitude north of the saved place, about 490 m away, and
        // Wi-Fi comes on.
        shadowOf(locations).simulateLocation(at(48.1530, 17.1077, 1000));
        idle();
        assertTrue(wifi().isWifiEnabled());

        // Eleven minutes later, at 660 000 ms past the first fix, the device is far from the saved
        // place when Wi-Fi connects, and the module offers to save the new position.
        shadowOf(locations).simulateLocation(at(49.0, 18.0, 1000 + 11 * 60_000));
        Device.wifiConnected(true);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, Device.network(ConnectivityManager.TYPE_WIFI, true)));
        idle();
        Intent offer = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.quavonor.bubble.ACTION_SHOW_LOCATION_DIALOG", offer.getStringExtra(TYPE));
        // The offer carries the latest fix, latitude 49.0.
        assertEquals(49.0, offer.getDoubleExtra("latitude", 0), 0);
        module.stop();
    }

    @Test
    public void sleepPolicyDialogStopsAskingOnceDeclined() {
        // With the default sleep policy stored, start() asks about it through the dialog activity.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
                Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
        prefs.edit().putString("wifi_policy_settings", "0").commit();
        WifiModule module = new WifiModule(app());
        module.start();
        Intent ask = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.quavonor.bubble.ACTION_SHOW_SLEEP_POLICY_DIALOG", ask.getStringExtra(TYPE));
        module.stop();

        // The neutral button stores sleep_policy_already_canceled, after which a new module does
        // not ask again.
        assertTrue(dialog(ask, DialogInterface.BUTTON_NEUTRAL).isFinishing());
        assertTrue(prefs.getBoolean("sleep_policy_already_canceled", false));
        module = new WifiModule(app());
        module.start();
        assertNull(shadowOf(app()).getNextStartedActivity());
        module.stop();

        // The negative button only finishes the activity; the positive button also opens the Wi-Fi
        // IP settings screen.
        assertTrue(dialog(ask, DialogInterface.BUTTON_NEGATIVE).isFinishing());
        assertTrue(dialog(ask, DialogInterface.BUTTON_POSITIVE).isFinishing());
        assertEquals(Settings.ACTION_WIFI_IP_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }

    private void savePlace() {
        Intent save = new Intent(app(), LocationSaveDialogActivity.class)
                .putExtra(TYPE, "com.quavonor.bubble.ACTION_SHOW_LOCATION_DIALOG")
                .putExtra("latitude", 48.1486).putExtra("longitude", 17.1077);
        dialog(save, DialogInterface.BUTTON_POSITIVE);
    }

    /** Wi-Fi after a fix about 700 m from the saved place, with the given accuracy setting. */
    private boolean wifiAfterFix(String accuracy, long time) {
        // Each call writes the preferences afresh and runs a full start and stop, so calls do not
        // share a module.
        LocationManager locations = app().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        wifi().setWifiEnabled(false);
        prefs.edit().putString("wifi_policy_settings", "0").putBoolean("wifi_location_settings", true)
                .putString("wifi_location_accuracy_settings", accuracy).commit();
        WifiModule module = new WifiModule(app());
        module.start();
        // This fix is 0.0063 degrees north of the saved place, about 700 m away.
        shadowOf(locations).simulateLocation(at(48.1549, 17.1077, time));
        idle();
        module.stop();
        return wifi().isWifiEnabled();
    }

    @Test
    public void accuracySettingSetsHowNearASavedPlaceCounts() {
        savePlace();
        // Accuracy 0 leaves Wi-Fi off at 700 m, and accuracy 2 turns it on there; the second fix
        // is stamped 11 minutes after the first.
        assertFalse(wifiAfterFix("0", 1000));
        assertTrue(wifiAfterFix("2", 1000 + 11 * 60_000));
    }
}
