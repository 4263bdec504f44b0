/*
 * Holds an activity, which the dialog listeners in this package finish, and a preference key
 * prefix. It also reads the activity's own package info. getPackageInfo prints the error and
 * returns null if the package lookup fails.
 */
package com.quavonor.bubble.eula;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class EulaHelper {
	public Activity activity;
	public String eulaKeyPrefix = "eula_";
	
	public EulaHelper(Activity activity) {
		this.activity = activity;
	}
	
	public final PackageInfo getPackageInfo() {
		PackageInfo info = null;
		
		try {
			// GET_ACTIVITIES also fills the activities array of the returned PackageInfo.
			info = this.activity.getPackageManager().getPackageInfo
					(this.activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException exception) {
			exception.printStackTrace();
		}
		
		return info;
	}
}
