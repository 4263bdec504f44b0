package com.quavonor.bubble.custom;

import android.content.DialogInterface;

final class BluetoothSelectionListener implements DialogInterface.OnMultiChoiceClickListener
{
	final BluetoothMultiSelectListPreference preference;
	
	
	BluetoothSelectionListener(BluetoothMultiSelectListPreference preference)
	{
		this.preference = preference;
	}
	
	
	// which -- the index of the item whose checked state changed
	// isChecked -- the new state of the item 

	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isClicked) 
	{
		if (isClicked) 
		{
			// which indexes deviceAddresses, in the same order as deviceNames. The address is what
			// gets added or removed, not the shown name. Once true, changed stays true until the
			// dialog closes.
			preference.changed |= preference.pendingDevices.add(preference.deviceAddresses[which].toString());	// add to set
		} 
		else 
		{
			preference.changed |= preference.pendingDevices.remove(preference.deviceAddresses[which].toString());
		}
	}
}
