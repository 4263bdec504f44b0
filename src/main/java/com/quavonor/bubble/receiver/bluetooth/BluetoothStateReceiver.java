/*
 * Records whether the Bluetooth adapter was on at begin() and tracks settled on and off broadcasts
 * in enabled. At end() it switches the adapter back when the two differ.
 */
package com.quavonor.bubble.receiver.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavonor.bubble.control.ActionHandler;

/**
 * Follows the adapter's state from begin() to end(), and end() leaves Bluetooth as it was when
 * begin() ran.
 */
public final class BluetoothStateReceiver extends BroadcastReceiver implements ActionHandler {
	private Context context;
	private BluetoothAdapter adapter;
	/**
	 * Snapshot taken in begin(); end() compares enabled against it.
	 */
	private boolean wasEnabled;
	private boolean enabled;

	public BluetoothStateReceiver(Context context) {
		this.context = context;
		// Null on hardware without Bluetooth, which leaves begin and end with nothing to do.
		this.adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public final void begin() {
		if (adapter != null) {
			wasEnabled = adapter.isEnabled();
			enabled = wasEnabled;
		}
	}

	@Override
	public final void end() {
		if (adapter != null) {
			// If Bluetooth was on at begin() and has since been turned off, end() calls enable();
			// equal values leave the adapter alone.
			if (wasEnabled && !enabled) {
				adapter.enable();
			} else if (!wasEnabled && enabled) {
				adapter.disable();
			}
		}
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			// Turning-on and turning-off states are ignored, so enabled keeps the last settled
			// state.
			if (state == BluetoothAdapter.STATE_ON) {
				enabled = true;
			} else if (state == BluetoothAdapter.STATE_OFF) {
				enabled = false;
			}
		}
	}
}
