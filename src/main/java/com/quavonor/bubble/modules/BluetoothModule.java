/*
 * Runs the Bluetooth features by registering broadcast receivers on the given context, driven by
 * two stored preferences. The constructor reads the activation policy and the timeout, then builds
 * the receivers and intent filters. start registers them and calls begin; stop unregisters them
 * and calls end. One BluetoothReceiver instance is shared by the timeout receiver and whichever
 * activation receiver start creates, so both see the same Bluetooth state. stop expects start to
 * have run first, because it unregisters every receiver the constructor built.
 */
package com.quavonor.bubble.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quavonor.bubble.control.ActionHandler;
import com.quavonor.bubble.device.BluetoothReceiver;
import com.quavonor.bubble.receiver.bluetooth.BluetoothStateReceiver;
import com.quavonor.bubble.receiver.bluetooth.BluetoothTimeoutReceiver;
import com.quavonor.bubble.receiver.bluetooth.PhoneStateBluetoothReceiver;
import com.quavonor.bubble.receiver.bluetooth.PowerConnectedBluetoothReceiver;

public final class BluetoothModule
{
	private Context context;
	private ActionHandler aclReceiver;
	private ActionHandler activeReceiver;
	private ActionHandler stateReceiver;
	private IntentFilter aclFilter;
	private IntentFilter phoneFilter;
	private IntentFilter powerFilter;
	private IntentFilter stateFilter;
	private BluetoothReceiver bluetoothState;
	private SharedPreferences prefs;
	public boolean running = false;
	private int timeout;
	private int policy;

	public BluetoothModule(Context context) 
	{
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The policy is kept as a string preference and parsed here, so a non-numeric value throws
		// NumberFormatException. The default "2" matches no case in start, so only the ACL and
		// state receivers run.
		policy = Integer.parseInt(prefs.getString("bluetooth_activation_policy_settings", "2"));
		timeout = prefs.getInt("bluetooth_timeout_settings", 3);
		bluetoothState = new BluetoothReceiver();
		aclReceiver = new BluetoothTimeoutReceiver(context, timeout, bluetoothState);
		stateReceiver = new BluetoothStateReceiver(context);
		aclFilter = new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED");
		aclFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
		aclFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
		powerFilter = new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED");
		phoneFilter = new IntentFilter("android.intent.action.PHONE_STATE");
		phoneFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
		stateFilter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
	}

	public final void start()
	{
		context.registerReceiver((BroadcastReceiver) aclReceiver, aclFilter);
		aclReceiver.begin();
		// Policy 0 turns on the power-connected receiver and policy 1 the phone-state receiver.
		// Any other value leaves activeReceiver null, which stop checks before unregistering.
		switch (policy)
		{
			case 0:
				activeReceiver = new PowerConnectedBluetoothReceiver(bluetoothState);
				// Unlike the phone-state receiver, this one is registered without a begin call.
				context.registerReceiver((BroadcastReceiver) activeReceiver, powerFilter);
				break;
			case 1:
				activeReceiver = new PhoneStateBluetoothReceiver(context, bluetoothState);
				context.registerReceiver((BroadcastReceiver) activeReceiver, phoneFilter);
				activeReceiver.begin();
				break;
		}

		context.registerReceiver((BroadcastReceiver) stateReceiver, stateFilter);
		stateReceiver.begin();
		running = true;
	}

	public final void stop() 
	{
		if (aclReceiver != null)
		{
			context.unregisterReceiver((BroadcastReceiver) aclReceiver);
			aclReceiver.end();
		}

		if (activeReceiver != null) 
		{
			context.unregisterReceiver((BroadcastReceiver) activeReceiver);
			activeReceiver.end();
		}

		if (stateReceiver != null)
		{
			context.unregisterReceiver((BroadcastReceiver) stateReceiver);
			stateReceiver.end();
		}
		running = false;
	}
}
