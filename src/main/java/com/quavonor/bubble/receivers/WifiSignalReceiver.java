/*
 * Turns wifi off and sends an app-only, permission-guarded broadcast whenever a signal-strength
 * change puts the connection at or below a set level. It reads the RSSI from WifiManager on each
 * RSSI_CHANGED_ACTION, scales it to a level and compares that level with the threshold.
 */
package com.quavonor.bubble.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.quavonor.bubble.device.WifiController;

/**
 * Waits for the {@code WifiManager.RSSI_CHANGED_ACTION} intent and turns the wifi off once the signal
 * level drops to the threshold. When the wifi is disabled it sends a
 * {@code com.quavonor.bubble.submodule.wifi.ACTION_WIFI_DEACTIVATE_BY_SIGNAL_MODULE} intent.
 */
public final class WifiSignalReceiver extends BroadcastReceiver {

    private int rssi;
    private int signalLevel;
    private WifiController wifiController;
    private WifiManager wifiManager;
    private int threshold;

    public WifiSignalReceiver(Context context, WifiController wifiController, int threshold) {
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.wifiController = wifiController;
        this.threshold = threshold;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
            rssi = wifiManager.getConnectionInfo().getRssi();
            // calculateSignalLevel with 100 levels maps the RSSI onto 0 to 99, so threshold uses
            // that scale. Example: with threshold 20, a level of 15 switches wifi off, while 21
            // leaves it on.
            signalLevel = WifiManager.calculateSignalLevel(rssi, 100);
            if (signalLevel <= threshold) {
                wifiController.disableWifi();
                Intent stopIntent = new Intent("com.quavonor.bubble.submodule.wifi.ACTION_WIFI_DEACTIVATE_BY_SIGNAL_MODULE");
                stopIntent.setPackage(context.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    stopIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                }
                // Only receivers in this package holding the app's permission get the notice that
                // wifi was turned off.
                context.sendBroadcast(stopIntent, "com.quavonor.bubble.permission.SEND_BROADCAST_INTENTS");
            }
        }
    }
}
