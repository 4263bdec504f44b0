/*
 * Dialog button handler that stores the activity's latitude and longitude as a new location
 * through LocationDatabaseHelper, then finishes the activity.
 */
package com.quavonor.bubble;

import android.content.DialogInterface;

import com.quavonor.bubble.database.LocationDatabaseHelper;

final class SaveLocationClickListener implements DialogInterface.OnClickListener
{
	final LocationSaveDialogActivity activity;
	
	SaveLocationClickListener(LocationSaveDialogActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The writable database is kept on the activity and closed right after the insert, so each
		// click opens and releases its own handle.
		activity.database = activity.databaseHelper.getWritableDatabase();
		LocationDatabaseHelper.insertLocation(activity.database,
			activity.latitude, activity.longitude);
		activity.database.close();
		activity.finish();
	}
}
