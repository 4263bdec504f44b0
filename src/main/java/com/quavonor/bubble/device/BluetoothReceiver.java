/*
 * Tracks ACL connect and disconnect broadcasts in a private flag and wraps the default Bluetooth
 * adapter, which is fetched once when the receiver is created. On a device without Bluetooth the
 * adapter is null, and enable and disable return false without doing anything.
 */
package com.quavonor.bubble.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BluetoothReceiver extends BroadcastReceiver {
	private boolean connected;
	
	public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Action names are compared ignoring case, and any other action leaves the flag unchanged.
		if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
			connected = true;
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
			connected = false;
		}
	}
	
	public final boolean isAvailable() {
		return (adapter != null);
	}
	
	public final boolean enable() {
		return (isAvailable() ? adapter.enable() : false);
	}
	
	public final boolean disable() {
		return (isAvailable() ? adapter.disable() : false);
	}
}
