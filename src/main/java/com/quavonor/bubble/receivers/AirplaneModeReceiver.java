/*
 * Listens for airplane-mode changes and, when the mode turns on while Wi-Fi is off, enables Wi-Fi
 * through the shared WifiController.
 */
package com.quavonor.bubble.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavonor.bubble.device.WifiController;

/**
 * Turns Wi-Fi back on when airplane mode comes on, so that Wi-Fi stays usable in airplane mode.
 */
public final class AirplaneModeReceiver extends BroadcastReceiver {
	private WifiController wifiController;

	public AirplaneModeReceiver(WifiController wifiController) {
		this.wifiController = wifiController;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The "state" extra is true when airplane mode has been switched on.
		if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())
				&& intent.getBooleanExtra("state", false)
				&& !wifiController.isWifiEnabled()) {
			// Checking isWifiEnabled first skips the call when Wi-Fi is already on; a state of
			// false, as NightModeStateHelper sends, does nothing.
			wifiController.enableWifi();
		}
	}
}
