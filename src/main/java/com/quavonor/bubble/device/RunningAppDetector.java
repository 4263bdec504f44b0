/*
 * Lists the user's apps and tells whether any given display name is the label of an app that is
 * the base of one of up to 100 running tasks. The match ignores case and returns on the first hit.
 */
package com.quavonor.bubble.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.quavonor.bubble.apps.AppInfo;
import com.quavonor.bubble.control.ListProvider;

import java.util.ArrayList;
import java.util.List;

public final class RunningAppDetector implements ListProvider {
	private Context context = null;
	private ArrayList runningApps = null;
	
	public RunningAppDetector(Context context) {
		this.context = context;
	}
	
	@Override
	public final ArrayList getItems() {
		// Rebuilds the list from AppInfo on every call and stores it in runningApps.
		runningApps = new AppInfo(context).getUserApps();
		
		return runningApps;
	}
	
	private String[] loadRunningAppLabels() {
		List<ActivityManager.RunningTaskInfo> taskList = ((ActivityManager) context.
				getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(100);
		
		// One slot per task. A package that cannot be resolved is skipped without advancing index,
		// so later labels shift forward and the unfilled tail entries stay null.
		String[] labels = new String[taskList.size()];
		PackageManager packageManager = context.getPackageManager();
		
		int index = 0;
		
		for (ActivityManager.RunningTaskInfo taskInfo : taskList) {
			try {
				String packageName = taskInfo.baseActivity.getPackageName();
				labels[index] = packageManager.getApplicationLabel(
						packageManager.getApplicationInfo(packageName, 0)).toString();
				
				index++;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return labels;
	}
	
	@Override
	public final boolean isAnyRunning(String[] appNames) {
		String[] runningAppLabels = loadRunningAppLabels();
		
		for (int i = 0; i < appNames.length; i++) {
			for (int j = 0; j < runningAppLabels.length; j++) {
				// Null tail entries cannot match, because equalsIgnoreCase returns false for a
				// null argument.
				if (appNames[i].equalsIgnoreCase(runningAppLabels[j])) {
					return true;
				}
			}
		}
		
		return false;
	}
}
