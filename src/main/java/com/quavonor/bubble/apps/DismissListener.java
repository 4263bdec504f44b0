package com.quavonor.bubble.apps;

import android.content.DialogInterface;

/**
 * Click listener that simply dismisses the dialog.
 */
public final class DismissListener implements DialogInterface.OnClickListener 
{ 
	/**
	 * Ignores which button was pressed; every click only dismisses the dialog.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int button)
	{
		dialog.dismiss();
	}
}
