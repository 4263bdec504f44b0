/*
 * Turns wifi off when the screen goes off, and turns it back on through resume. The constructor
 * reads the managed-apps flag once and takes a one-time snapshot of whether wifi is on. Each
 * screen-off broadcast reads the white list again, so edits to the list apply without rebuilding
 * the receiver. When the managed-apps flag is set, a running white-listed app keeps wifi on.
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

public final class ScreenOffReceiver extends BroadcastReceiver {
	private SharedPreferences preferences;
	
	private boolean managedAppsOnly;
	
	private ListProvider appFilter;
	
	private WifiController wifiController;
	
	private boolean wifiEnabled;
	
	public ScreenOffReceiver( Context context, WifiController wifiController ) {
		this.wifiController = wifiController;
		
		this.preferences = PreferenceManager.getDefaultSharedPreferences( context );
		
		this.managedAppsOnly = this.preferences.getBoolean( "apps_managed_settings", false );
		
		// Both branches give a ListProvider: RunningAppChecker below FROYO, RunningAppDetector
		// from FROYO on.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ) {
			this.appFilter = new RunningAppChecker( context );
		} else {
			this.appFilter = new RunningAppDetector( context );
		}
		
		// Taken once; resume uses it to restore wifi only if wifi was on here and is disabled
		// later.
		this.wifiEnabled = wifiController.isWifiEnabled();
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String[] applicationsList;
		
		// getStringSet is only available from HONEYCOMB on, so older releases load the list
		// through AppsListPreference; a missing key gives an empty array.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			Set<String> apps = this.preferences.getStringSet( "apps_white_list_settings",
					new HashSet<String>() );
			applicationsList = apps.toArray( new String[ 0 ] );
		} else {
			applicationsList = (String[]) AppsListPreference.loadAppList( context,
					"apps_white_list_settings" ).toArray( new String[ 0 ] );
		}
		
   		// Reduces to !managedAppsOnly || !isAnyRunning(list); the wifi check avoids disabling
   		// wifi twice.
   		if ( intent.getAction().equals( Intent.ACTION_SCREEN_OFF ) &&
    			( !managedAppsOnly
					|| ( managedAppsOnly && !this.appFilter.isAnyRunning( applicationsList ) ) )
    			&& wifiController.isWifiEnabled() ) 
    	{
    		wifiController.disableWifi();
    	}
	}
	
	public final void resume() {
		if ( wifiEnabled && wifiController.isWifiDisabled() ) {
			wifiController.enableWifi();
		}
	}
}
