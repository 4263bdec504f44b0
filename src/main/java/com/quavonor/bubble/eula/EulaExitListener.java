/*
 * Dialog button handler that finishes the EulaHelper's activity and does not dismiss the dialog
 * itself.
 */
package com.quavonor.bubble.eula;

import android.content.DialogInterface;

public final class EulaExitListener implements DialogInterface.OnClickListener {
	final EulaHelper helper;
	
	public EulaExitListener(EulaHelper helper) {
		this.helper = helper;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		this.helper.activity.finish();
	}
}
