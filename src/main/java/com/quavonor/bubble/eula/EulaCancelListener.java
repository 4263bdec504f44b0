/*
 * Finishes the activity held by the given EulaHelper when the dialog is cancelled, for example
 * with the back key.
 */
package com.quavonor.bubble.eula;

import android.content.DialogInterface;

public final class EulaCancelListener implements DialogInterface.OnCancelListener {
	final EulaHelper helper;
	
	public EulaCancelListener(EulaHelper helper) {
		this.helper = helper;
	}
	
	public final void onCancel(DialogInterface dialog) {
		this.helper.activity.finish();
	}
}
