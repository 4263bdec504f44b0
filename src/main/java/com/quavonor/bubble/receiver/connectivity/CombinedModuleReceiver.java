/*
 * Runs a power-saving cycle while the screen is off. When wifi is off and mobile data is
 * connected, it schedules a pair of repeating alarms that broadcast the disable and enable data
 * actions, and the MobileDataReceiver attached by register() acts on those broadcasts. onReceive
 * picks a path from the intent action: screen-off and this class's own WIFI_DISABLED broadcast
 * start the cycle, while an unlock, an unlocked screen-on or a call ending with the screen on
 * cancel both alarms and switch back on what this receiver turned off. Wifi that is enabled but
 * not connected is switched off first. The dataTurnedOff, wifiDisabled and screenLocked flags
 * carry state between broadcasts, and unregister() stops the cycle and restores wifi and data.
 */
package com.quavonor.bubble.receiver.connectivity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.quavonor.bubble.mobiledata.MobileDataReceiver;
import com.quavonor.bubble.control.ConnectionController;
import com.quavonor.bubble.control.ListProvider;
import com.quavonor.bubble.custom.AppsListPreference;
import com.quavonor.bubble.device.ConnectivityHelper;
import com.quavonor.bubble.device.RunningAppChecker;
import com.quavonor.bubble.device.RunningAppDetector;
import com.quavonor.bubble.device.WifiController;
import com.quavonor.bubble.modules.MobileModule;

import java.util.Calendar;
import java.util.HashSet;

public final class CombinedModuleReceiver
        extends BroadcastReceiver
{
    /**
     * Added to intervalMinutes to form the repeat period of both alarms, so each alarm repeats
     * every intervalMinutes + extraInterval minutes.
     */
    private int extraInterval;
    private boolean registered;
    private AlarmManager primaryAlarmManager;
    private WifiController wifiController;
    private IntentFilter receiverFilter;
    private AlarmManager secondaryAlarmManager;
    private PendingIntent enableDataIntent;
    /**
     * Read once in the constructor, so later changes to the apps_managed_settings preference apply
     * only to a newly built receiver.
     */
    private boolean appsManaged;
    private boolean wifiDisabled;
    private ListProvider appsFilter;
    private ConnectionController dataController;
    private int intervalMinutes;
    private SharedPreferences prefs;
    private MobileDataReceiver dataReceiver;
    private PendingIntent disableDataIntent;
    /**
     * Partial wake lock held for the length of each onReceive call, so the CPU stays on while
     * connections are switched.
     */
    private WakeLock wakeLock;
    private boolean dataTurnedOff;
    private Context appContext;
    private boolean wakeDevice;

    /**
     * Set by a screen-on that arrives while the keyguard is locked; while it is true, the
     * screen-off branch schedules nothing.
     */
    private boolean screenLocked = false;

    /**
     * Constructor class that initializes all the member fields.
     *
     * @param context         for this object.
     * @param dataController  data controller to activate/deactivate the connection.
     * @param wifiController     wifi controller used to check and switch the wifi state.
     * @param intervalMinutes minutes between disabling and re-enabling the data connection.
     * @param extraInterval   minutes added to the repeat interval of the alarms.
     * @param tolerance       traffic allowance level handed to the mobile data receiver.
     * @param wakeDevice      indicates if the device must be woken up when the activate data alarm goes off.
     */
    public CombinedModuleReceiver(Context context,
                                  ConnectionController dataController,
                                  WifiController wifiController,
                                  int intervalMinutes,
                                  int extraInterval,
                                  int tolerance,
                                  boolean wakeDevice)
    {
        this.dataController = dataController;
        this.wifiController = wifiController;
        this.intervalMinutes = intervalMinutes;
        this.extraInterval = extraInterval;

        this.appContext = context;
        this.wakeDevice = wakeDevice;

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.appsManaged = prefs.getBoolean("apps_managed_settings", false);
        // RunningAppChecker is chosen below Froyo and RunningAppDetector from Froyo on; both
        // answer isAnyRunning for the whitelist read in onReceive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            this.appsFilter = new RunningAppChecker(context);
        else
            this.appsFilter = new RunningAppDetector(context);

        // Only the two alarm actions go into this filter, and register() attaches it to
        // dataReceiver rather than to this receiver, so dataReceiver does the switching when an
        // alarm fires.
        receiverFilter = new IntentFilter("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.ENABLE_DATA_CONNECTION");
        receiverFilter.addAction("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.DISABLE_DATA_CONNECTION");

        Intent enableDataIntent = new Intent("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.ENABLE_DATA_CONNECTION");
        // setPackage limits delivery of the alarm broadcasts to receivers in this app.
        enableDataIntent.setPackage(context.getPackageName());
        Intent disableDataIntent = new Intent("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.DISABLE_DATA_CONNECTION");
        disableDataIntent.setPackage(context.getPackageName());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // From Jelly Bean on, the alarm broadcasts are sent at foreground priority.
            enableDataIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            disableDataIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }

        // Both PendingIntents use request code 1, but their actions differ, so the system keeps
        // them as two distinct intents; FLAG_UPDATE_CURRENT reuses a matching one instead of
        // failing.
        this.enableDataIntent = PendingIntent.getBroadcast(context,
                1,
                enableDataIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        this.disableDataIntent = PendingIntent.getBroadcast(context,
                1,
                disableDataIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        primaryAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        secondaryAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // It is this MobileDataReceiver, not this class, that register() attaches to the enable
        // and disable actions.
        dataReceiver = new MobileDataReceiver(dataController, tolerance);

        // Nothing is switched off at construction. These flags are set when this receiver turns
        // wifi or data off, and later branches test them to decide what to switch back on.
        wifiDisabled = false;
        dataTurnedOff = false;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "COMBINED_LOST_MODULE_WAKELOCK");
    }

    /**
     * Registers the receiver for alarms.
     */
    public void register()
    {
        // register() must come before unregister(), because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered and unregister() does not
        // catch it.
        appContext.registerReceiver(dataReceiver, receiverFilter);
        registered = true;
    }

    /**
     * Processes the received broadcast intents.
     *
     * @param context for this method.
     * @param intent that triggered this method.
     */
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // isHeld is checked so the lock is acquired at most once per call, and the finally block
        // releases it even when a branch throws.
        if(!wakeLock.isHeld())
            wakeLock.acquire();

        try
        {
            String [] appIds;

            // The whitelist is read again on every broadcast: as a string set from Honeycomb on,
            // and through AppsListPreference before that. A missing preference gives an empty
            // array.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                appIds = prefs.getStringSet("apps_white_list_settings", new HashSet<String>()).toArray(new String[0]);
            else
                appIds = (String[]) AppsListPreference.loadAppList(context, "apps_white_list_settings").toArray(new String[0]);

            // An unlock undoes the cycle. Both alarms are cancelled before data and wifi are
            // switched back on, so a pending disable alarm cannot turn data off again straight
            // after.
            if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
            {
                primaryAlarmManager.cancel(disableDataIntent);
                secondaryAlarmManager.cancel(enableDataIntent);

                // Only what this receiver turned off is restored; data or wifi that was already
                // off before the cycle stays off.
                if (dataTurnedOff)
                    dataController.connect();

                if(wifiDisabled)
                    wifiController.enableWifi();

                // Clearing all three flags lets the next screen-off start a fresh cycle.
                dataTurnedOff = false;
                wifiDisabled = false;
                screenLocked = false;
            }
            else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                // When isKeyguardLocked is false here, the cycle is undone. Otherwise screenLocked is
                // set, which blocks scheduling in the screen-off branch until another path clears
                // it.
                if (!ConnectivityHelper.isKeyguardLocked(context))
                {
                    primaryAlarmManager.cancel(disableDataIntent);
                    secondaryAlarmManager.cancel(enableDataIntent);

                    if (dataTurnedOff)
                        dataController.connect();

                    if(wifiDisabled)
                        wifiController.enableWifi();

                    dataTurnedOff = false;
                    wifiDisabled = false;
                    screenLocked = false;
                }
                else
                {
                    screenLocked = true;
                }
            }
            else if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
            {
                // Whatever the app whitelist reports, a call that ends undoes the cycle.
                // A call ending with the screen on is treated like a return to the device. A
                // missing EXTRA_STATE throws and is caught below.
                if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE) && !ConnectivityHelper.isScreenOff(context))
                {
                    primaryAlarmManager.cancel(disableDataIntent);
                    secondaryAlarmManager.cancel(enableDataIntent);

                    if (dataTurnedOff)
                        dataController.connect();

                    if(wifiDisabled)
                        wifiController.enableWifi();

                    dataTurnedOff = false;
                    wifiDisabled = false;
                    screenLocked = false;
                }
            }
            else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                // A missing EXTRA_NETWORK_INFO leaves networkInfo null; the call below then
                // throws, and the catch block drops the broadcast.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                // Wifi is switched off only when it is enabled but neither connected nor
                // connecting.
                if(!networkInfo.isConnectedOrConnecting() && wifiController.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
                {
                    wifiDisabled = true;

                    wifiController.disableWifi();

                    // With the screen already off, no new screen-off broadcast will arrive, so
                    // WIFI_DISABLED is sent; the screen-off branch below accepts that action and
                    // starts the cycle. Only receivers holding the named permission receive it.
                    if(ConnectivityHelper.isScreenOff(context))
                    {
                        Intent wifiDisabledIntent = new Intent("com.quavonor.bubble.modules.CombinedDataModule.WIFI_DISABLED");
                        wifiDisabledIntent.setPackage(context.getPackageName());
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            wifiDisabledIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

                        context.sendBroadcast(wifiDisabledIntent, "com.quavonor.bubble.permission.SEND_BROADCAST_INTENTS");
                    }
                }
            }
            else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals("com.quavonor.bubble.modules.CombinedDataModule.WIFI_DISABLED"))
            {
                // All of these must hold: wifi off, data connected, no locked screen-on pending,
                // and, when apps are managed, no whitelisted app running.
                if(!wifiController.isWifiEnabled() && dataController.isConnected() && !screenLocked
                        && (!appsManaged || !appsFilter.isAnyRunning(appIds)))
                {
                    // The flag is set when the alarms are scheduled, before the disable alarm has
                    // actually fired.
                    dataTurnedOff = true;
                    Calendar timeNow = Calendar.getInstance();
                    // Both times are on the elapsed-realtime clock that the ELAPSED_REALTIME alarm
                    // types use, and Calendar only adds the minutes. Example: with intervalMinutes
                    // 15 and extraInterval 5, disable fires at once, enable fires 15 minutes
                    // later, and both repeat with minutesToMillis(20).
                    timeNow.setTimeInMillis(SystemClock.elapsedRealtime());
                    Calendar nextTime = Calendar.getInstance();
                    nextTime.setTimeInMillis(timeNow.getTimeInMillis());
                    nextTime.add(Calendar.MINUTE, intervalMinutes);
                    // Setting an alarm with an equal PendingIntent replaces the earlier one, so
                    // each new screen-off restarts the cycle instead of adding alarms.
                    // setInexactRepeating lets the system shift and batch the times.
                    primaryAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            timeNow.getTimeInMillis(),
                            MobileModule.minutesToMillis(intervalMinutes + extraInterval),
                            disableDataIntent);
                    // Without wakeDevice, the enable alarm uses ELAPSED_REALTIME, so it is held
                    // while the device sleeps and delivered at its next wake-up.
                    if(wakeDevice)
                    {
                        secondaryAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                nextTime.getTimeInMillis(),
                                MobileModule.minutesToMillis(intervalMinutes + extraInterval),
                                enableDataIntent);
                    }
                    else
                    {
                        secondaryAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                                nextTime.getTimeInMillis(),
                                MobileModule.minutesToMillis(intervalMinutes + extraInterval),
                                enableDataIntent);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any exception, including one from a null action or extra, is printed and the
            // broadcast is otherwise ignored.
            e.printStackTrace();
        }
        finally
        {
            if(wakeLock.isHeld())
                wakeLock.release();
        }
    }

    /**
     * Unregisters receiver for alarms.
     */
    public void unregister()
    {
        if(dataReceiver != null)
        {
            appContext.unregisterReceiver(dataReceiver);
            registered = true;
        }

        // Both alarms are cancelled; cancel matches on the PendingIntent, so it does not matter
        // which of the two alarm-service references set each alarm.
        primaryAlarmManager.cancel(enableDataIntent);
        secondaryAlarmManager.cancel(disableDataIntent);

        // Once the cycle is stopped, wifi and data that this receiver turned off are switched back
        // on.
        if(wifiDisabled && wifiController.isWifiDisabled())
            wifiController.enableWifi();
        // Data is reconnected only if this receiver turned it off and getStatus still reports it
        // as off.
        if(dataTurnedOff && !dataController.getStatus())
            dataController.connect();

        registered = false;
    }
}
