/*
 * Does the reverse of the screen-off receiver. On a screen-off broadcast it enables wifi when wifi
 * is off and either managed-apps mode is unset or no white-listed app is running. pause disables
 * wifi again if it was off when the receiver was built. The managed-apps flag and the wifi
 * snapshot are read once in the constructor, and the white list on every broadcast.
 */
package com.quavonor.bubble.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.quavonor.bubble.control.ListProvider;
import com.quavonor.bubble.custom.AppsListPreference;
import com.quavonor.bubble.device.RunningAppChecker;
import com.quavonor.bubble.device.RunningAppDetector;
import com.quavonor.bubble.device.WifiController;

import java.util.HashSet;
import java.util.Set;

public final class ScreenRestoreReceiver extends BroadcastReceiver {
	private SharedPreferences preferences;
	
	private boolean managedAppsOnly;
	
	private ListProvider appFilter;
	
	private WifiController wifiController;
	
	private boolean wifiEnabled;
	
	public ScreenRestoreReceiver( Context context, WifiController wifiController ) {
		this.wifiController = wifiController;
		
		this.preferences = PreferenceManager.getDefaultSharedPreferences( context );
		
		this.managedAppsOnly = this.preferences.getBoolean( "apps_managed_settings", false );
		
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ) {
			this.appFilter = new RunningAppChecker( context );
		} else {
			this.appFilter = new RunningAppDetector( context );
		}
		
		this.wifiEnabled = wifiController.isWifiEnabled();
	}
	
	@Override
	public final void onReceive( Context context, Intent intent ) {
		String[] applicationsList;
		
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			Set<String> apps = this.preferences.getStringSet( "apps_white_list_settings",
					new HashSet<String>() );
			applicationsList = apps.toArray( new String[ 0 ] );
		} else {
			applicationsList = (String[]) AppsListPreference.loadAppList( context,
					"apps_white_list_settings" ).toArray( new String[ 0 ] );
		}
		
   		// The middle clause reduces to !managedAppsOnly || !isAnyRunning(list), so the app scan
   		// runs only in managed mode; the last clause skips enabling wifi that is already on.
   		if ( intent.getAction().equals( Intent.ACTION_SCREEN_OFF ) &&
    			( !managedAppsOnly
					|| ( managedAppsOnly && !this.appFilter.isAnyRunning( applicationsList ) ) )
    			&& !wifiController.isWifiEnabled() ) 
    	{
    		wifiController.enableWifi();
    	}
	}
	
	/**
	 * Disables wifi only when it was off at construction and is on now; if it was on at
	 * construction, wifi is left as it is.
	 */
	public final void pause() {
		if ( !wifiEnabled && wifiController.isWifiEnabled() ) {
			wifiController.disableWifi();
		}
	}
}
