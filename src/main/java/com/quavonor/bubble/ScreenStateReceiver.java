package com.quavonor.bubble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops BubbleService's click and battery receiver while the screen is off and registers a new
 * one when it comes on again.
 */
final class ScreenStateReceiver extends BroadcastReceiver {
	final BubbleService service;

	ScreenStateReceiver(BubbleService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			if (service.clickReceiver != null) {
				service.unregisterReceiver(service.clickReceiver);
				service.clickReceiver = null;
			}
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())
				&& service.clickReceiver == null) {
			service.clickReceiver = new SettingToggleReceiver(service);
			service.registerClickReceiver();
		}
	}
}
