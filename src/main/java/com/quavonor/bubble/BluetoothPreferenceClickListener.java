/*
 * Handles a click on a preference by asking the system to turn Bluetooth on when the adapter is
 * off. The result comes back to the Preferences screen under its bluetoothEnableRequest code.
 */
package com.quavonor.bubble;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.Preference;

final class BluetoothPreferenceClickListener
implements Preference.OnPreferenceClickListener
{
	private final BluetoothAdapter bluetoothAdapter;
	
	final Preferences preferences;
	
	BluetoothPreferenceClickListener(Preferences preferences,
			BluetoothAdapter bluetoothAdapter)
	{
		this.preferences = preferences;
		this.bluetoothAdapter = bluetoothAdapter;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		if (!bluetoothAdapter.isEnabled())
		{
			Intent intent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
			preferences.startActivityForResult(intent,
				preferences.bluetoothEnableRequest.intValue());
		}
		// Returning false leaves the click to the preference's own default handling, whether or
		// not the prompt was shown.
		return false;
	}
}
