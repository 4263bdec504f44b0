/*
 * Applies the stored Wi-Fi preferences by registering up to four broadcast receivers that share
 * one WifiController. These are a policy receiver chosen by wifi_policy_settings, plus optional
 * signal, airplane-mode and location receivers. The constructor only reads settings. start keeps
 * Wi-Fi awake through the sleep policy and registers the receivers; stop runs each receiver's
 * teardown call, unregisters the receivers and restores the sleep policy. The timing and allowance
 * values reach only the policy-2 receiver, which copies them when start builds it.
 */
package com.quavonor.bubble.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quavonor.bubble.device.WifiController;
import com.quavonor.bubble.receivers.AirplaneModeReceiver;
import com.quavonor.bubble.receivers.LocationWifiReceiver;
import com.quavonor.bubble.receivers.ScreenOffReceiver;
import com.quavonor.bubble.receivers.ScreenRestoreReceiver;
import com.quavonor.bubble.receivers.WifiSignalReceiver;
import com.quavonor.bubble.receivers.WifiSleepPolicy;
import com.quavonor.bubble.receivers.WifiStateReceiver;
import com.quavonor.bubble.receivers.WifiSwitchReceiver;

public final class WifiModule {

    /**
     * Used only by policy 2, when start builds WifiSwitchReceiver.
     */
    private int allowance;
    private boolean wakeupEnabled;
    private int connectionTime;
    private int disconnectionTime;

    private int wifiPolicy;
    private boolean signalCheck;
    private boolean airplaneMode;
    private boolean locationCheck;
    /**
     * Read only when signalCheck is set; otherwise it stays 0 and no signal receiver is built.
     */
    private int signalRange;

    private Context context;
    private WifiController wifiHelper;
    private WifiSleepPolicy sleepPolicy;
    private BroadcastReceiver policyReceiver;
    private BroadcastReceiver signalReceiver;
    private BroadcastReceiver airplaneReceiver;
    private BroadcastReceiver locationReceiver;

    public boolean active = false;
    private SharedPreferences preferences;

    public WifiModule(Context ctx) {
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Stored as a string preference, so a non-numeric value makes parseInt throw. Values 0 to
        // 3 select a receiver in start; any other value selects none.
        wifiPolicy = Integer.parseInt(preferences.getString("wifi_policy_settings", "0"));
        disconnectionTime = preferences.getInt("wifi_disconnection_time_settings", 15);
        connectionTime = preferences.getInt("wifi_connection_time_settings", 1);
        allowance = Integer.parseInt(preferences.getString("wifi_allowance_settings", "1"));
        wakeupEnabled = preferences.getBoolean("wakeup_settings", true);
        signalCheck = preferences.getBoolean("wifi_signal_check_settings", false);

        if (signalCheck) {
            signalRange = preferences.getInt("wifi_signal_disconnection_range", 5);
        }

        airplaneMode = preferences.getBoolean("wifi_active_airplane_settings", false);
        context = ctx;
        wifiHelper = new WifiController(ctx);

        locationCheck = preferences.getBoolean("wifi_location_settings", false);

        // If the setting is missing, sleepPolicy stays null, and start and stop leave the sleep
        // policy alone.
        try {
            sleepPolicy = new WifiSleepPolicy(ctx);
        } catch (Settings.SettingNotFoundException e) {
            // sleepPolicy ostane null
        }
    }

    /**
     * The sleep policy is changed first here and restored last in stop.
     */
    public void start() {
        active = true;
        if (sleepPolicy != null) {
            sleepPolicy.keepWifiAwake();
        }

        switch (wifiPolicy) {
            case 0:
                policyReceiver = new ScreenOffReceiver(context, wifiHelper);
                // Policies 0 and 1 listen to the same screen-off action and differ only in the
                // receiver that handles it.
                context.registerReceiver(policyReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                break;
            case 1:
                policyReceiver = new ScreenRestoreReceiver(context, wifiHelper);
                context.registerReceiver(policyReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                break;
            case 2:
                // Times and allowance are copied now, so a later setTimes does not reach this
                // receiver until the next start.
                policyReceiver = new WifiSwitchReceiver(context, wifiHelper, disconnectionTime, connectionTime, allowance, wakeupEnabled);
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                IntentFilter nmFilter = new IntentFilter("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_DEACTIVATED");
                filter.addAction(Intent.ACTION_USER_PRESENT);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction("com.quavonor.bubble.submodule.wifi.ACTION_WIFI_DEACTIVATE_BY_SIGNAL_MODULE");
                filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                nmFilter.addAction("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_CHANGED_TIMEOUTS_ACTION");
                // The night-mode actions go on a filter registered with a sender permission, while
                // the screen, signal-module and phone actions use an open filter. Both
                // registrations share the receiver, and its start is called only after both exist.
                context.registerReceiver(policyReceiver, nmFilter, "com.quavonor.bubble.permission.SEND_BROADCAST_INTENTS", null);
                context.registerReceiver(policyReceiver, filter);
                ((WifiSwitchReceiver) policyReceiver).start();
                break;
            case 3:
                policyReceiver = new WifiStateReceiver(wifiHelper);
                IntentFilter policyFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                context.registerReceiver(policyReceiver, policyFilter);
                break;
        }

        // The optional receivers below are independent of the policy and of each other, so any
        // combination may run.
        if (signalCheck) {
            signalReceiver = new WifiSignalReceiver(context, wifiHelper, signalRange);
            IntentFilter signalFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
            context.registerReceiver(signalReceiver, signalFilter);
        }

        if (airplaneMode) {
            airplaneReceiver = new AirplaneModeReceiver(wifiHelper);
            IntentFilter airplaneFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            context.registerReceiver(airplaneReceiver, airplaneFilter);
        }

        if (locationCheck) {
            locationReceiver = new LocationWifiReceiver(context, wifiHelper);
            IntentFilter locationFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // The location receiver listens to the same network-state action as the policy-3
            // receiver, and each registered receiver gets the broadcast.
            context.registerReceiver(locationReceiver, locationFilter);
            ((LocationWifiReceiver) locationReceiver).begin();
        }
    }

    public void stop() {
        active = false;

        // Each policy receiver type gets its own teardown call before it is unregistered: stop for
        // WifiSwitchReceiver, resume for WifiStateReceiver and ScreenOffReceiver, and pause for
        // ScreenRestoreReceiver.
        if (policyReceiver != null && policyReceiver instanceof WifiSwitchReceiver) {
            ((WifiSwitchReceiver) policyReceiver).stop();
        } else if (policyReceiver != null && policyReceiver instanceof WifiStateReceiver) {
            ((WifiStateReceiver) policyReceiver).resume();
        } else if (policyReceiver != null && policyReceiver instanceof ScreenOffReceiver) {
            ((ScreenOffReceiver) policyReceiver).resume();
        } else if (policyReceiver != null && policyReceiver instanceof ScreenRestoreReceiver) {
            ((ScreenRestoreReceiver) policyReceiver).pause();
        }

        // Policy 4 ("none") registers no policy receiver.
        if (policyReceiver != null) {
            // One call removes both registrations that a policy-2 receiver gets in start.
            context.unregisterReceiver(policyReceiver);
        }

        if (signalReceiver != null) {
            context.unregisterReceiver(signalReceiver);
        }

        if (airplaneReceiver != null) {
            context.unregisterReceiver(airplaneReceiver);
        }

        // end runs before the receiver is unregistered, mirroring begin running after registration
        // in start.
        if (locationReceiver != null) {
            ((LocationWifiReceiver) locationReceiver).end();
            context.unregisterReceiver(locationReceiver);
        }

        // Restored last, after every receiver is gone.
        if (sleepPolicy != null) {
            sleepPolicy.restoreSleepPolicy();
        }
    }

    /**
     * Only updates fields; a running WifiSwitchReceiver keeps the times it was built with.
     */
    public void setTimes(int connectionTime, int disconnectionTime) {
        this.connectionTime = connectionTime;
        this.disconnectionTime = disconnectionTime;
    }
}
