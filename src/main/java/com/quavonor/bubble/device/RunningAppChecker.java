/*
 * Supplies the user's apps as a list, and checks whether any of a set of display names matches the
 * label of an app running as a task. Labels come from the base-activity package of up to 100
 * running tasks and are compared with the given names ignoring case.
 */
package com.quavonor.bubble.device;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.pm.PackageManager;

import com.quavonor.bubble.apps.AppInfo;
import com.quavonor.bubble.control.ListProvider;

import java.util.ArrayList;
import java.util.List;

public final class RunningAppChecker implements ListProvider {
	private Context context = null;
	private ArrayList runningApps = null;
	
	public RunningAppChecker(Context context) {
		this.context = context;
	}
	
	@Override
	public final ArrayList getItems() {
		// Each call builds a fresh list through AppInfo and keeps it in runningApps before
		// returning it.
		runningApps = new AppInfo(context).getUserApps();
		return runningApps;
	}
	
	private String[] loadRunningAppLabels() {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> runningTasks = activityManager.getRunningTasks(100);
		
		// Sized for every task. When a package lookup fails, index is not advanced, so the next
		// label takes that slot and the trailing entries stay null.
		String[] runningAppLabels = new String[runningTasks.size()];
		PackageManager packageManager = context.getPackageManager();
		
		int index = 0;
		
		for (RunningTaskInfo taskInfo : runningTasks) {
			try {
				String packageName = taskInfo.baseActivity.getPackageName();
				runningAppLabels[index] = packageManager
						.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
				
				index++;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return runningAppLabels;
	}
	
	@Override
	public final boolean isAnyRunning(String[] appNames) {
		String[] runningAppLabels = loadRunningAppLabels();
		
		for (int i = 0; i < appNames.length; i++) {
			for (int j = 0; j < runningAppLabels.length; j++) {
				// A null label never matches, because equalsIgnoreCase returns false for null. An
				// empty appNames array returns false without any comparison.
				if (appNames[i].equalsIgnoreCase(runningAppLabels[j])) {
					return true;
				}
			}
		}
		
		return false;
	}
}
