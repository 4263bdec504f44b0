package com.quavonor.bubble;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener
{
	final LocationSaveDialogActivity activity;
	
	CancelDialogClickListener(LocationSaveDialogActivity activ)
	{
		activity = activ;
	}

	@Override
	public void onClick(DialogInterface dial, int which)
	{
		dial.dismiss();
		// Cancelling only closes the dialog and ends the activity; nothing is written.
		activity.finish();
	}
}
