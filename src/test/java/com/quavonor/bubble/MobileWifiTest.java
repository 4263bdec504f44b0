/*
 * Exercises the mobile data and Wi-Fi modules and their receivers by feeding them screen, unlock,
 * alarm, network, call, signal and airplane broadcasts, then reading back the radio state and the
 * pending alarm actions. Device state comes from the static Device helpers; each test sets them
 * before the matching broadcast so that the state and the intent agree. The wifi_policy_settings
 * string picks the Wi-Fi behaviour, as the tests show: 0 turns Wi-Fi off with the screen, 1 turns
 * it on, 2 cycles it by alarms, 3 turns it off when its connection is lost, and 4 leaves it alone.
 * Every module is started and stopped inside one test, and stop has to put the radios back as
 * start found them.
 */
package com.quavonor.bubble;

import static com.quavonor.bubble.Device.DATA;
import static com.quavonor.bubble.Device.alarmActions;
import static com.quavonor.bubble.Device.app;
import static com.quavonor.bubble.Device.screenOff;
import static com.quavonor.bubble.Device.wifi;
import static com.quavonor.bubble.MainScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.quavonor.bubble.control.ConnectionController;
import com.quavonor.bubble.device.TelephonyDataController;
import com.quavonor.bubble.device.WifiController;

import com.quavonor.bubble.modules.MobileModule;
import com.quavonor.bubble.modules.MobileWifiModule;
import com.quavonor.bubble.modules.WifiModule;
import com.quavonor.bubble.receiver.connectivity.CombinedModuleReceiver;
import com.quavonor.bubble.receiver.data.DataModuleReceiver;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiManager;

/** Jobs 8, 9 and 11: the mobile data and Wi-Fi modules, and the apps whitelist. */
@RunWith(RobolectricTestRunner.class)
public class MobileWifiTest {
    /**
     * Tests write each policy here before building the module that uses it.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

    /**
     * Every test starts with mobile data on, Wi-Fi enabled but not connected, and the screen on;
     * tests that need another state change it afterwards.
     */
    @Before
    public void device() {
        Device.mobileData(true);
        Device.wifiConnected(false);
        wifi().setWifiEnabled(true);
        screenOff(false);
    }

    /**
     * setPackage limits delivery to this app's receivers, and idle delivers the broadcast before
     * the next assert.
     */
    private static void send(String action) {
        app().sendBroadcast(new Intent(action).setPackage(app().getPackageName()));
        idle();
    }

    @Test
    public void mobileModuleArmsTheDataAlarmsWhenTheScreenGoesOffAndUnlockCancelsThem() {
        MobileModule module = new MobileModule(app());
        module.start();
        screenOff(true);
        send(Intent.ACTION_SCREEN_OFF);
        // Screen off arms both alarms of the data cycle: one to disable the data connection and
        // one to enable it.
        assertTrue(alarmActions().containsAll(Arrays.asList(
                DATA + "DISABLE_DATA_CONNECTION", DATA + "ENABLE_DATA_CONNECTION")));

        screenOff(false);
        send(Intent.ACTION_USER_PRESENT);
        // Unlocking cancels both alarms, so none is left pending.
        assertTrue(alarmActions().isEmpty());

        // The end of night mode with the screen off starts the cycle again.
        screenOff(true);
        Device.nightModeEnded();
        // Both alarms are armed again.
        assertEquals(2, alarmActions().size());
        module.stop();
    }

    @Test
    public void radiosAreRestoredAsTheyWereBeforeTheCycleAndNotAgainstTheUser() {
        ConnectionController data = Device.dataSwitch();
        // The receiver is driven straight through onReceive without registering, so no idle is
        // needed between its steps.
        DataModuleReceiver receiver = new DataModuleReceiver(app(), data, 15, 1, 1, true);
        screenOff(true);
        receiver.onReceive(app(), new Intent(Intent.ACTION_SCREEN_OFF));
        // Data goes off during the screen-off cycle, as the cycle's disable step leaves it.
        data.disconnect();
        // Night mode ends while the cycle has data off: data still comes back at unlock.
        receiver.onReceive(app(), new Intent(Device.NIGHT_MODE + "NIGHT_MODE_DEACTIVATED"));
        screenOff(false);
        receiver.onReceive(app(), new Intent(Intent.ACTION_USER_PRESENT));
        // Unlock restores the data that the cycle had off, even though night mode ended in
        // between.
        assertTrue(data.isConnected());

        // Data and Wi-Fi that the user switches off stay off; this receiver has not switched them.
        CombinedModuleReceiver combined = new CombinedModuleReceiver(app(), data,
                new WifiController(app()), 15, 1, 1, true);
        // Registered before the radios go off, so the user's changes happen while it is live but
        // are not its own doing.
        combined.register();
        data.disconnect();
        wifi().setWifiEnabled(false);
        combined.onReceive(app(), new Intent(Intent.ACTION_USER_PRESENT));
        combined.unregister();
        // The receiver switched neither radio, so unlock leaves both off.
        assertFalse(data.isConnected());
        assertFalse(wifi().isWifiEnabled());
    }

    @Test
    public void telephonySwitchWithoutItsInternalMethodsLeavesDataAsItIs() {
        // This device has no disableDataConnectivity or enableDataConnectivity to reach.
        TelephonyDataController telephony = new TelephonyDataController(app());
        telephony.disconnect();
        telephony.connect();
        // Stays true because the setup turned mobile data on and neither call changed it.
        assertTrue(app().getSystemService(TelephonyManager.class).isDataEnabled());
    }

    @Test
    public void wifiPolicyZeroTurnsWifiOffWithTheScreenAndStopRestoresIt() {
        prefs.edit().putString("wifi_policy_settings", "0").commit();
        WifiModule module = new WifiModule(app());
        module.start();
        send(Intent.ACTION_SCREEN_OFF);
        // Policy 0: screen off turns Wi-Fi off.
        assertFalse(wifi().isWifiEnabled());
        module.stop();
        // Stop turns Wi-Fi back on, as start found it.
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void wifiPolicyNoneLeavesWifiAsItIsAndStops() {
        prefs.edit().putString("wifi_policy_settings", "4").commit();
        WifiModule module = new WifiModule(app());
        module.start();
        send(Intent.ACTION_SCREEN_OFF);
        // Policy 4 does nothing at screen off, and stop has nothing to restore.
        assertTrue(wifi().isWifiEnabled());
        module.stop();
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void wifiPolicyOneTurnsWifiOnWithTheScreenAndStopRestoresIt() {
        // Wi-Fi starts off here, so both the switch-on and stop's return to off are visible.
        wifi().setWifiEnabled(false);
        prefs.edit().putString("wifi_policy_settings", "1").commit();
        WifiModule module = new WifiModule(app());
        module.start();
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(wifi().isWifiEnabled());
        module.stop();
        assertFalse(wifi().isWifiEnabled());
    }

    @Test
    public void wifiPolicyTwoCyclesWifiByAlarmsWhileTheScreenIsOff() {
        // A connected Wi-Fi is what lets the disable alarm act, as the later null network shows.
        Device.wifiConnected(true);
        prefs.edit().putString("wifi_policy_settings", "2").putString("wifi_allowance_settings", "3")
                .commit();
        WifiModule module = new WifiModule(app());
        module.start();
        screenOff(true);
        send(Intent.ACTION_SCREEN_OFF);
        // The two alarms of the Wi-Fi cycle are armed.
        assertEquals(2, alarmActions().size());

        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // With no active network reported, the disable action below must leave Wi-Fi on.
        shadowOf(cm).setActiveNetworkInfo(null);
        send(DATA + "DISABLE_WIFI_CONNECTION");
        assertTrue("only a connected device switches", wifi().isWifiEnabled());
        Device.wifiConnected(true);
        // With the connection back, the same action now switches Wi-Fi off, and the enable action
        // turns it on again.
        send(DATA + "DISABLE_WIFI_CONNECTION");
        assertFalse(wifi().isWifiEnabled());
        send(DATA + "ENABLE_WIFI_CONNECTION");
        assertTrue(wifi().isWifiEnabled());

        // The cycle has Wi-Fi off again before night mode ends.
        send(DATA + "DISABLE_WIFI_CONNECTION");
        // Night mode ends while the cycle has Wi-Fi off: Wi-Fi still comes back at unlock.
        Device.nightModeEnded();
        screenOff(false);
        send(Intent.ACTION_USER_PRESENT);
        // Unlock clears the cycle's alarms and brings back the Wi-Fi that the cycle turned off.
        assertTrue(alarmActions().isEmpty());
        assertTrue(wifi().isWifiEnabled());
        module.stop();
    }

    @Test
    public void wifiPolicyOneOfTheCombinedModuleTurnsWifiOnOnlyWhileTheScreenIsOff() {
        prefs.edit().putString("wifi_policy_settings", "1").commit();
        // The combined module reads the same Wi-Fi policy as the Wi-Fi module.
        MobileWifiModule module = new MobileWifiModule(app());
        module.start();
        // Switched off after start, so this counts as the user's own choice.
        wifi().setWifiEnabled(false);
        screenOff(true);
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(wifi().isWifiEnabled());
        // The screen comes on with no lock screen: the user's Wi-Fi off is put back.
        screenOff(false);
        send(Intent.ACTION_SCREEN_ON);
        assertFalse(wifi().isWifiEnabled());
        module.stop();
    }

    @Test
    public void combinedCyclingRestoresWifiAfterALockedScreenOn() {
        prefs.edit().putString("wifi_policy_settings", "2").commit();
        MobileWifiModule module = new MobileWifiModule(app());
        module.start();
        screenOff(true);
        send(Intent.ACTION_SCREEN_OFF);
        send(DATA + "DISABLE_WIFI_CONNECTION");
        assertFalse(wifi().isWifiEnabled());

        // The screen comes on behind the lock screen and goes off again.
        KeyguardManager keyguard = app().getSystemService(KeyguardManager.class);
        // Restricted input mode makes the keyguard report a locked screen, so the screen-on that
        // follows is not an unlock.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        screenOff(false);
        send(Intent.ACTION_SCREEN_ON);
        screenOff(true);
        // The second screen-off comes while Wi-Fi is still off from the cycle; the module must
        // keep its record that it turned Wi-Fi off.
        send(Intent.ACTION_SCREEN_OFF);

        shadowOf(keyguard).setinRestrictedInputMode(false);
        screenOff(false);
        send(Intent.ACTION_USER_PRESENT);
        // Only the real unlock brings Wi-Fi back.
        assertTrue(wifi().isWifiEnabled());
        module.stop();
    }

    @Test
    public void wifiPolicyThreeOfTheCombinedModuleRestoresOnlyTheWifiItTurnedOff() {
        // Wi-Fi starts off with policy 3, so at start there is nothing for the module to restore.
        wifi().setWifiEnabled(false);
        prefs.edit().putString("wifi_policy_settings", "3").commit();
        MobileWifiModule module = new MobileWifiModule(app());
        module.start();
        // Wi-Fi that the user switches on stays on at unlock.
        wifi().setWifiEnabled(true);
        // The user turned Wi-Fi on after start, so unlock leaves it on.
        send(Intent.ACTION_USER_PRESENT);
        assertTrue(wifi().isWifiEnabled());

        // Wi-Fi that lost its connection goes off and comes back at unlock, or when a call ends.
        Intent lost = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, Device.network(ConnectivityManager.TYPE_WIFI, false));
        // A network-state broadcast carrying Wi-Fi network info built with false; idle delivers
        // it.
        app().sendBroadcast(lost);
        idle();
        assertFalse(wifi().isWifiEnabled());
        send(Intent.ACTION_USER_PRESENT);
        assertTrue(wifi().isWifiEnabled());

        app().sendBroadcast(lost);
        idle();
        assertFalse(wifi().isWifiEnabled());
        // A call state of idle, meaning no call, also brings back the Wi-Fi that the module turned
        // off.
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        assertTrue(wifi().isWifiEnabled());
        module.stop();
    }

    @Test
    public void wifiPolicyThreeTurnsWifiOffWhenItsConnectionIsLost() {
        prefs.edit().putString("wifi_policy_settings", "3").commit();
        WifiModule module = new WifiModule(app());
        module.start();
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO,
                        Device.network(ConnectivityManager.TYPE_WIFI, false)));
        idle();
        // Policy 3 turns Wi-Fi off on the lost connection, and stop turns it back on.
        assertFalse(wifi().isWifiEnabled());
        module.stop();
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void signalCheckTurnsWifiOffOnAWeakSignal() {
        // Policy 0 with the signal check on and a disconnection range of 5.
        prefs.edit().putString("wifi_policy_settings", "0").putBoolean("wifi_signal_check_settings", true)
                .putInt("wifi_signal_disconnection_range", 5).commit();
        // A level of 0.5 keeps Wi-Fi on and 0.03 turns it off; if both are read as percents, 50
        // and 3, the range of 5 falls between them.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        WifiModule module = new WifiModule(app());
        module.start();
        send(WifiManager.RSSI_CHANGED_ACTION);
        assertTrue(wifi().isWifiEnabled());

        ShadowWifiManager.setSignalLevelInPercent(0.03f);
        send(WifiManager.RSSI_CHANGED_ACTION);
        assertFalse(wifi().isWifiEnabled());
        module.stop();
    }

    @Test
    public void airplaneOptionTurnsWifiBackOnInAirplaneMode() {
        wifi().setWifiEnabled(false);
        prefs.edit().putString("wifi_policy_settings", "0").putBoolean("wifi_active_airplane_settings", true)
                .commit();
        WifiModule module = new WifiModule(app());
        module.start();
        // The state extra false reports airplane mode off, which leaves the already-off Wi-Fi
        // alone; true then turns Wi-Fi on.
        app().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        idle();
        assertFalse(wifi().isWifiEnabled());
        app().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        idle();
        assertTrue(wifi().isWifiEnabled());
        module.stop();
    }

    @Test
    public void combinedModuleTurnsWifiOffAndCyclesDataUntilUnlock() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // The mobile network is reported connected so that the data cycle has something to act on.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                Device.network(ConnectivityManager.TYPE_MOBILE, true));
        prefs.edit().putString("wifi_policy_settings", "0").commit();
        MobileWifiModule module = new MobileWifiModule(app());
        module.start();
        screenOff(true);
        send(Intent.ACTION_SCREEN_OFF);
        assertFalse(wifi().isWifiEnabled());
        // One screen-off both turns Wi-Fi off and arms the two data-cycle alarms.
        assertEquals(2, alarmActions().size());

        screenOff(false);
        send(Intent.ACTION_USER_PRESENT);
        // Unlock brings back the Wi-Fi that the module turned off and cancels the data alarms.
        assertTrue(wifi().isWifiEnabled());
        assertTrue(alarmActions().isEmpty());

        // Wi-Fi that the user then switches off stays off at the next unlock.
        wifi().setWifiEnabled(false);
        screenOff(true);
        send(Intent.ACTION_SCREEN_OFF);
        screenOff(false);
        send(Intent.ACTION_USER_PRESENT);
        // Wi-Fi was already off at the second screen-off, so the module did not switch it and
        // leaves it off.
        assertFalse(wifi().isWifiEnabled());
        module.stop();
    }

    @Test
    public void whitelistedRunningAppKeepsTheReceiversFromSwitching() {
        // Installs an app labelled Maps and makes it the base activity of the only running task.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.nonLocalizedLabel = "Maps";
        shadowOf(app().getPackageManager()).installPackage(maps);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(maps.packageName, "com.example.maps.Main");
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
        // The whitelist holds app labels, not package names; with policy 0, screen-off would
        // otherwise turn Wi-Fi off.
        prefs.edit().putString("wifi_policy_settings", "0").putBoolean("apps_managed_settings", true)
                .putStringSet("apps_white_list_settings", new HashSet<>(Arrays.asList("Maps"))).commit();

        WifiModule module = new WifiModule(app());
        module.start();
        send(Intent.ACTION_SCREEN_OFF);
        // The running app's label is on the list, so screen-off switches nothing.
        assertTrue(wifi().isWifiEnabled());
        module.stop();

        // A list without the running app's label lets the next module switch Wi-Fi off as usual.
        prefs.edit().putStringSet("apps_white_list_settings", new HashSet<>(Arrays.asList("Mail"))).commit();
        module = new WifiModule(app());
        module.start();
        send(Intent.ACTION_SCREEN_OFF);
        assertFalse(wifi().isWifiEnabled());
        module.stop();
    }
}
