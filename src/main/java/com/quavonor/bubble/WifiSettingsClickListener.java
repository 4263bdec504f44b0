/*
 * Dialog button handler that closes the dialog, opens the system Wi-Fi IP settings screen and
 * finishes the activity.
 */
package com.quavonor.bubble;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class WifiSettingsClickListener implements DialogInterface.OnClickListener
{
	final LocationSaveDialogActivity activity;
	
	WifiSettingsClickListener(LocationSaveDialogActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		Intent intent = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
		// The settings screen is started before finish, while the activity is still alive to
		// launch it.
		activity.startActivity(intent);
		activity.finish();
	}
}
