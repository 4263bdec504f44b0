/*
 * Reacts to screen, unlock, night-mode and call-state broadcasts. At screen-off it switches wifi
 * on and starts two repeating alarms whose broadcasts reach a MobileDataReceiver; at unlock or
 * when a call ends it stops the alarms and puts the radios back. wifiActive records whether wifi
 * was already on, so only a wifi this receiver turned on is switched off again. dataActive records
 * whether data must be reconnected, and suppressed carries a locked screen-on into the next
 * screen-off. register must come before unregister, and onReceive holds a partial wake lock while
 * it runs.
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
 * Combined switching - turns wifi on while the screen is off and cycles the mobile data connection on a timer.
 */
public final class CombinedOnReceiver extends BroadcastReceiver {

    /**
     * Both alarm fields hold the same system AlarmManager, so either one can cancel either
     * PendingIntent.
     */
    private AlarmManager disableAlarm;
    private AlarmManager enableAlarm;
    private ConnectionController mobileDataController;
    private WifiController wifiController;
    private IntentFilter intentFilter;
    private PendingIntent disableIntent;
    private PendingIntent enableIntent;
    private MobileDataReceiver dataReceiver;
    private boolean registered;
    private Context context;
    private int intervalMinutes;
    private int intervalOffset;
    private boolean useRealtime;
    /**
     * False means wifi was off before the screen went dark and is switched off again at unlock, at
     * an unlocked screen-on, at an idle call or in unregister.
     */
    private boolean wifiActive;
    private boolean dataActive;
    /**
     * While set, the next screen-off keeps the flags and starts no data timer.
     */
    private boolean suppressed = false;
    private PowerManager.WakeLock wakeLock;
    private ListProvider whiteListFilter;
    private SharedPreferences prefs;
    private boolean appsManaged;

    /**
     * Captures the wifi and data states at construction, until a screen-off takes them again. A
     * wifi that was off then is switched off again when the screen is back on.
     */
    public CombinedOnReceiver(Context context, ConnectionController mobileDataController,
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

        // dataReceiver listens only for the two timer actions, the same ones the alarms broadcast.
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

        // Shared request code 1 is fine because the actions differ; FLAG_UPDATE_CURRENT reuses a
        // matching existing PendingIntent.
        this.enableIntent = PendingIntent.getBroadcast(context, 1, enableIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.disableIntent = PendingIntent.getBroadcast(context, 1, disableIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        disableAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        enableAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        dataReceiver = new MobileDataReceiver(mobileDataController, threshold);
        wifiActive = wifiController.isWifiEnabled();
        dataActive = mobileDataController.getStatus();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Taken and released within each onReceive, so the CPU stays awake only while a broadcast
        // is handled.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WIFI_ON_COMBINED_MODULE_WAKELOCK");
    }

    /**
     * Registers only dataReceiver, not this receiver itself.
     */
    public void register() {
        context.registerReceiver(dataReceiver, intentFilter);
        registered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Wake locks are reference counted by default, so the isHeld check pairs one acquire with
        // the one release in finally.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        try {
            // Read again on every broadcast so preference changes apply at once. Before Honeycomb
            // AppsListPreference supplies the list because there is no string-set preference.
            String[] whiteListApps;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Set<String> whiteListSet = prefs.getStringSet("apps_white_list_settings", new HashSet<String>());
                whiteListApps = whiteListSet.toArray(new String[0]);
            } else {
                whiteListApps = (String[]) AppsListPreference.loadAppList(context, "apps_white_list_settings")
                        .toArray(new String[0]);
            }

            // Unlock stops the timer, reconnects data if marked and turns wifi off again if it was
            // off before.
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                disableAlarm.cancel(disableIntent);
                enableAlarm.cancel(enableIntent);
                if (dataActive) {
                    mobileDataController.connect();
                }
                if (!wifiActive) {
                    wifiController.disableWifi();
                }
                suppressed = false;

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                // A screen-on behind the lock screen restores nothing and holds the data timer
                // until the device is unlocked.
                if (!ConnectivityHelper.isKeyguardLocked(context)) {
                    disableAlarm.cancel(disableIntent);
                    enableAlarm.cancel(enableIntent);
                    if (dataActive) {
                        mobileDataController.connect();
                    }
                    if (!wifiActive) {
                        wifiController.disableWifi();
                    }
                    suppressed = false;
                } else {
                    suppressed = true;
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
                    || intent.getAction().equals("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_DEACTIVATED")
                    || intent.getAction().equals("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_CHANGED_TIMEOUTS_ACTION")) {
                // A screen-off outside a locked screen-on starts from the radios as they are now, so
                // one that the user switched off is not switched back on, nor one that the user
                // had on switched off. The night-mode actions keep the flags.
                if (!suppressed && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    wifiActive = false;
                    dataActive = false;
                }

                // A disabled wifi is switched on only while some connection exists, and wifiActive
                // stays false so it is turned off again later. An already enabled wifi is marked
                // as the user's and left on.
                if (!wifiController.isWifiEnabled()) {
                    if (ConnectivityHelper.isConnected(context)) {
                        wifiController.enableWifi();
                    }
                } else {
                    wifiActive = true;
                }

                // whitelisted apps only block the mobile data timer
                if (ConnectivityHelper.isConnected(context) && mobileDataController.getStatus() && !suppressed
                        && (!appsManaged || !whiteListFilter.isAnyRunning(whiteListApps))) {

                    // Example: interval 5 and offset 10 give a disable broadcast now and an enable
                    // broadcast 5 minutes later, each repeating every 15 minutes.
                    dataActive = true;
                    // The Calendars only add intervalMinutes to the elapsedRealtime millis, so
                    // both start times are on the clock the alarms use.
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
                // With no connection the timer stops and radios return to their earlier state.
                if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    if (ConnectivityHelper.isConnected(context)) {
                        return;
                    }

                    disableAlarm.cancel(disableIntent);
                    enableAlarm.cancel(enableIntent);
                    if (dataActive) {
                        mobileDataController.connect();
                    }
                    if (!wifiActive) {
                        wifiController.disableWifi();
                    }
                    suppressed = false;
                }
            }
        } catch (Exception e) {
            // Failures are only logged. The finally releases the wake lock here and after the
            // early return above.
            e.printStackTrace();
        } finally {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Reverses only what this receiver did: a wifi that was off is disabled if it is now on, and
     * data that was on is reconnected if it is now off. unregisterReceiver throws if register was
     * never called.
     */
    public void unregister() {
        if (dataReceiver != null) {
            context.unregisterReceiver(dataReceiver);
            registered = true;
        }

        // Both fields are one AlarmManager, so this cancels both timer PendingIntents.
        disableAlarm.cancel(enableIntent);
        enableAlarm.cancel(disableIntent);

        if (!wifiActive && wifiController.isWifiEnabled()) {
            wifiController.disableWifi();
        }
        if (dataActive && !mobileDataController.getStatus()) {
            mobileDataController.connect();
        }
        registered = false;
    }
}
