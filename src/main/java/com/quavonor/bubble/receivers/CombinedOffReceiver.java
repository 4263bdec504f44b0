/*
 * Reacts to screen, unlock, night-mode and call-state broadcasts. At screen-off it switches wifi
 * off and starts two repeating alarms whose broadcasts go to a MobileDataReceiver; at unlock or
 * when a call ends it stops the alarms and switches radios back on. The wifiActive and dataActive
 * flags record which radios to restore. The suppressed flag carries a screen-on behind the lock
 * screen into the next screen-off. register must come before unregister, and onReceive holds a
 * partial wake lock while it runs.
 */
package com.quavonor.bubble.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.quavonor.bubble.control.ConnectionController;
import com.quavonor.bubble.control.ListProvider;
import com.quavonor.bubble.custom.AppsListPreference;
import com.quavonor.bubble.device.ConnectivityHelper;
import com.quavonor.bubble.device.RunningAppChecker;
import com.quavonor.bubble.device.RunningAppDetector;
import com.quavonor.bubble.device.WifiController;
import com.quavonor.bubble.mobiledata.MobileDataReceiver;
import com.quavonor.bubble.modules.MobileModule;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Combined switching - turns wifi off while the screen is off and cycles the mobile data connection on a timer.
 */
public final class CombinedOffReceiver extends BroadcastReceiver {

    private PendingIntent disableIntent;
    private PendingIntent enableIntent;
    /**
     * Both alarm fields hold the same system AlarmManager, so either one can cancel either
     * PendingIntent.
     */
    private AlarmManager disableAlarm;
    private AlarmManager enableAlarm;
    private ConnectionController mobileDataController;
    private WifiController wifiController;
    private IntentFilter intentFilter;
    private MobileDataReceiver dataReceiver;
    private boolean registered;
    private Context context;
    private int intervalMinutes;
    private int intervalOffset;
    private boolean useRealtime;
    /**
     * With dataActive below, marks whether wifi must be switched back on at unlock, at an unlocked
     * screen-on, at an idle call or in unregister.
     */
    private boolean wifiActive;
    private boolean dataActive;
    /**
     * Set by a screen-on behind the lock screen; while set, a screen-off keeps both flags and
     * starts no data timer.
     */
    private boolean suppressed = false;
    private PowerManager.WakeLock wakeLock;
    private ListProvider whiteListFilter;
    private SharedPreferences prefs;
    private boolean appsManaged;

    /**
     * Captures the wifi and mobile data states at construction; these are the states restored
     * later, until a screen-off takes them again. The interval is the data-off phase and the
     * offset lengthens the repeat period. The threshold goes only to MobileDataReceiver.
     */
    public CombinedOffReceiver(Context context, ConnectionController mobileDataController,
                               WifiController wifiController, int intervalInMinutes, int intervalOffset, int threshold,
                               boolean timerRealtime) {

        this.mobileDataController = mobileDataController;
        this.wifiController = wifiController;
        intervalMinutes = intervalInMinutes;
        this.intervalOffset = intervalOffset;
        this.context = context;
        this.useRealtime = timerRealtime;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        appsManaged = prefs.getBoolean("apps_managed_settings", false);

        // Before Froyo the whitelist check uses RunningAppChecker, otherwise RunningAppDetector.
        // Both are used only through ListProvider.isAnyRunning.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            whiteListFilter = new RunningAppChecker(context);
        } else {
            whiteListFilter = new RunningAppDetector(context);
        }

        // dataReceiver listens only for the two timer actions, the same ones the alarms below
        // broadcast.
        intentFilter = new IntentFilter("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.ENABLE_DATA_CONNECTION");
        intentFilter.addAction("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.DISABLE_DATA_CONNECTION");

        Intent enableIntent = new Intent("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.ENABLE_DATA_CONNECTION");
        // setPackage keeps the alarm broadcasts inside this app.
        enableIntent.setPackage(context.getPackageName());
        Intent disableIntent = new Intent("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.DISABLE_DATA_CONNECTION");
        disableIntent.setPackage(context.getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // FLAG_RECEIVER_FOREGROUND asks for foreground delivery priority and exists only from
            // Jelly Bean.
            enableIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            disableIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }

        // Both use request code 1, but their differing actions keep the two PendingIntents apart;
        // FLAG_UPDATE_CURRENT reuses a matching existing one rather than making another.
        this.enableIntent = PendingIntent.getBroadcast(context, 1, enableIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.disableIntent = PendingIntent.getBroadcast(context, 1, disableIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        disableAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        enableAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        dataReceiver = new MobileDataReceiver(mobileDataController, threshold);
        dataActive = mobileDataController.getStatus();
        wifiActive = wifiController.isWifiEnabled();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is taken and released within each onReceive, so the CPU is kept awake only
        // while a broadcast is handled.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WIFI_OFF_COMBINED_MODULE_WAKELOCK");
    }

    /**
     * Registers only dataReceiver for the timer actions, not this receiver itself.
     */
    public void register() {
        context.registerReceiver(dataReceiver, intentFilter);
        registered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Wake locks are reference counted by default, so the isHeld check keeps one acquire
        // matched by the one release in finally.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        try {
            // The whitelist is read again on every broadcast, so preference changes apply without
            // rebuilding the receiver. Before Honeycomb there is no string-set preference, and
            // AppsListPreference loads the list instead.
            String[] whiteListApps;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Set<String> whiteListSet = prefs.getStringSet("apps_white_list_settings", new HashSet<String>());
                whiteListApps = whiteListSet.toArray(new String[0]);
            } else {
                whiteListApps = (String[]) AppsListPreference.loadAppList(context, "apps_white_list_settings")
                        .toArray(new String[0]);
            }

            // Unlock stops the data timer, restores whichever radios the flags mark and ends
            // suppression.
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                disableAlarm.cancel(disableIntent);
                enableAlarm.cancel(enableIntent);
                if (dataActive) {
                    mobileDataController.connect();
                }
                if (wifiActive) {
                    wifiController.enableWifi();
                }
                suppressed = false;

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                // Only a screen-on without the lock screen restores anything.
                if (!ConnectivityHelper.isKeyguardLocked(context)) {
                    disableAlarm.cancel(disableIntent);
                    enableAlarm.cancel(enableIntent);
                    if (dataActive) {
                        mobileDataController.connect();
                    }
                    if (wifiActive) {
                        wifiController.enableWifi();
                    }
                    suppressed = false;
                } else {
                    suppressed = true;
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
                    || intent.getAction().equals("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_DEACTIVATED")
                    || intent.getAction().equals("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_CHANGED_TIMEOUTS_ACTION")) {
                // A screen-off outside a locked screen-on starts from the radios as they are now, so
                // one that the user switched off is not switched back on. The night-mode actions
                // may arrive while the timer has data off, so they keep the flags.
                if (!suppressed && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    wifiActive = false;
                    dataActive = false;
                }

                // With app management on, a running whitelisted app ends the handling here. Wifi
                // and the timer are left alone, but the flags cleared just above stay cleared.
                if (appsManaged) {
                    if (appsManaged && whiteListFilter.isAnyRunning(whiteListApps)) {
                        return;
                    }
                }

                // Wifi is switched off only if it is on and connected, and wifiActive records that
                // it must come back.
                if (wifiController.isWifiEnabled() && ConnectivityHelper.isConnected(context)) {
                    wifiActive = true;
                    wifiController.disableWifi();
                }

                // Connectivity is checked again after wifi is off. The timer starts only if data
                // is on and the last screen-on was not locked.
                if (ConnectivityHelper.isConnected(context) && mobileDataController.getStatus() && !suppressed) {

                    // Example: interval 5 and offset 10 give a disable broadcast now and an enable
                    // broadcast 5 minutes later, each repeating every 15 minutes.
                    dataActive = true;
                    // The Calendars only do millisecond arithmetic on the elapsedRealtime value,
                    // so the enable start is the current uptime plus intervalMinutes, on the same
                    // clock the alarms use.
                    Calendar calendarDisable = Calendar.getInstance();
                    calendarDisable.setTimeInMillis(SystemClock.elapsedRealtime());
                    Calendar calendarEnable = Calendar.getInstance();
                    calendarEnable.setTimeInMillis(calendarDisable.getTimeInMillis());
                    calendarEnable.add(Calendar.MINUTE, intervalMinutes);

                    disableAlarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, calendarDisable.getTimeInMillis(),
                            MobileModule.minutesToMillis(intervalMinutes + intervalOffset), disableIntent);

                    // With useRealtime the enable alarm wakes the device; otherwise it waits for
                    // the next wake-up. The disable alarm always wakes the device.
                    if (useRealtime) {
                        enableAlarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, calendarEnable.getTimeInMillis(),
                                MobileModule.minutesToMillis(intervalMinutes + intervalOffset), enableIntent);
                    } else {
                        enableAlarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, calendarEnable.getTimeInMillis(),
                                MobileModule.minutesToMillis(intervalMinutes + intervalOffset), enableIntent);
                    }
                }
            } else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                // When a call ends and a connection is still present, the timer keeps running.
                // With no connection the timer stops and radios are restored as on unlock.
                if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    if (ConnectivityHelper.isConnected(context)) {
                        return;
                    }

                    disableAlarm.cancel(disableIntent);
                    enableAlarm.cancel(enableIntent);
                    if (dataActive) {
                        mobileDataController.connect();
                    }
                    if (wifiActive) {
                        wifiController.enableWifi();
                    }
                    suppressed = false;
                }
            }
        } catch (Exception e) {
            // Failures are only logged. The finally still releases the wake lock on this path and
            // after the early returns above.
            e.printStackTrace();
        } finally {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

    }

    /**
     * Unlike unlock, wifi comes back here only while mobile data is off, and data only while wifi
     * is disabled. unregisterReceiver throws if register was never called.
     */
    public void unregister() {
        if (dataReceiver != null) {
            context.unregisterReceiver(dataReceiver);
            registered = true;
        }

        // Since both fields are one AlarmManager, this cancels both timer PendingIntents.
        disableAlarm.cancel(enableIntent);
        enableAlarm.cancel(disableIntent);

        if (wifiActive && !mobileDataController.getStatus()) {
            wifiController.enableWifi();
        }
        if (dataActive && wifiController.isWifiDisabled()) {
            mobileDataController.connect();
        }
        registered = false;
    }
}
