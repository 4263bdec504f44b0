package com.quavonor.bubble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Local broadcasts to BubbleService: pause (charger or USB), start over, reboot with the current
 * settings, and a finished premium purchase.
 */
final class ServiceCommandReceiver extends BroadcastReceiver {
	final BubbleService service;

	ServiceCommandReceiver(BubbleService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.quavonor.bubble.PAUSE_SERVICE".equals(action)) {
			service.suspendModules();
		} else if ("com.quavonor.bubble.START_OVER".equals(action)) {
			service.resumeModules();
		} else if ("com.quavonor.bubble.REBOOT_SERVICE".equals(action)) {
			service.suspendModules();
			service.resumeModules();
		} else if ("com.quavonor.bubble.ACTION_PURCHASE".equals(action)) {
			service.showExpandedButtons(true);
			service.showNotification(service.notification, null);
		}
	}
}
