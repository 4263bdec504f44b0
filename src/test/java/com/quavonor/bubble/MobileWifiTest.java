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
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quavonor.bubble.modules.MobileModule;
import com.quavonor.bubble.modules.WifiModule;
import com.quavonor.bubble.modules.WifiModule2;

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
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

    @Before
    public void device() {
        Device.mobileData(true);
        Device.wifiConnected(false);
        wifi().setWifiEnabled(true);
        screenOff(false);
    }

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
        assertTrue(alarmActions().containsAll(Arrays.asList(
                DATA + "DISABLE_DATA_CONNECTION", DATA + "ENABLE_DATA_CONNECTION")));

        screenOff(false);
        send(Intent.ACTION_USER_PRESENT);
        assertTrue(alarmActions().isEmpty());
        module.stop();
    }

    @Test
    public void wifiPolicyZeroTurnsWifiOffWithTheScreenAndStopRestoresIt() {
        prefs.edit().putString("wifi_policy_settings", "0").commit();
        WifiModule2 module = new WifiModule2(app());
        module.start();
        send(Intent.ACTION_SCREEN_OFF);
        assertFalse(wifi().isWifiEnabled());
        module.stop();
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void wifiPolicyNoneLeavesWifiAsItIsAndStops() {
        prefs.edit().putString("wifi_policy_settings", "4").commit();
        WifiModule2 module = new WifiModule2(app());
        module.start();
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(wifi().isWifiEnabled());
        module.stop();
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void wifiPolicyOneTurnsWifiOnWithTheScreenAndStopRestoresIt() {
        wifi().setWifiEnabled(false);
        prefs.edit().putString("wifi_policy_settings", "1").commit();
        WifiModule2 module = new WifiModule2(app());
        module.start();
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(wifi().isWifiEnabled());
        module.stop();
        assertFalse(wifi().isWifiEnabled());
    }

    @Test
    public void wifiPolicyTwoCyclesWifiByAlarmsWhileTheScreenIsOff() {
        Device.wifiConnected(true);
        prefs.edit().putString("wifi_policy_settings", "2").putString("wifi_allowance_settings", "3")
                .commit();
        WifiModule2 module = new WifiModule2(app());
        module.start();
        screenOff(true);
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals(2, alarmActions().size());

        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        send(DATA + "DISABLE_WIFI_CONNECTION");
        assertTrue("only a connected device switches", wifi().isWifiEnabled());
        Device.wifiConnected(true);
        send(DATA + "DISABLE_WIFI_CONNECTION");
        assertFalse(wifi().isWifiEnabled());
        send(DATA + "ENABLE_WIFI_CONNECTION");
        assertTrue(wifi().isWifiEnabled());

        send(DATA + "DISABLE_WIFI_CONNECTION");
        screenOff(false);
        send(Intent.ACTION_USER_PRESENT);
        assertTrue(alarmActions().isEmpty());
        assertTrue(wifi().isWifiEnabled());
        module.stop();
    }

    @Test
    public void wifiPolicyThreeTurnsWifiOffWhenItsConnectionIsLost() {
        prefs.edit().putString("wifi_policy_settings", "3").commit();
        WifiModule2 module = new WifiModule2(app());
        module.start();
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO,
                        Device.network(ConnectivityManager.TYPE_WIFI, false)));
        idle();
        assertFalse(wifi().isWifiEnabled());
        module.stop();
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void signalCheckTurnsWifiOffOnAWeakSignal() {
        prefs.edit().putString("wifi_policy_settings", "0").putBoolean("wifi_signal_check_settings", true)
                .putInt("wifi_signal_disconnection_range", 5).commit();
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        WifiModule2 module = new WifiModule2(app());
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
        WifiModule2 module = new WifiModule2(app());
        module.start();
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
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                Device.network(ConnectivityManager.TYPE_MOBILE, true));
        prefs.edit().putString("wifi_policy_settings", "0").commit();
        WifiModule module = new WifiModule(app());
        module.start();
        screenOff(true);
        send(Intent.ACTION_SCREEN_OFF);
        assertFalse(wifi().isWifiEnabled());
        assertEquals(2, alarmActions().size());

        screenOff(false);
        send(Intent.ACTION_USER_PRESENT);
        assertTrue(wifi().isWifiEnabled());
        assertTrue(alarmActions().isEmpty());
        module.stop();
    }

    @Test
    public void whitelistedRunningAppKeepsTheReceiversFromSwitching() {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.nonLocalizedLabel = "Maps";
        shadowOf(app().getPackageManager()).installPackage(maps);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(maps.packageName, "com.example.maps.Main");
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
        prefs.edit().putString("wifi_policy_settings", "0").putBoolean("apps_managed_settings", true)
                .putStringSet("apps_white_list_settings", new HashSet<>(Arrays.asList("Maps"))).commit();

        WifiModule2 module = new WifiModule2(app());
        module.start();
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(wifi().isWifiEnabled());
        module.stop();

        prefs.edit().putStringSet("apps_white_list_settings", new HashSet<>(Arrays.asList("Mail"))).commit();
        module = new WifiModule2(app());
        module.start();
        send(Intent.ACTION_SCREEN_OFF);
        assertFalse(wifi().isWifiEnabled());
        module.stop();
    }
}
