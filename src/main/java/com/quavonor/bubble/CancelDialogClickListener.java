/*
 * Dialog button handler that dismisses the dialog and then finishes the LocationSaveDialogActivity
 * that owns it.
 */
package com.quavonor.bubble;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener
{
	final LocationSaveDialogActivity activity;
	
	CancelDialogClickListener(LocationSaveDialogActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		activity.finish();
	}
}
