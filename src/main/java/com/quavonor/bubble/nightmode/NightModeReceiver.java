package com.quavonor.bubble.nightmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.quavonor.bubble.BubbleService;
import com.quavonor.bubble.control.ConnectionController;
import com.quavonor.bubble.device.MobileDataController;
import com.quavonor.bubble.device.NightModeStateHelper;
import com.quavonor.bubble.device.TelephonyDataController;
import com.quavonor.bubble.device.WifiController;

/**
 * Applies and reverts one night-mode policy read from "night_mode_policy_settings": 0 airplane
 * mode, 1 mobile data, 2 changed timeouts, and any other value does nothing. State from before
 * night mode is captured on ENABLE so that DISABLE and restoreNightModeState can put it back.
 */
public final class NightModeReceiver extends BroadcastReceiver
{
	private Context context;
	
	private ConnectionController connectionController;
	
	private WifiController wifiController;
	
	private boolean airplaneModePolicy;
	
	private boolean mobileDataPolicy;
	
	private boolean changeMobileTimeouts;
	
	private boolean changeWifiTimeouts;
	
	private boolean connectionWasEnabled;
	
	private boolean wifiWasEnabled;
	
	private boolean mobileDataWasEnabled;
	
	/**
	 * Holds BubbleService.isWifiActive(), the Wi-Fi loop state. It pairs with
	 * mobileDataWasEnabled, which holds isMobileActive().
	 */
	private boolean wifiModuleWasActive;
	
	private int mobileDisconnectMinutes;
	
	private int mobileConnectMinutes;
	
	private int wifiDisconnectMinutes;
	
	private int wifiConnectMinutes;

	public NightModeReceiver(Context context,
			ConnectionController connectionController,
			WifiController wifiController)
	{
		this.context = context;
		this.connectionController = connectionController;
		this.wifiController = wifiController;
		// First snapshot. ENABLE_NIGHT_MODE reads every one again, so these values matter only if
		// DISABLE or restoreNightModeState runs before any ENABLE.
		this.connectionWasEnabled = connectionController.isConnected();
		this.wifiWasEnabled = wifiController.isWifiEnabled();
		SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(context);
		// The setting is stored as a string; the default "1" selects the mobile data policy.
		// Non-numeric text makes the constructor throw NumberFormatException.
		int policy = Integer.parseInt(preferences.getString(
			"night_mode_policy_settings", "1"));
		switch (policy)
		{
			/* Airplane mode policy. */
			case 0:
			{
				this.airplaneModePolicy = true;
				this.mobileDataPolicy = false;
				this.changeMobileTimeouts = false;
				this.changeWifiTimeouts = false;
				
				break;
			}
			
			/* Mobile data policy. */
			case 1:
			{
				this.airplaneModePolicy = false;
				this.mobileDataPolicy = true;
				this.changeMobileTimeouts = false;
				this.changeWifiTimeouts = false;
				
				break;
			}
			
			/* Change timeouts policy. */
			case 2:
			{
				this.airplaneModePolicy = false;
				this.mobileDataPolicy = false;
				// Only policy 2 reads the per-radio flags. With both flags false, ENABLE changes
				// nothing, and DISABLE only reconnects, re-enables Wi-Fi and broadcasts.
				this.changeMobileTimeouts =
					preferences.getBoolean("night_mode_change_data_timeouts_settings",
						false);
				this.changeWifiTimeouts =
					preferences.getBoolean("night_mode_change_wifi_timeouts_settings",
						false);

				break;
			}
			
			default:
			{
				this.airplaneModePolicy = false;
				this.mobileDataPolicy = false;
				this.changeMobileTimeouts = false;
				this.changeWifiTimeouts = false;
			}
		}
		
		/* If mobile data disconnection and connection timeouts
		 * need to be changed, */
		if (this.changeMobileTimeouts)
		{
			// Defaults are 15 minutes off and 1 minute on. When the flag is false the minutes stay
			// 0, and no branch passes them on.
			this.mobileDisconnectMinutes = preferences.getInt(
				"night_mode_mobile_disconnection_time_settings", 15);
			this.mobileConnectMinutes = preferences.getInt(
				"night_mode_mobile_connection_time_settings", 1);
		}
		
		/* If Wi-Fi disconnection and connection timeouts
		 * need to be changed, */
		if (this.changeWifiTimeouts)
		{
			this.wifiDisconnectMinutes = preferences.getInt(
				"night_mode_wifi_disconnection_time_settings", 15);
			this.wifiConnectMinutes = preferences.getInt(
				"night_mode_wifi_connection_time_settings", 1);
		}
		
		this.mobileDataWasEnabled = BubbleService.isMobileActive();
		this.wifiModuleWasActive = BubbleService.isWifiActive();
	}
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// Below API 10 telephony is checked with TelephonyDataController, otherwise with
		// MobileDataController.
		boolean hasTelephony;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			hasTelephony = TelephonyDataController.hasTelephony(context);
		}
		else
		{
			hasTelephony = MobileDataController.hasTelephony(context);
		}
		
		if (intent.getAction().equals(
			"com.quavonor.bubble.NightMode.ENABLE_NIGHT_MODE"))
		{
			try
			{
				// Check device phone state.
				if (hasTelephony)
				{
					// Without telephony connectionWasEnabled is forced false, so DISABLE never
					// calls connect().
					connectionWasEnabled = this.connectionController
						.isConnected();
				}
				else
				{
					connectionWasEnabled = false;
				}
				
				this.wifiWasEnabled = this.wifiController.isWifiEnabled();
				
				// Wait a second before reading the service state.
				Thread.sleep(1000);
				
				// These reads come after the one-second sleep. Each policy branch below reads them
				// again before acting.
				this.mobileDataWasEnabled = BubbleService.isMobileActive();
				
				this.wifiModuleWasActive = BubbleService.isWifiActive();
				
				/* If the "airplane mode policy" is being used, */
				if (this.airplaneModePolicy)
				{
					/* check if airplane mode is not enabled already. */
					if (!NightModeStateHelper.isAirplaneModeOn(context))
					{
						/* Stop mobile and Wi-Fi internet. */
						
						if (BubbleService.isMobileActive()
								&& BubbleService.isWifiActive())
						{
							// The stop call must match the loops that are running: both, only
							// mobile, or only Wi-Fi. If airplane mode is already on, nothing is
							// stopped and the snapshot above stands.
							BubbleService.stopMobileWifi();
						}
						else if (BubbleService.isMobileActive())
						{
							BubbleService.stopMobile();
						}
						else if (BubbleService.isWifiActive())
						{
							BubbleService.stopWifi();
						}
						
						// Check Wi-Fi state.
						wifiWasEnabled = this.wifiController.isWifiEnabled();
						
						// And disable Wi-Fi too.
						wifiController.disableWifi();
						
						// Check device phone state.
						if (hasTelephony)
						{
							connectionWasEnabled = this.connectionController
								.isConnected();
							
							/* And disconnect from the networks. */
							this.connectionController.disconnect();
						}
						else
						{
							connectionWasEnabled = false;
						}
						
						// The airplane-mode setting lives in Settings.System below API 17 and in
						// Settings.Global from 17 on.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
						{
							Settings.System.putInt(context.getContentResolver(),
				                Settings.System.AIRPLANE_MODE_ON, 1);
						}
						else
						{
							Settings.Global.putInt(context.getContentResolver(),
				                Settings.Global.AIRPLANE_MODE_ON, 1);
						}
						
		                // Announces the change with state=true; only receivers holding
		                // SEND_BROADCAST_INTENTS get it.
		                Intent intento = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		                intento.putExtra("state", true);
		                context.sendBroadcast(intento,
	                		"com.quavonor.bubble.permission.SEND_BROADCAST_INTENTS");
					}
				}
				/* If the "mobile data" policy is being used, */
				else if (this.mobileDataPolicy)
				{
					this.mobileDataWasEnabled = BubbleService.isMobileActive();
					
					this.wifiModuleWasActive = BubbleService.isWifiActive();
					
					// Every mobile-data branch re-reads Wi-Fi state, disables Wi-Fi and, with
					// telephony, disconnects. The branches differ only in which BubbleService
					// loops are stopped first.
					if (this.mobileDataWasEnabled && this.wifiModuleWasActive)
					{
						/* Stop mobile and Wi-Fi internet. */
						BubbleService.stopMobileWifi();

						// Check Wi-Fi state.
						wifiWasEnabled = this.wifiController.isWifiEnabled();
						
						// And disable Wi-Fi too.
						wifiController.disableWifi();
						
						// Check device phone state.
						if (hasTelephony)
						{
							connectionWasEnabled = this.connectionController
								.isConnected();
							
							/* And disconnect from the networks. */
							this.connectionController.disconnect();
						}
						else
						{
							connectionWasEnabled = false;
						}
					}
					else if (this.mobileDataWasEnabled)
					{
						/* Stop mobile internet. */
						BubbleService.stopMobile();

						// Check Wi-Fi state.
						wifiWasEnabled = this.wifiController.isWifiEnabled();
						
						// And disable Wi-Fi too.
						wifiController.disableWifi();
						
						// Check device phone state.
						if (hasTelephony)
						{
							connectionWasEnabled = this.connectionController
								.isConnected();
							
							/* And disconnect from the networks. */
							this.connectionController.disconnect();
						}
						else
						{
							connectionWasEnabled = false;
						}
					}
					else if (this.wifiModuleWasActive)
					{
						/* Stop Wi-Fi internet. */
						BubbleService.stopWifi();

						// Check Wi-Fi state.
						wifiWasEnabled = this.wifiController.isWifiEnabled();
						
						// And disable Wi-Fi too.
						wifiController.disableWifi();
						
						// Check device phone state.
						if (hasTelephony)
						{
							connectionWasEnabled = this.connectionController
								.isConnected();
							
							/* And disconnect from the networks. */
							this.connectionController.disconnect();
						}
						else
						{
							connectionWasEnabled = false;
						}
					}
					else
					{
						// Check Wi-Fi state.
						wifiWasEnabled = this.wifiController.isWifiEnabled();
						
						// And disable Wi-Fi too.
						wifiController.disableWifi();
						
						// Check device phone state.
						if (hasTelephony)
						{
							connectionWasEnabled = this.connectionController
								.isConnected();
							
							/* And disconnect from the networks. */
							this.connectionController.disconnect();
						}
						else
						{
							connectionWasEnabled = false;
						}
					}
				}
				/* If the "change timeouts" policy is being used,
				 * while both, mobile and Wi-Fi, settings were changed, */
				else if (changeMobileTimeouts && this.changeWifiTimeouts)
				{
					this.mobileDataWasEnabled = BubbleService.isMobileActive();
					
					this.wifiModuleWasActive = BubbleService.isWifiActive();
					
					// Each timeouts branch stops the running loops, starts them again with the
					// night minutes, then broadcasts NIGHT_MODE_CHANGED_TIMEOUTS_ACTION.
					final Intent alarmChangedIntent;
					
					alarmChangedIntent = new Intent("com.quavonor.bubble" +
						".alarmreceivers.night.NightModeAlarmReceiver." +
						"NIGHT_MODE_CHANGED_TIMEOUTS_ACTION");
					
					// setPackage keeps delivery inside this app. From API 16,
					// FLAG_RECEIVER_FOREGROUND marks the broadcast as foreground.
					alarmChangedIntent.setPackage(context.getPackageName());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						alarmChangedIntent.addFlags(Intent.
							FLAG_RECEIVER_FOREGROUND);
					}
					
					if (this.mobileDataWasEnabled && this.wifiModuleWasActive)
					{
						BubbleService.stopMobileWifi();
					}
					else if (this.mobileDataWasEnabled)
					{
						BubbleService.stopMobile();
					}
					else if (this.wifiModuleWasActive)
					{
						BubbleService.stopWifi();
					}
					
					// Argument order is Wi-Fi connect, Wi-Fi disconnect, mobile connect, mobile
					// disconnect. With the defaults this is 1, 15, 1, 15.
					BubbleService.startMobileWifi(context,
						this.wifiConnectMinutes, this.wifiDisconnectMinutes,
						this.mobileConnectMinutes, this.mobileDisconnectMinutes);
					
					/* And send the intent that will support
					 * the reload of the service. */
					context.sendBroadcast(alarmChangedIntent,
						"com.quavonor.bubble.permission." +
		            		"SEND_BROADCAST_INTENTS");
				}
				/* If the "change timeouts" policy is being used,
				 * while only the mobile settings were changed, */
				else if (changeMobileTimeouts)
				{
					this.mobileDataWasEnabled = BubbleService.isMobileActive();
					
					this.wifiModuleWasActive = BubbleService.isWifiActive();
					
					final Intent alarmChangedIntent;
					
					alarmChangedIntent = new Intent("com.quavonor.bubble" +
						".alarmreceivers.night.NightModeAlarmReceiver." +
						"NIGHT_MODE_CHANGED_TIMEOUTS_ACTION");
					
					alarmChangedIntent.setPackage(context.getPackageName());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						alarmChangedIntent.addFlags(Intent.
							FLAG_RECEIVER_FOREGROUND);
					}
					
					// When only mobile runs there is no stop call; if Wi-Fi ran, it stays stopped
					// and only the mobile loop is started.
					if (this.mobileDataWasEnabled && this.wifiModuleWasActive)
					{
						/* Stop mobile and Wi-Fi internet. */
						BubbleService.stopMobileWifi();
					}
					else if (this.wifiModuleWasActive)
					{
						/* Stop only Wi-Fi internet. */
						BubbleService.stopWifi();
					}
					
					// Only the mobile minutes are passed here, because the Wi-Fi minutes were
					// never read under this flag.
					BubbleService.startMobile(context,
						this.mobileConnectMinutes,
						this.mobileDisconnectMinutes);
					
					/* And send the intent that will support
					 * the reload of the service. */
					context.sendBroadcast(alarmChangedIntent,
						"com.quavonor.bubble.permission." +
		            		"SEND_BROADCAST_INTENTS");
				}
				/* If the "change timeouts" policy is being used,
				 * while only the Wi-Fi settings were changed, */
				else if (this.changeWifiTimeouts)
				{
					this.mobileDataWasEnabled = BubbleService.isMobileActive();
					
					this.wifiModuleWasActive = BubbleService.isWifiActive();
					
					final Intent alarmChangedIntent;
					
					alarmChangedIntent = new Intent("com.quavonor.bubble" +
						".alarmreceivers.night.NightModeAlarmReceiver." +
						"NIGHT_MODE_CHANGED_TIMEOUTS_ACTION");
					
					alarmChangedIntent.setPackage(context.getPackageName());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						alarmChangedIntent.addFlags(Intent.
							FLAG_RECEIVER_FOREGROUND);
					}
					
					// When both ran, only Wi-Fi is started again with the night minutes; the
					// mobile loop stays stopped.
					if (this.mobileDataWasEnabled && this.wifiModuleWasActive)
					{
						/* Stop mobile and Wi-Fi internet. */
						BubbleService.stopMobileWifi();
						
						BubbleService.startWifi(context,
							this.wifiConnectMinutes,
							this.wifiDisconnectMinutes);
					}
					else if (this.wifiModuleWasActive)
					{
						/* Start Wi-Fi internet with the new timeouts. */
						BubbleService.startWifi(context,
							this.wifiConnectMinutes,
							this.wifiDisconnectMinutes);
					}
					else if (this.mobileDataWasEnabled)
					{
						/* Stop Mobile internet. */
						BubbleService.stopMobile();
						
						BubbleService.startWifi(null, this.wifiConnectMinutes,
							this.wifiDisconnectMinutes);
					}
					else
					{
						/* Start Wi-Fi internet with the new timeouts. */
						BubbleService.startWifi(context,
							this.wifiConnectMinutes,
							this.wifiDisconnectMinutes);
					}
					
					/* And send the intent that will support
					 * the reload of the service. */
					context.sendBroadcast(alarmChangedIntent,
						"com.quavonor.bubble.permission." +
		            		"SEND_BROADCAST_INTENTS");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (intent.getAction().equals(
			"com.quavonor.bubble.NightMode.DISABLE_NIGHT_MODE"))
		{
			// Reconnect only if it was connected at ENABLE, the device has telephony, and it is
			// disconnected now.
			try
			{
				/* If the device is compatible with a phone and
				 * was conected before the night mode enable, */
				if ((this.connectionWasEnabled && hasTelephony
						&& !this.connectionController.isConnected()))
				{
					/* Enable connection. */
					this.connectionController.connect();
				}
				
				/* If Wi-Fi was enabled before the night mode enabling,
				 * and if it's currently disabled, */
				if (wifiWasEnabled && !this.wifiController.isWifiEnabled())
				{
					/* Re-enable Wi-Fi. */
					this.wifiController.enableWifi();
				}
				
				// NIGHT_MODE_DEACTIVATED is broadcast after every policy's restore, including when
				// no policy applied.
				final Intent alarmChangedIntent;
				
				alarmChangedIntent = new Intent(
					"com.quavonor.bubble.alarmreceivers.night" +
		    		".NightModeAlarmReceiver.NIGHT_MODE_DEACTIVATED");
				
				alarmChangedIntent.setPackage(context.getPackageName());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					alarmChangedIntent.addFlags(Intent.
						FLAG_RECEIVER_FOREGROUND);
				}
				
				
				/* If the "airplane mode policy" is being used, */
				if (this.airplaneModePolicy)
				{
					// If airplane mode was already turned off, the loops are not resumed either.
					if (NightModeStateHelper.isAirplaneModeOn(context))
					{
						// The loops resume from the snapshot taken at ENABLE: both through
						// ensureMobileWifiRunning, otherwise only the one that ran.
						if (mobileDataWasEnabled && wifiModuleWasActive)
						{
							BubbleService.ensureMobileWifiRunning(context);
						}
						else if (this.mobileDataWasEnabled)
						{
							BubbleService.resumeMobile();
						}
						else if (this.wifiModuleWasActive)
						{
							BubbleService.resumeWifi();
						}
						
						/* Disable airplane mode. */
						NightModeStateHelper.disableAirplaneMode(context);
					}
				}
				/* If the "mobile data policy" is being used, */
				else if (this.mobileDataPolicy)
				{
					if (mobileDataWasEnabled && wifiModuleWasActive)
					{
						BubbleService.ensureMobileWifiRunning(context);
					}
					else if (this.mobileDataWasEnabled)
					{
						BubbleService.resumeMobile();
					}
					else if (this.wifiModuleWasActive)
					{
						BubbleService.resumeWifi();
					}
				}
				/* If the "change timeouts" policy is being used, while
				 * both, mobile and Wi-Fi, settings were changed, */
				else if (this.changeMobileTimeouts
						&& this.changeWifiTimeouts)
				{
					if (mobileDataWasEnabled && wifiModuleWasActive)
					{
						BubbleService.reloadMobileWifi(context);
					}
					else if (this.mobileDataWasEnabled)
					{
						BubbleService.reloadMobile(context);
					}
					else if (this.wifiModuleWasActive)
					{
						BubbleService.reloadWifi(context);
					}
					else
					{
						// Even when neither loop ran before, both are reloaded.
						BubbleService.reloadMobileWifi(context);
					}
				}
				/* If the "change timeouts" policy is being used, while
				 * only the mobile settings were changed, */
				else if (this.changeMobileTimeouts)
				{
					// Order matters: reload applies the settings, stopMobile ends that loop, then
					// ensureMobileWifiRunning brings the pair back.
					if (mobileDataWasEnabled && wifiModuleWasActive)
					{
						BubbleService.reloadMobile(context);
						/* So after it's reactivation disable it. */
						BubbleService.stopMobile();
						
						BubbleService.ensureMobileWifiRunning(
							context);
					}
					else if (this.wifiModuleWasActive)
					{
						BubbleService.reloadMobile(context);
						
						/* So after it's reactivation disable 
						 * mobile internet. */
						BubbleService.stopMobile();
						
						/* And resume Wi-Fi internet. */
						BubbleService.resumeWifi();
					}
					else if (this.mobileDataWasEnabled)
					{
						/* And resume service with the current settings. */
						BubbleService.reloadMobile(context);
					}
					else
					{
						// Reload to save the new settings before turning
						// off.
						BubbleService.reloadMobile(context);
						
						/* And disable service. */
						BubbleService.stopMobile();
					}
				}
				/* If the "change timeouts" policy is being used, while
				 * only the Wi-Fi settings were changed, */
				else if (this.changeWifiTimeouts)
				{
					if (mobileDataWasEnabled && wifiModuleWasActive)
					{
						BubbleService.reloadWifi(context);
						/* So after it's reactivation disable it. */
						BubbleService.stopWifi();
						
						BubbleService.ensureMobileWifiRunning(
							context);
					}
					else if (this.wifiModuleWasActive)
					{
						/* So after reactivation resume service with the
						 * current settings. */
						BubbleService.reloadWifi(context);
					}
					else if (this.mobileDataWasEnabled)
					{
						BubbleService.reloadWifi(context);
						/* So after reactivation disable service. */
						BubbleService.stopWifi();
						
						/* And resume mobile internet instead. */
						BubbleService.resumeMobile();
					}
					else
					{
						// Reload to save the new settings before turning
						// off.
						BubbleService.reloadWifi(context);
						
						/* And disable service. */
						BubbleService.stopWifi();
					}
				}
				
				context.sendBroadcast(alarmChangedIntent,
					"com.quavonor.bubble.permission." +
	            		"SEND_BROADCAST_INTENTS");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Restores without BubbleService calls or broadcasts: turns airplane mode off, or reconnects
	 * mobile and Wi-Fi from the saved flags. Under the changed-timeouts policy there is nothing to
	 * restore.
	 */
	public final void restoreNightModeState()
	{
		if (this.airplaneModePolicy)
		{
			if (NightModeStateHelper.isAirplaneModeOn(context))
			{
				/* Disable airplane mode. */
				NightModeStateHelper.disableAirplaneMode(context);
			}
		}
		else if (this.mobileDataPolicy)
		{
			// Uses the flags from the latest ENABLE broadcast, or from the constructor if none has
			// arrived.
			if (this.connectionWasEnabled && this.wifiWasEnabled)
			{
				/* Connect the phone. */
				this.connectionController.connect();
				
				/* And re-enable Wi-Fi. */
				this.wifiController.enableWifi();
			}
			else if (this.connectionWasEnabled)
			{
				this.connectionController.connect();
			}
			else if (this.wifiWasEnabled)
			{
				this.wifiController.enableWifi();
			}
		}
	}
}
