package com.quavonor.bubble.apps;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Click listener that stores the "dontshowagain" flag, if an editor is given,
 * and dismisses the dialog.
 */
public final class DontShowAgainListener implements DialogInterface.OnClickListener
{
	private final SharedPreferences.Editor editor;
	
	public DontShowAgainListener(final SharedPreferences.Editor editor)
	{
		this.editor = editor;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int button)
	{
		// A null editor skips storing the flag, so the click only dismisses.
		if (editor != null)
		{
			editor.putBoolean("dontshowagain", true);
			// commit() writes synchronously, so the flag is saved before the dialog closes.
			editor.commit();
		}
		dialog.dismiss();
	}
}
