/*
 * Broadcast receiver that turns Bluetooth off when it receives the DISABLE_BLUETOOTH action,
 * building a new BluetoothReceiver for each broadcast.
 */
package com.quavonor.bubble.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.quavonor.bubble.device.BluetoothReceiver;

public final class BluetoothDisableReceiver extends BroadcastReceiver
{
	private BluetoothReceiver bluetoothController;
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(
			"com.quavonor.bubble.bluetooth.DISABLE_BLUETOOTH"))
		{
			// Any exception raised while disabling is caught here, shown as a long toast and
			// printed, so it never leaves onReceive.
			try
			{
				bluetoothController = new BluetoothReceiver();
				bluetoothController.disable();
			}
			catch (Exception e)
			{
				Toast.makeText(context, "Exception raised while disabling " +
						"Bluetooth", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}
}
