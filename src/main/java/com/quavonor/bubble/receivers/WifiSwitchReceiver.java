/*
 * Cycles wifi off and on while the screen is off. It does this with two repeating elapsed-time
 * alarms that send package-local disable and enable broadcasts, which the WifiToggleReceiver
 * registered in start handles. onReceive controls the cycle: screen-off and the two night-mode
 * actions schedule it, while unlock, screen-on and call-ended cancel it and restore wifi if
 * wifiWasOn. The signal-module action only cancels. screenOn marks a screen-on that came during a
 * call and holds back scheduling until it is cleared. start must run before the toggle broadcasts
 * are handled, and stop cancels the alarms, unregisters and restores wifi.
 */
package com.quavonor.bubble.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.quavonor.bubble.control.ListProvider;
import com.quavonor.bubble.custom.AppsListPreference;
import com.quavonor.bubble.device.ConnectivityHelper;
import com.quavonor.bubble.device.RunningAppChecker;
import com.quavonor.bubble.device.RunningAppDetector;
import com.quavonor.bubble.device.WifiController;
import com.quavonor.bubble.modules.MobileModule;
import com.quavonor.bubble.wifi.WifiToggleReceiver;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public final class WifiSwitchReceiver extends BroadcastReceiver {
	/**
	 * Set only by a screen-on during an active call; while true, screen-off neither refreshes
	 * wifiWasOn nor schedules the alarms.
	 */
	private boolean screenOn = false;
	
	private boolean useWakeupAlarm;
	
	private AlarmManager alarmManager;
	
	private AlarmManager secondaryAlarmManager;
	
	private PowerManager.WakeLock wakeLock;
	
	private boolean registered;
	
	private IntentFilter intentFilter;
	
	/**
	 * The wifi state to restore when the cycle is cancelled; taken at construction and refreshed
	 * on each screen-off while screenOn is false.
	 */
	private boolean wifiWasOn;
	
	private boolean appsManaged;
	
	private WifiToggleReceiver wifiBroadcastReceiver;
	
	private int delayMinutes;
	
	private int alarmIntervalMinutes;
	
	private WifiController wifiController;
	
	private PendingIntent disablePendingIntent;
	
	private PendingIntent enablePendingIntent;
	
	private Context context;
	
	private SharedPreferences preferences;
	
	private ListProvider appFilter;
	
	/**
	 * tolerance is passed only to the WifiToggleReceiver; useWakeupAlarm decides whether the
	 * re-enable alarm wakes the device.
	 */
	public WifiSwitchReceiver( Context context, WifiController wifiController, int alarmIntervalMinutes
		,int delayMinutes, int tolerance, boolean useWakeupAlarm )
	{
		this.alarmIntervalMinutes = alarmIntervalMinutes;
		
		this.delayMinutes = delayMinutes;
		
		this.wifiController = wifiController;
		
		this.preferences = PreferenceManager.getDefaultSharedPreferences( context );
		
		this.context = context;
		
		this.useWakeupAlarm = useWakeupAlarm;
		
		this.appsManaged = this.preferences.getBoolean( "apps_managed_settings", false );
		
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ) {
			this.appFilter = new RunningAppChecker( context );
		} else {
			this.appFilter = new RunningAppDetector( context );
		}
		
		this.intentFilter = new IntentFilter( "com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.ENABLE_WIFI_CONNECTION" );
		
		this.intentFilter.addAction( "com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.DISABLE_WIFI_CONNECTION" );
		
		Intent enableIntent = new Intent( "com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.ENABLE_WIFI_CONNECTION" );
		
		enableIntent.setPackage( context.getPackageName() );
		
		Intent disableIntent = new Intent( "com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.DISABLE_WIFI_CONNECTION" );
		
		disableIntent.setPackage( context.getPackageName() );
				
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			enableIntent.addFlags( Intent.FLAG_RECEIVER_FOREGROUND );
			
			disableIntent.addFlags( Intent.FLAG_RECEIVER_FOREGROUND );
		}
		
		// Both use request code 1, but their actions differ, so they are distinct PendingIntents;
		// FLAG_UPDATE_CURRENT reuses an existing one and replaces its extras.
		this.enablePendingIntent = PendingIntent.getBroadcast( context, 1, enableIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		
		this.disablePendingIntent = PendingIntent.getBroadcast( context, 1, disableIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		
		this.alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
		
		// Both fields hold the system alarm service; the disable alarm is set and cancelled
		// through one, the re-enable alarm through the other.
		this.secondaryAlarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
		
		this.wifiBroadcastReceiver = new WifiToggleReceiver( wifiController, tolerance );
		
		this.wifiWasOn = wifiController.isWifiEnabled();
		
		PowerManager powerManager = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
		
		// Partial wake lock held only while onReceive runs, keeping the CPU up while alarms are
		// set or cancelled.
		this.wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "WIFI_SWITCHING_MODULE_WAKELOCK" );
	}
	
	public final void start() {
		// Without this registration, the toggle receiver does not get the broadcasts the alarms
		// send.
		this.context.registerReceiver( this.wifiBroadcastReceiver, this.intentFilter );
	
		this.registered = true;
	}
	
	/**
	 * Checks which action originated this broadcast and handles it accordingly.
	 * <p>
	 * If the action is USER_PRESENT, the wifi setting is returned to what was set before
	 * the wifi module set the network on. If the action is PHONE_STATE_CHANGED_ACTION then,
	 * if it has just got off the phone, then the receiver will cancel the previously scheduled
	 * alarms so they don't turn off wifi while it is in use, enables wifi again and clears the
	 * flag so the alarms can be rescheduled.
	 * <p>
	 * Finally, if the alarm can go on then it schedules both alarms that will enable and disable
	 * wifi.
	 */
	@Override
	public final void onReceive( Context context, Intent intent ) {
		// Acquired only if not already held, and released in the finally block, so an exception in
		// the body does not leave it held.
		if ( !this.wakeLock.isHeld() ) {
			this.wakeLock.acquire();
		}
		
		try {
			String[] applicationsList;
			
			// Same white-list loading as the screen receivers: a string set from HONEYCOMB on,
			// AppsListPreference below it.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
				Set<String> apps = this.preferences.getStringSet( "apps_white_list_settings",
						new HashSet<String>() );
				applicationsList = apps.toArray( new String[ 0 ] );
			} else {
				applicationsList = (String[]) AppsListPreference.loadAppList( context,
						"apps_white_list_settings" ).toArray( new String[ 0 ] );
			}
			
			// Unlocking cancels both alarms and re-enables wifi if it was on before the cycle;
			// clearing screenOn lets a later screen-off schedule again.
			if ( intent.getAction().equals( Intent.ACTION_USER_PRESENT ) ) {
				this.alarmManager.cancel( this.disablePendingIntent );
				
				this.secondaryAlarmManager.cancel( this.enablePendingIntent );
				
				if ( wifiWasOn && !this.wifiController.isWifiEnabled() ) {
					this.wifiController.enableWifi();
				}
					
				this.screenOn = false;
			} else if ( intent.getAction().equals( Intent.ACTION_SCREEN_ON ) ) {
				// During a call the cancel is held back; setting screenOn stops screen-off
				// broadcasts from scheduling until the phone goes idle with the screen on.
				if ( !ConnectivityHelper.isCallActive( context ) ) {
					this.alarmManager.cancel( this.disablePendingIntent );
					
					this.secondaryAlarmManager.cancel( this.enablePendingIntent );
					
					if ( wifiWasOn && !this.wifiController.isWifiEnabled() ) {
						this.wifiController.enableWifi();
					}
					
					this.screenOn = false;
				} else {
					this.screenOn = true;
				}
			} else if ( intent.getAction().equals( Intent.ACTION_SCREEN_OFF )
					|| intent.getAction()
						.equals( "com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_CHANGED_TIMEOUTS_ACTION" )
					|| intent.getAction()
						.equals( "com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_DEACTIVATED" ) )
			{
				// Keeps the pre-call snapshot, since the cycle may have turned wifi off meanwhile.
				// A night-mode action may also arrive while the cycle has wifi off, so only a
				// screen-off refreshes it.
				if ( !screenOn && intent.getAction().equals( Intent.ACTION_SCREEN_OFF ) ) {
					wifiWasOn = this.wifiController.isWifiEnabled();
				}
				
				// Schedules only when the screen is really off, no white-listed app is running in
				// managed mode, wifi is on now, and no screen-on from a call is pending.
				if ( ConnectivityHelper.isScreenOff( context )
					&& ( !this.appsManaged || ( this.appsManaged && !this.appFilter.isAnyRunning( applicationsList ) ) )
			   		&& this.wifiController.isWifiEnabled()
			   		&& !screenOn )
			   	{
					Calendar wifiDisableTime = Calendar.getInstance();
					// The calendar only carries the elapsedRealtime value, the clock that the
					// ELAPSED_REALTIME alarm types use; adding minutes shifts it by minutes times
					// 60000 ms.
					wifiDisableTime.setTimeInMillis( SystemClock.elapsedRealtime() );
			   		
			   		Calendar wifiReenableTime = Calendar.getInstance();
					wifiReenableTime.setTimeInMillis( wifiDisableTime.getTimeInMillis() );
					// Example: with an interval of 5 and a delay of 2 minutes, the disable
					// broadcast comes at about 0, 7 and 14 minutes and the enable broadcast at
					// about 5, 12 and 19, since both repeat every 7 minutes and are inexact.
					wifiReenableTime.add( Calendar.MINUTE, this.alarmIntervalMinutes );
					
					// Wakeup alarm that repeatedly disables the wifi connection.
					this.alarmManager.setInexactRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP
							, wifiDisableTime.getTimeInMillis()
							, MobileModule.minutesToMillis( this.alarmIntervalMinutes + this.delayMinutes )
							, this.disablePendingIntent );
					
					// Alarm that turns wifi on again; it only wakes the device when wakeup alarms are enabled.
					if ( this.useWakeupAlarm ) {
						this.secondaryAlarmManager.setInexactRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP
							, wifiReenableTime.getTimeInMillis()
							, MobileModule.minutesToMillis( this.alarmIntervalMinutes + this.delayMinutes )
							, this.enablePendingIntent );	
					} else {
						// A non-wakeup alarm that comes due while the device sleeps is delivered
						// only when the device next wakes, so the enable broadcast can come later
						// than the interval.
						this.secondaryAlarmManager.setInexactRepeating( AlarmManager.ELAPSED_REALTIME
							, wifiReenableTime.getTimeInMillis()
							, MobileModule.minutesToMillis( this.alarmIntervalMinutes + this.delayMinutes )
							, this.enablePendingIntent );
					}
				}		
			} else if ( intent.getAction()
					.equals( "com.quavonor.bubble.submodule.wifi.ACTION_WIFI_DEACTIVATE_BY_SIGNAL_MODULE" ) )
			{
				// Stops the cycle without touching wifi, wifiWasOn or screenOn.
				this.alarmManager.cancel( this.disablePendingIntent );
		   		
		   		this.secondaryAlarmManager.cancel( this.enablePendingIntent );
			} else if ( intent.getAction().equals( TelephonyManager.ACTION_PHONE_STATE_CHANGED )
					&& intent.getStringExtra( TelephonyManager.EXTRA_STATE )
						.equals( TelephonyManager.EXTRA_STATE_IDLE ) )
			{
				// When a call ends with the screen on, this does what a screen-on outside a call
				// does; with the screen off, nothing is changed here. A missing state extra
				// throws, and the catch below logs it.
				if ( !ConnectivityHelper.isScreenOff( context ) ) {
					this.alarmManager.cancel( this.disablePendingIntent );
			   		
			   		this.secondaryAlarmManager.cancel( this.enablePendingIntent );
			   		
			   		if ( wifiWasOn && !this.wifiController.isWifiEnabled() ) {
						this.wifiController.enableWifi();
					}
			   		
			   		this.screenOn = false;
				}
			}
		} catch( Exception ex ) {
			// Failures are only logged, so the method returns normally and the finally block still
			// releases the wake lock.
			ex.printStackTrace();
		} finally {
			if ( this.wakeLock.isHeld() ) {
				this.wakeLock.release();
			}
		}
	}
	
	/**
	 * Enables wifi again if it was on, unregisters the broadcast receiver and cancels the alarms.
	 */
	public final void stop() {
		// Re-enables wifi only if it was on before the cycle and is disabled now.
		if ( this.wifiWasOn && this.wifiController.isWifiDisabled() ) {
			this.wifiController.enableWifi();
		}
    	
    	if ( this.wifiBroadcastReceiver != null ) {
    		this.context.unregisterReceiver( this.wifiBroadcastReceiver );
    		
    		this.registered = true;
    	}
		
		// Cancelling matches the same PendingIntents the alarms were set with, so both repeating
		// alarms stop.
		this.alarmManager.cancel( this.disablePendingIntent );
		
		this.secondaryAlarmManager.cancel( this.enablePendingIntent );
		
		this.registered = false;
	}
}
