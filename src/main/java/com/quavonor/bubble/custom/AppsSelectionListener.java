package com.quavonor.bubble.custom;

import android.content.DialogInterface;

final class AppsSelectionListener implements DialogInterface.OnMultiChoiceClickListener
{
	final AppsListPreference preference;
	
	
	AppsSelectionListener(AppsListPreference preference)
	{
		this.preference = preference;
	}
	
	
	// which -- the index of the item whose checked state changed
	// isChecked -- the new state of the item 

	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) 
	{
		if (isChecked) 
		{
			// which indexes entryValues, which has the same order as the entries shown. The |=
			// keeps changed true once any add or remove actually altered the set.
			preference.changed |= preference.pendingApps.add(preference.entryValues[which].toString());	// add to set
		} 
		else 
		{
			preference.changed |= preference.pendingApps.remove(preference.entryValues[which].toString());
		}
	}
}
