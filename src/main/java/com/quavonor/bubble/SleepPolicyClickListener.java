package com.quavonor.bubble;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class SleepPolicyClickListener implements DialogInterface.OnClickListener
{
	final LocationSaveDialogActivity activity;
	
	SleepPolicyClickListener(LocationSaveDialogActivity activ)
	{
		activity = activ;
	}

	@Override
	public void onClick(DialogInterface dial, int which)
	{
		dial.dismiss();
		Context context = activity.getApplicationContext();
    	SharedPreferences.Editor manager =
    		PreferenceManager.getDefaultSharedPreferences(context).edit();
    	// commit() writes synchronously, so the "sleep_policy_already_canceled" flag is stored
    	// before the activity finishes.
    	manager.putBoolean("sleep_policy_already_canceled", true);
    	manager.commit();
		activity.finish();
	}
}
