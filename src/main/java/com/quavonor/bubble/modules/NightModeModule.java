/*
 * Schedules a daily night window that turns off mobile data and Wi-Fi, using the Android alarm
 * service and a broadcast receiver. The constructor builds the broadcast filter, the two alarm
 * PendingIntents and the device controllers once; enable() computes the next start and end times,
 * sets both repeating alarms and registers the NightModeReceiver; disable() unregisters it, asks
 * it to restore the prior state and cancels the alarms. The hour and minute values are fixed at
 * construction, so new times need a new instance.
 */
package com.quavonor.bubble.modules;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.quavonor.bubble.nightmode.NightModeReceiver;
import com.quavonor.bubble.control.ConnectionController;
import com.quavonor.bubble.device.MobileDataController;
import com.quavonor.bubble.device.TelephonyDataController;
import com.quavonor.bubble.device.WifiController;

import java.util.Calendar;

public final class NightModeModule {

    private Context context;
    private WifiController wifiController;
    private ConnectionController dataController;
    private NightModeReceiver nightModeReceiver;
    private Calendar startTime, endTime;
    private AlarmManager enableAlarmManager, disableAlarmManager;
    private PendingIntent enablePendingIntent, disablePendingIntent;
    public boolean enabled = false;
    private IntentFilter filter;

    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    public NightModeModule(Context ctx, int startHour, int startMinute, int endHour, int endMinute) {
        context = ctx;

        // The registered receiver listens for both custom actions, so one receiver handles the
        // start and the end of the window.
        filter = new IntentFilter("com.quavonor.bubble.NightMode.ENABLE_NIGHT_MODE");
        filter.addAction("com.quavonor.bubble.NightMode.DISABLE_NIGHT_MODE");

        // setPackage keeps each alarm broadcast inside this app's own package.
        Intent enableIntent = new Intent("com.quavonor.bubble.NightMode.ENABLE_NIGHT_MODE");
        enableIntent.setPackage(context.getPackageName());

        Intent disableIntent = new Intent("com.quavonor.bubble.NightMode.DISABLE_NIGHT_MODE");
        disableIntent.setPackage(context.getPackageName());

        // FLAG_RECEIVER_FOREGROUND exists only from API 16, so older platforms send the broadcasts
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            enableIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            disableIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }

        // Both PendingIntents share request code 1 but stay distinct because their intent actions
        // differ; FLAG_UPDATE_CURRENT refreshes an existing match instead of creating a duplicate.
        enablePendingIntent = PendingIntent.getBroadcast(ctx, 1, enableIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        disablePendingIntent = PendingIntent.getBroadcast(ctx, 1, disableIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        enableAlarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        disableAlarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // The data controller implementation is chosen by platform level, below API 10 or from it
        // upward; the receiver only sees the ConnectionController type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            dataController = new TelephonyDataController(ctx);
        } else {
            dataController = new MobileDataController(ctx);
        }

        wifiController = new WifiController(ctx);

        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;

        // These Calendar objects are reused and overwritten on every enable() call.
        startTime = Calendar.getInstance();
        endTime = Calendar.getInstance();

        nightModeReceiver = new NightModeReceiver(ctx, dataController, wifiController);
    }

    /**
     * Example at 20:00 with a 22:00 to 06:00 window: start is today at 22:00, end today at 06:00,
     * then the next check moves end to 06:00 tomorrow.
     */
    public void enable() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        startTime.setTimeInMillis(System.currentTimeMillis());

        // nadstavenie zac. & konc. casu
        startTime.set(Calendar.HOUR_OF_DAY, startHour);
        startTime.set(Calendar.MINUTE, startMinute);
        startTime.set(Calendar.SECOND, 0);

        endTime.setTimeInMillis(System.currentTimeMillis());
        endTime.set(Calendar.HOUR_OF_DAY, endHour);
        endTime.set(Calendar.MINUTE, endMinute);
        endTime.set(Calendar.SECOND, 0);

        // ak zaciatok uz dnes prebehol, oba casy sa posunu o den
        if(startTime.before(now)){
            startTime.add(Calendar.DATE, 1);
            endTime.add(Calendar.DATE, 1);
        }

        // A window that crosses midnight, such as 22:00 to 06:00, leaves end earlier than start on
        // the same day, so end moves to the next day.
        if (startTime.after(endTime)) {
            endTime.add(Calendar.DATE, 1);
        }

        // zapnutie nocneho rezimu
        enableAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, enablePendingIntent);
        // Both alarms repeat once a day from their first time, and inexact repeating lets the
        // system shift delivery slightly.
        disableAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, endTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, disablePendingIntent);
        // Only senders holding this permission can reach the receiver.
        context.registerReceiver(nightModeReceiver, filter, "com.quavonor.bubble.permission.SEND_BROADCAST_INTENTS", null);
        enabled = true;
    }

    public void disable() {
        if (nightModeReceiver != null) {
            context.unregisterReceiver(nightModeReceiver);
            // The receiver is asked to restore the state it recorded, so a night window that is
            // cut short does not leave the radios off.
            nightModeReceiver.restoreNightModeState();
        }

        // odstavenie alarmov
        enableAlarmManager.cancel(enablePendingIntent);
        disableAlarmManager.cancel(disablePendingIntent);
        enabled = false;
    }
}
