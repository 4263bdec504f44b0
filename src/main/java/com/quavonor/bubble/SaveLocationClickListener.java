package com.quavonor.bubble;

import android.content.DialogInterface;

import com.quavonor.bubble.database.LocationDatabaseHelper;

final class SaveLocationClickListener implements DialogInterface.OnClickListener
{
	final LocationSaveDialogActivity activity;
	
	SaveLocationClickListener(LocationSaveDialogActivity context)
	{
		activity = context;
	}

	@Override
	public void onClick(DialogInterface dial, int which)
	{
		// The handle is kept on the activity and closed right after the single insert, before the
		// activity finishes.
		activity.database = activity.databaseHelper.getWritableDatabase();
		LocationDatabaseHelper.insertLocation(activity.database,
			activity.latitude, activity.longitude);
		activity.database.close();
		activity.finish();
	}
}
