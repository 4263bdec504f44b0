package com.quavonor.bubble.device;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

/**
 * Static checks of the screen, keyguard, phone and network state that the receivers and modules
 * make before switching connections.
 */
public final class ConnectivityHelper {

	/** True while the screen is off. */
	public static boolean isScreenOff(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return !powerManager.isScreenOn();
	}

	/** True while the keyguard is showing. */
	public static boolean isKeyguardLocked(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.inKeyguardRestrictedInputMode();
	}

	/** True while the phone is not idle: a call rings or is in progress. */
	public static boolean isCallActive(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	/** True when the active network is connected. */
	public static boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
