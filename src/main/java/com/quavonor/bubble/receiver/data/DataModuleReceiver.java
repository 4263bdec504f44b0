/*
 * Turns mobile data off and on in a repeating cycle while the screen is off and wifi is not
 * connected. It does this by scheduling repeating alarms whose disable and enable data actions go
 * to the MobileDataReceiver that register() attaches. onReceive branches on the action:
 * screen-off, two night-mode actions and a wifi disconnect can start the cycle, while an unlock,
 * an unlocked screen-on, a wifi connection or a call ending with the screen on cancel both alarms.
 * dataEnabled records whether data was on before a cycle, and each undo path reconnects only when
 * it is true; screenLocked blocks scheduling between a locked screen-on and the next undo.
 * unregister() cancels the alarms and restores data.
 */
package com.quavonor.bubble.receiver.data;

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

public final class DataModuleReceiver
        extends BroadcastReceiver
{
    /**
     * Minutes from the start of a cycle until the enable alarm first fires; plus extraInterval, it
     * also forms the repeat period of both alarms.
     */
    private int intervalMinutes;
    private int extraInterval;
    private boolean registered;
    private AlarmManager primaryAlarmManager;
    private IntentFilter receiverFilter;
    private AlarmManager secondaryAlarmManager;
    private PendingIntent enableDataIntent;
    /**
     * Read once in the constructor, so changes to apps_managed_settings apply only to a newly
     * built receiver.
     */
    private boolean appsManaged;
    private ListProvider appsFilter;
    private ConnectionController dataController;
    private WifiController wifiController;
    private SharedPreferences prefs;
    private MobileDataReceiver dataReceiver;
    private PendingIntent disableDataIntent;
    private WakeLock wakeLock;
    /**
     * Records whether data was connected before this receiver turned it off. It is set in the
     * constructor, refreshed by screen-off broadcasts while screenLocked is false, and decides
     * whether undo paths and unregister() reconnect.
     */
    private boolean dataEnabled;
    private Context appContext;
    private boolean wakeDevice;

    /**
     * True after a screen-on with the keyguard locked; while it is set, neither the screen-off
     * path nor the wifi-disconnect path schedules alarms.
     */
    private boolean screenLocked = false;

    /**
     * Constructor class that initializes all the member fields.
     *
     * @param context         used for this object.
     * @param dataController  data controller to activate/deactivate the connection.
     * @param intervalMinutes minutes between disabling and re-enabling the data connection.
     * @param extraInterval   minutes added to the repeat interval of the alarms.
     * @param tolerance       traffic allowance level handed to the mobile data receiver.
     * @param wakeDevice      indicates if the device must be woken up when the activate data alarm goes off.
     */
    public DataModuleReceiver(Context context,
                              ConnectionController dataController,
                              int intervalMinutes,
                              int extraInterval,
                              int tolerance,
                              boolean wakeDevice)
    {
        this.appContext = context;
        this.dataController = dataController;
        // This receiver builds its own WifiController and only reads the wifi connection state
        // from it; it never switches wifi.
        this.wifiController = new WifiController(context);
        this.intervalMinutes = intervalMinutes;
        this.extraInterval = extraInterval;

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.appsManaged = prefs.getBoolean("apps_managed_settings", false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            this.appsFilter = new RunningAppChecker(context);
        else
            this.appsFilter = new RunningAppDetector(context);

        // The alarm actions are registered for dataReceiver, not for this receiver, so the
        // switching happens in dataReceiver when an alarm fires.
        receiverFilter = new IntentFilter("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.ENABLE_DATA_CONNECTION");
        receiverFilter.addAction("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.DISABLE_DATA_CONNECTION");

        Intent enableDataIntent = new Intent("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.ENABLE_DATA_CONNECTION");
        enableDataIntent.setPackage(context.getPackageName());
        Intent disableDataIntent = new Intent("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.DISABLE_DATA_CONNECTION");
        disableDataIntent.setPackage(context.getPackageName());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            enableDataIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            disableDataIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }

        // Both PendingIntents share request code 1, but their actions differ, so they stay
        // distinct and can be cancelled separately.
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

        dataReceiver = new MobileDataReceiver(dataController, tolerance);

        // Initial record of the data state; the first screen-off handled while screenLocked is
        // false overwrites it.
        dataEnabled = dataController.isConnected();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DATA_MODULE_WAKELOCK");

        this.wakeDevice = wakeDevice;
    }

    /**
     * Registers the receiver for alarms.
     */
    public void register()
    {
        // Must come before unregister(), which calls unregisterReceiver without catching the
        // IllegalArgumentException thrown for a receiver that is not registered.
        appContext.registerReceiver(dataReceiver, receiverFilter);
        registered = true;
    }

    /**
     * Unregisters receiver for alarms.
     */
    public void unregister()
    {
        // Data is restored first if it was on before the cycle and is now off.
        if(dataEnabled && !dataController.isConnected())
            dataController.connect();

        if(dataReceiver != null)
        {
            appContext.unregisterReceiver(dataReceiver);
            registered = true;
        }

        // Removes both repeating alarms from the alarm service, so the cycle stops.
        primaryAlarmManager.cancel(enableDataIntent);
        secondaryAlarmManager.cancel(disableDataIntent);

        // The same check runs again once both alarms are cancelled.
        if(dataEnabled && !dataController.isConnected())
            dataController.connect();

        registered = false;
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
        // isHeld keeps the lock from being acquired twice in one call, and the finally block
        // releases it even after an exception.
        if(!wakeLock.isHeld())
            wakeLock.acquire();

        try
        {
            String [] appIds;

            // The whitelist is read again on every broadcast; a missing preference gives an empty
            // array.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                appIds = prefs.getStringSet("apps_white_list_settings", new HashSet<String>()).toArray(new String[0]);
            else
                appIds = (String[]) AppsListPreference.loadAppList(context, "apps_white_list_settings").toArray(new String[0]);

            // An unlock cancels both alarms and reconnects data if dataEnabled is true;
            // dataEnabled itself keeps its value.
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
            {
                primaryAlarmManager.cancel(disableDataIntent);
                secondaryAlarmManager.cancel(enableDataIntent);

                if (dataEnabled)
                    dataController.connect();

                screenLocked = false;
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                // Only a screen-on where isKeyguardLocked is false undoes the cycle. Otherwise
                // screenLocked is set, and every scheduling path is skipped until it is cleared.
                if (!ConnectivityHelper.isKeyguardLocked(context))
                {
                    primaryAlarmManager.cancel(disableDataIntent);
                    secondaryAlarmManager.cancel(enableDataIntent);

                    if (dataEnabled)
                        dataController.connect();

                    screenLocked = false;
                }
                else
                {
                    screenLocked = true;
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_CHANGED_TIMEOUTS_ACTION") || intent.getAction().equals("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_DEACTIVATED"))
            {
                // Screen-off and the two night-mode actions share this path. The snapshot is
                // refreshed only by a screen-off while screenLocked is false, so it records the
                // data state before the cycle turns data off. A night-mode action may arrive while
                // the cycle has data off, so it keeps the earlier value.
                if (!screenLocked && intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                    dataEnabled = dataController.isConnected();
                // When app management is on, a running whitelisted app keeps this path from
                // starting the cycle.
                if (!appsManaged || (appsManaged && !appsFilter.isAnyRunning(appIds)))
                {
                    // Scheduling happens only while the screen is actually off, whichever of the
                    // three actions arrived.
                    if (ConnectivityHelper.isScreenOff(context))
                    {
                        if (dataController.isConnected() && !screenLocked)
                        {
                            // With wifi connected, data is left alone; a later wifi disconnect
                            // reaches the NETWORK_STATE_CHANGED branch, which can start the cycle
                            // then.
                            if (!wifiController.isWifiConnected())
                            {
                                Calendar timeNow = Calendar.getInstance();
                                // Both times are on the elapsed-realtime clock. Example: with
                                // intervalMinutes 10 and extraInterval 2, disable fires at once,
                                // enable fires 10 minutes later, and both repeat with
                                // minutesToMillis(12).
                                timeNow.setTimeInMillis(SystemClock.elapsedRealtime());
                                Calendar nextTime = Calendar.getInstance();
                                nextTime.setTimeInMillis(timeNow.getTimeInMillis());
                                nextTime.add(Calendar.MINUTE, intervalMinutes);

                                // Setting an alarm with an equal PendingIntent replaces the
                                // earlier one, so a repeated broadcast restarts the cycle instead
                                // of adding alarms.
                                primaryAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                                                        timeNow.getTimeInMillis(),
                                                                        MobileModule.minutesToMillis(intervalMinutes + extraInterval),
                                                                        disableDataIntent);
                                // Without wakeDevice, the enable alarm uses ELAPSED_REALTIME and
                                // is delivered only when the device next wakes.
                                if (wakeDevice)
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
                }
            }
            else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                // A missing EXTRA_NETWORK_INFO leaves networkInfo null; the next call then throws,
                // and the catch block drops the broadcast.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                // A wifi drop with the screen off and data connected starts the cycle at once;
                // unlike the screen-off path, this path does not check the app whitelist.
                if (!networkInfo.isConnectedOrConnecting())
                {
                    // screenLocked and the screen state are checked here because this branch does
                    // not pass through the screen-off path's checks.
                    if (dataController.isConnected() && !screenLocked && ConnectivityHelper.isScreenOff(context))
                    {
                        Calendar timeNow = Calendar.getInstance();
                        timeNow.setTimeInMillis(SystemClock.elapsedRealtime());
                        Calendar nextTime = Calendar.getInstance();
                        nextTime.setTimeInMillis(timeNow.getTimeInMillis());
                        nextTime.add(Calendar.MINUTE, intervalMinutes);

                        primaryAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                                                timeNow.getTimeInMillis(),
                                                                MobileModule.minutesToMillis(intervalMinutes + extraInterval),
                                                                disableDataIntent);

                        if (wakeDevice)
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
                else if (networkInfo.isConnected())
                {
                    // Both alarms are cancelled before data is reconnected, so a pending disable
                    // alarm cannot turn it off again.
                    primaryAlarmManager.cancel(disableDataIntent);
                    secondaryAlarmManager.cancel(enableDataIntent);

                    if (dataEnabled)
                        dataController.connect();

                    screenLocked = false;
                }
            }
            else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
            {
                // A missing EXTRA_STATE makes this call throw, and the catch block drops the
                // broadcast.
                if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE))
                {
                    // A call that ends with the screen on undoes the cycle; with the screen off,
                    // nothing changes.
                    if (!ConnectivityHelper.isScreenOff(context))
                    {
                        primaryAlarmManager.cancel(disableDataIntent);
                        secondaryAlarmManager.cancel(enableDataIntent);

                        if (dataEnabled)
                            dataController.connect();

                        screenLocked = false;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // Any exception is printed and the broadcast is otherwise ignored; the finally block
            // still releases the wake lock.
            ex.printStackTrace();
        }
        finally
        {
            if(wakeLock.isHeld())
                wakeLock.release();
        }
    }
}
