/*
 * Turns Bluetooth on through the given BluetoothReceiver whenever an ACTION_POWER_CONNECTED
 * broadcast arrives. It keeps no other state, and begin and end do nothing here, so the
 * registration that delivers the broadcast decides when this acts.
 */
package com.quavonor.bubble.receiver.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavonor.bubble.control.ActionHandler;
import com.quavonor.bubble.device.BluetoothReceiver;

public final class PowerConnectedBluetoothReceiver extends BroadcastReceiver
		implements ActionHandler {
	private BluetoothReceiver bluetoothController;

	public PowerConnectedBluetoothReceiver(BluetoothReceiver bluetoothController) {
		this.bluetoothController = bluetoothController;
	}

	@Override
	public final void begin() {

	}

	@Override
	public final void end() {

	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
			bluetoothController.enable();
		}

	}
}
