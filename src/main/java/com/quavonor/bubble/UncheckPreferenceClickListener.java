/*
 * Dialog button handler that unchecks the given check box preference and then dismisses the
 * dialog.
 */
package com.quavonor.bubble;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;

final class UncheckPreferenceClickListener
implements DialogInterface.OnClickListener
{
	private final CheckBoxPreference checkBox;

	final Preferences preferences;
	
	UncheckPreferenceClickListener(Preferences preferences,
			CheckBoxPreference checkBox)
	{
		this.preferences = preferences;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The box is cleared before the dialog goes away, so the preference already shows false
		// when the screen is visible again.
		checkBox.setChecked(false);
		dialog.dismiss();
	}
}
