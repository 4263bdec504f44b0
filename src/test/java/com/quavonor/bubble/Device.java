/*
 * Test helpers that set device state through Robolectric shadows: screen interactivity, mobile
 * data, Wi-Fi connectivity and scheduled alarms. It also offers a data switch and a night-mode
 * broadcast that act on the same shadowed services. What one helper sets is what the others and
 * the app read back, so a test sets state first and then lets the looper run.
 */
package com.quavonor.bubble;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.quavonor.bubble.control.ConnectionController;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device state that the tests set, as the platform would hold it. */
final class Device {
    static final String DATA = "com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.";
    /**
     * Prefix of the night-mode actions; with NIGHT_MODE_DEACTIVATED appended it is the action that
     * MobileWifiModule's protected filter takes.
     */
    static final String NIGHT_MODE = "com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void screenOff(boolean off) {
        // Interactive is the opposite of off, so screenOff(true) makes the device report a
        // non-interactive screen.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(!off);
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** Mobile data as the system reports it through getMobileDataEnabled. */
    static void mobileData(boolean enabled) {
        TelephonyManager telephony = app().getSystemService(TelephonyManager.class);
        // Maps the default data subscription to this same manager, so lookups by subscription see
        // the data state set next.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        shadowOf(telephony).setDataEnabled(enabled);
    }

    /**
     * A data switch that the test's device follows. The platform's own, reached by
     * MobileDataController, is gone since Android 5, so a restore of data can be seen only here.
     */
    static ConnectionController dataSwitch() {
        // connect() and disconnect() both go through mobileData, so getStatus and isConnected read
        // back what they set.
        return new ConnectionController() {
            public void connect() {
                mobileData(true);
            }

            public void disconnect() {
                mobileData(false);
            }

            // Boxes isConnected(), so it reports true or false and never null.
            public Boolean getStatus() {
                return isConnected();
            }

            public boolean isConnected() {
                return app().getSystemService(TelephonyManager.class).isDataEnabled();
            }
        };
    }

    /** The end of night mode, broadcast as NightModeReceiver sends it. */
    static void nightModeEnded() {
        // The broadcast is limited to this app's package; the idle that follows delivers it before
        // the caller checks anything.
        app().sendBroadcast(new Intent(NIGHT_MODE + "NIGHT_MODE_DEACTIVATED").setPackage(
                app().getPackageName()), "com.quavonor.bubble.permission.SEND_BROADCAST_INTENTS");
        MainScreenTest.idle();
    }

    static NetworkInfo network(int type, boolean connected) {
        // Subtype 0 and available true; both the detailed and the plain state follow connected.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Whether Wi-Fi is connected; the active network is mobile data otherwise. */
    static void wifiConnected(boolean connected) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                network(ConnectivityManager.TYPE_WIFI, connected));
        // When Wi-Fi is not connected, the active network is still connected, but as mobile.
        shadowOf(cm).setActiveNetworkInfo(connected ? network(ConnectivityManager.TYPE_WIFI, true)
                : network(ConnectivityManager.TYPE_MOBILE, true));
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The actions of the broadcasts that the scheduled alarms will send. */
    static List<String> alarmActions() {
        List<String> actions = new ArrayList<>();
        // Reads back the intent inside each scheduled PendingIntent, in the order the shadow lists
        // the alarms.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }
}
