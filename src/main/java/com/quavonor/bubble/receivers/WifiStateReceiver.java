package com.quavonor.bubble.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.quavonor.bubble.device.WifiController;

/**
 * Broadcast receiver that catches wifi state changes.
 *
 */
public final class WifiStateReceiver extends BroadcastReceiver {
	/**
	 * Wifi controller.
	 */
	private WifiController wifiController;
	
	/**
	 * Wifi state flag.
	 */
	private boolean wasWifiEnabled;
	
	/**
	 * Creates a new instance of this BroadcastReceiver, remembering whether wifi was enabled.
	 * @param wifiController Wifi controller.
	 */
	public WifiStateReceiver( WifiController wifiController ) {
		this.wifiController = wifiController;
		
		// Snapshot taken once; resume() compares against this, not against the state before the
		// latest disable.
		this.wasWifiEnabled = this.wifiController.isWifiEnabled();
	}

	/**
	 * Checks whether the broadcast received is about the wifi network state.
	 * <p>
	 * If the action is NETWORK_STATE_CHANGED_ACTION and the network is neither connected nor connecting, the
	 * receiver will disable wifi.
	 */
	@Override
	public final void onReceive( Context context, Intent intent ) {
		if ( intent.getAction().equals( WifiManager.NETWORK_STATE_CHANGED_ACTION ) ) {
			NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO );
    		// A missing extra is ignored. Only a network that is neither connected nor connecting
    		// turns wifi off.
    		if ( netInfo != null && !netInfo.isConnectedOrConnecting() ) {
    			this.wifiController.disableWifi();
    		}
		}
	}
	
	/**
	 * If wifi was on before turning it off, turns it on again.
	 */
	public final void resume() {
		// Only re-enables wifi; if it was off at construction, resume() leaves it as it is.
		if ( this.wasWifiEnabled && this.wifiController.isWifiDisabled() ) {
			this.wifiController.enableWifi();
		}
	}
}
