package com.quavonor.bubble.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * AppInfo holds information about an installed package. It uses the
 * Package Manager of the given {@code android.content.Context} to obtain
 * each app's properties.
 * 
 */
public final class AppInfo
{
	private Context context = null;
	public String label = "";		
	private String packageName = "";	
	private String versionName = "";	
	private int versionCode = 0;		
	private Drawable icon;
	private int uid = 0;

	/**
	 * Each AppInfo keeps the Context because getUserApps needs its PackageManager, so any instance
	 * can list apps.
	 */
	public AppInfo(Context context){
		
		this.context = context;
	}
	
	/**
	 * Fills a list of AppInfo with the installed apps in the phone. If the
	 * flag for one package indicates it is a system package, then it will be
	 * ignored and left unadded to the list.
	 * 
	 * @return An ArrayList of AppInfo corresponding to the installed non-system apps.
	 */
	public final ArrayList getUserApps() 
	{
		// Raw list of AppInfo entries; it is empty when every installed package is flagged as a
		// system package.
		ArrayList res = new ArrayList();
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) 
		{
			PackageInfo p = packs.get(i);
			if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) 
				continue;  // Skip system apps
			AppInfo newInfo = new AppInfo(context);
			// Label and icon are loaded up front for each package, so entries need no later
			// PackageManager calls.
			newInfo.label = p.applicationInfo.loadLabel(context.getPackageManager()).toString();
			newInfo.packageName = p.packageName;
			newInfo.versionName = p.versionName;
			newInfo.versionCode = p.versionCode;
			newInfo.icon = p.applicationInfo.loadIcon(context.getPackageManager());
			newInfo.uid = p.applicationInfo.uid;
			res.add(newInfo);
		}
		return res;
	}
}
