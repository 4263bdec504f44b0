/*
 * Dialog button handler that records, in the default shared preferences, that the sleep-policy
 * prompt was canceled, then finishes the activity.
 */
package com.quavonor.bubble;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class SleepPolicyClickListener implements DialogInterface.OnClickListener
{
	final LocationSaveDialogActivity activity;
	
	SleepPolicyClickListener(LocationSaveDialogActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		Context context = activity.getApplicationContext();
    	SharedPreferences.Editor editor =
    		PreferenceManager.getDefaultSharedPreferences(context).edit();
    	editor.putBoolean("sleep_policy_already_canceled", true);
    	// commit writes synchronously, so the flag is stored before finish runs.
    	editor.commit();
		activity.finish();
	}
}
