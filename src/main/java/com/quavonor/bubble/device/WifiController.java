/*
 * Reads and switches the Wi-Fi radio through WifiManager, and checks the Wi-Fi link through
 * ConnectivityManager. isWifiEnabled and isWifiDisabled each count the transitional state together
 * with its target state. In WIFI_STATE_UNKNOWN, both of them return false.
 */
package com.quavonor.bubble.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public final class WifiController {
	private ConnectivityManager connectivityManager;
	private boolean enabled, disabled;
	
	public WifiManager wifiManager;
	
	public WifiController(Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public final boolean isWifiEnabled() {
		int wifiState = wifiManager.getWifiState();
		
		if ((wifiState == WifiManager.WIFI_STATE_ENABLED) || (wifiState == WifiManager.WIFI_STATE_ENABLING)) {
			enabled = true;
		} else {
			enabled = false;
		}
		
		return enabled;
	}
	
	public final boolean isWifiDisabled() {
		int wifiState = wifiManager.getWifiState();
		
		if ((wifiState == WifiManager.WIFI_STATE_DISABLED) || (wifiState == WifiManager.WIFI_STATE_DISABLING)) {
			disabled = true;
		} else {
			disabled = false;
		}
		
		return disabled;
	}
	
	public final boolean isWifiConnected() {
		// isConnected needs the Wi-Fi link to be fully up, unlike the radio-state checks above,
		// which also accept transitional states.
		return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}
	
	public final boolean disableWifi() {
		// setWifiEnabled returns whether the request succeeded; that boolean is stored in enabled
		// and returned.
		enabled = wifiManager.setWifiEnabled(false);
		
		return enabled;
	}
	
	public final boolean enableWifi() {
		enabled = wifiManager.setWifiEnabled(true);
		
		return enabled;
	}
}
