package com.quavonor.bubble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives the notification's button clicks and the battery broadcasts for BubbleService. A
 * battery broadcast updates the notification; a button flips its setting and rebuilds the
 * modules, which also redraws the buttons.
 */
final class SettingToggleReceiver extends BroadcastReceiver {
	final BubbleService service;

	SettingToggleReceiver(BubbleService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			service.showNotification(service.notification, intent);
			return;
		}

		String key = null;
		if ("com.quavonor.bubble.MOBILE_CLICKED".equals(action)) {
			key = "mobileenabled_settings";
		} else if ("com.quavonor.bubble.WIFI_CLICKED".equals(action)) {
			key = "wifienabled_settings";
		} else if ("com.quavonor.bubble.SYNC_CLICKED".equals(action)) {
			key = "syncenabled_settings";
		} else if ("com.quavonor.bubble.BRIGHTNESS_CLICKED".equals(action)) {
			key = "brightness_managed_settings";
		} else if ("com.quavonor.bubble.BLUETOOTH_CLICKED".equals(action)) {
			key = "bluetooth_managed_settings";
		} else if ("com.quavonor.bubble.APPS_CLICKED".equals(action)) {
			key = "apps_managed_settings";
		} else if ("com.quavonor.bubble.NIGHT_CLICKED".equals(action)) {
			key = "night_mode_settings_enable";
		}

		if (key != null) {
			// The buttons show a setting as on only when it is stored as true.
			SharedPreferences.Editor editor = service.preferences.edit();
			editor.putBoolean(key, !service.preferences.getBoolean(key, false));
			editor.commit();

			service.suspendModules();
			service.resumeModules();
		}
	}
}
