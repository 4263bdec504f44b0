/*
 * Dialog button handler that only dismisses the dialog and leaves the Preferences screen as it is.
 */
package com.quavonor.bubble;

import android.content.DialogInterface;

final class DismissDialogClickListener implements DialogInterface.OnClickListener
{
	final Preferences preferences;
	
	DismissDialogClickListener(Preferences preferences)
	{
		this.preferences = preferences;
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
