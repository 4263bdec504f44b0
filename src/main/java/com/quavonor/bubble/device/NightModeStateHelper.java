/*
 * Reads the airplane-mode setting and switches it off, using Settings.System or Settings.Global
 * depending on the API level, then announces the change with a broadcast that only permission
 * holders receive.
 */
package com.quavonor.bubble.device;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * Reads and turns off airplane mode, the counterpart of how NightModeReceiver turns it on.
 */
public final class NightModeStateHelper {

	/**
	 * A missing setting reads as 0, which counts as off.
	 */
	public static boolean isAirplaneModeOn(Context context) {
		// The setting lives in Settings.System below API 17 and in Settings.Global from 17 on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		}
		return Settings.Global.getInt(context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static void disableAirplaneMode(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0);
		} else {
			Settings.Global.putInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0);
		}

		// The state extra is false, so AirplaneModeReceiver, which acts only on true, ignores this
		// broadcast; only receivers holding the named permission get it.
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", false);
		context.sendBroadcast(intent,
				"com.quavonor.bubble.permission.SEND_BROADCAST_INTENTS");
	}
}
