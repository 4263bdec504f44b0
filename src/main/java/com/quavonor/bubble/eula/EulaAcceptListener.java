/*
 * Dialog button handler that stores true under the given preferences key, then dismisses the
 * dialog.
 */
package com.quavonor.bubble.eula;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class EulaAcceptListener implements DialogInterface.OnClickListener {
	final EulaHelper helper;
	
	private final SharedPreferences preferences;
	private final String eulaKey;
	
	public EulaAcceptListener(EulaHelper helper, SharedPreferences preferences, String eulaKey) {
		this.helper = helper;
		this.preferences = preferences;
		this.eulaKey = eulaKey;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(eulaKey, true);
		// commit writes synchronously, so the flag is saved before the dialog is dismissed.
		editor.commit();
		
		dialog.dismiss();
	}
}
