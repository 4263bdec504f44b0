/*
 * Runs one Wi-Fi and mobile-data policy. The constructor takes a snapshot of the preferences and
 * builds the Wi-Fi and data controllers. start() registers the receiver chosen by
 * wifi_policy_settings together with the optional signal, airplane and location receivers, and
 * stop() takes them all down again. Each policy receiver is registered twice, once on a
 * permission-protected filter for night-mode actions and once on an open filter for screen, phone
 * and Wi-Fi actions, and then has its own register() called. start() and stop() must be called as
 * a pair.
 */
package com.quavonor.bubble.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.quavonor.bubble.control.ConnectionController;
import com.quavonor.bubble.device.MobileDataController;
import com.quavonor.bubble.device.TelephonyDataController;
import com.quavonor.bubble.device.WifiController;
import com.quavonor.bubble.receiver.connectivity.CombinedModuleReceiver;
import com.quavonor.bubble.receiver.connectivity.ConnectivitySwitchReceiver;
import com.quavonor.bubble.receivers.AirplaneModeReceiver;
import com.quavonor.bubble.receivers.CombinedOffReceiver;
import com.quavonor.bubble.receivers.CombinedOnReceiver;
import com.quavonor.bubble.receivers.LocationWifiReceiver;
import com.quavonor.bubble.receivers.WifiSignalReceiver;
import com.quavonor.bubble.receivers.WifiSleepPolicy;

/**
 * Applies wifi_policy_settings 0 to 3, each with its own receiver, plus optional signal, airplane
 * and location receivers. All settings are read once in the constructor.
 */
public final class MobileWifiModule
{
	private int connectTime;
	private int disconnectTime;
	private Context context;
	/**
	 * The open filter, rebuilt on every start() for the chosen policy.
	 */
	private IntentFilter screenFilter;
	private IntentFilter deactivatedFilter;
	/**
	 * Set by start() and cleared by stop(); nothing in this class reads it, so it only reports
	 * state to callers.
	 */
	public boolean running = false;
	/**
	 * The policy receiver, shared by both registrations in start(); it stays null for a policy
	 * outside 0 to 3.
	 */
	private BroadcastReceiver receiver;
	private int policy;
	private WifiController wifiController;
	/**
	 * One instance, shared by whichever policy receiver start() builds.
	 */
	private ConnectionController connectivity;
	private BroadcastReceiver rssiReceiver;
	private BroadcastReceiver airplaneReceiver;
	private BroadcastReceiver locationReceiver;
	private SharedPreferences prefs;
	private int mobileDisconnectTime;
	private int mobileConnectTime;
	private WifiSleepPolicy sleepPolicy;
	private boolean signalCheck;
	private int signalRange;
	private int allowance;
	private boolean wakeupEnabled;
	private boolean airplaneMode;
	private boolean locationCheck;

	public MobileWifiModule(Context context) 
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The policy is stored as a string, so a value that is not a whole number makes the
		// constructor throw NumberFormatException; the default "0" selects CombinedOffReceiver.
		policy = Integer.parseInt(prefs.getString("wifi_policy_settings", "0"));
		// The Wi-Fi pair, default 15 and 1, reaches only the policy 2 receiver; the mobile pair
		// below, with the same defaults, goes to every policy receiver.
		disconnectTime = prefs.getInt("wifi_disconnection_time_settings", 15);
		connectTime = prefs.getInt("wifi_connection_time_settings", 1);
		mobileDisconnectTime = prefs.getInt("mobile_disconnection_time_settings", 15);
		mobileConnectTime = prefs.getInt("mobile_connection_time_settings", 1);
		this.context = context;
		// Passed to every policy receiver as its last argument.
		wakeupEnabled = prefs.getBoolean("wakeup_settings", true);
		wifiController = new WifiController(context); 
		// The API level picks which data controller is used as the ConnectionController.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) 
			connectivity = new TelephonyDataController(context);
		else
			connectivity = new MobileDataController(context);
		signalCheck = prefs.getBoolean("wifi_signal_check_settings", false);
		// signalRange is read only when the check is on; otherwise it stays 0 and goes unused,
		// since no signal receiver is created.
		if (signalCheck) 
			signalRange = prefs.getInt("wifi_signal_disconnection_range", 5);
		// When on, start() adds AirplaneModeReceiver, which switches Wi-Fi back on when airplane
		// mode comes on.
		airplaneMode = prefs.getBoolean("wifi_active_airplane_settings", false);
		locationCheck = prefs.getBoolean("wifi_location_settings", false);
		// If the sleep-policy setting cannot be read, sleepPolicy stays null, and start() and
		// stop() skip it.
		try 
		{
			sleepPolicy = new WifiSleepPolicy(context);
		} 
		catch (Settings.SettingNotFoundException exception)
		{

		}
		// Stored as a string preference, so it is parsed; the default is 1.
		allowance = Integer.parseInt(prefs.getString("mobile_allowance_settings", "1"));
	}

	/**
	 * The sleep policy comes first, then the policy receiver, then the signal, airplane and
	 * location receivers; stop() takes the receivers down in the same order and restores the sleep
	 * policy last.
	 */
	public final void start()
	{
		running = true;
		// Wifi is kept awake before any receiver registers, and stop() restores the sleep policy
		// last.
		if (sleepPolicy != null) 
			sleepPolicy.keepWifiAwake();
		// A policy outside 0 to 3 leaves receiver null, so only the optional receivers run.
		switch (policy)
		{
			case 0:
				// Under policy 0 the open filter takes screen off, user present, screen on and
				// phone state; the protected filter takes night mode deactivated and the
				// timeouts-changed action.
				screenFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
				deactivatedFilter = new IntentFilter("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_DEACTIVATED");
				screenFilter.addAction("android.intent.action.USER_PRESENT"); 
				screenFilter.addAction("android.intent.action.SCREEN_ON"); 
				screenFilter.addAction("android.intent.action.PHONE_STATE"); 
				deactivatedFilter.addAction("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_CHANGED_TIMEOUTS_ACTION");
				// Gets the mobile times, allowance and wake-up flag, but not the Wi-Fi connect and
				// disconnect times.
				receiver = new CombinedOffReceiver(context, connectivity, wifiController, mobileDisconnectTime, mobileConnectTime, allowance, wakeupEnabled);
				// Night-mode actions are accepted only from senders holding
				// SEND_BROADCAST_INTENTS; screen and phone actions use a second, open registration
				// of the same receiver.
				context.registerReceiver(receiver, deactivatedFilter, "com.quavonor.bubble.permission.SEND_BROADCAST_INTENTS", null);
				context.registerReceiver(receiver, screenFilter);
				((CombinedOffReceiver)receiver).register();
				break;
			// Policy 1 uses the same filters as policy 0 and differs only in building a
			// CombinedOnReceiver.
			case 1:
				screenFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
				deactivatedFilter = new IntentFilter("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_DEACTIVATED");
				screenFilter.addAction("android.intent.action.USER_PRESENT");
				screenFilter.addAction("android.intent.action.SCREEN_ON");
				screenFilter.addAction("android.intent.action.PHONE_STATE");  
				deactivatedFilter.addAction("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_CHANGED_TIMEOUTS_ACTION");
				receiver = new CombinedOnReceiver(context, connectivity, wifiController, mobileDisconnectTime, mobileConnectTime, allowance, wakeupEnabled);
				context.registerReceiver(receiver, deactivatedFilter, "com.quavonor.bubble.permission.SEND_BROADCAST_INTENTS", null);
				context.registerReceiver(receiver, screenFilter);
				((CombinedOnReceiver)receiver).register();
				break;
			// Only policy 2 gets the wifi connect and disconnect times, and only it listens for
			// wifi state and the signal-module deactivate action.
			case 2:
				screenFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
				deactivatedFilter = new IntentFilter("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_DEACTIVATED");
				screenFilter.addAction("android.intent.action.SCREEN_ON"); 
				screenFilter.addAction("android.intent.action.USER_PRESENT"); 
				screenFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED"); 
				screenFilter.addAction("com.quavonor.bubble.submodule.wifi.ACTION_WIFI_DEACTIVATE_BY_SIGNAL_MODULE");
				screenFilter.addAction("android.intent.action.PHONE_STATE");  
				deactivatedFilter.addAction("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_CHANGED_TIMEOUTS_ACTION");
				// With the defaults this receiver gets mobile 15 and 1 followed by Wi-Fi 15 and 1,
				// the only receiver given both pairs.
				receiver = new ConnectivitySwitchReceiver(context, connectivity, wifiController, mobileDisconnectTime, mobileConnectTime, disconnectTime, connectTime, allowance, wakeupEnabled);
				context.registerReceiver(receiver, deactivatedFilter, "com.quavonor.bubble.permission.SEND_BROADCAST_INTENTS", null);
				context.registerReceiver(receiver, screenFilter);
				((ConnectivitySwitchReceiver)receiver).register();
				break;
			// Policy 3 watches wifi connection changes instead of screen on, and its protected
			// filter takes WIFI_DISABLED instead of NIGHT_MODE_DEACTIVATED.
			case 3:
				screenFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
				// Neither filter lists NIGHT_MODE_DEACTIVATED, so the policy 3 receiver never
				// hears that action through these registrations.
				deactivatedFilter = new IntentFilter("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_CHANGED_TIMEOUTS_ACTION");
				screenFilter.addAction("android.intent.action.USER_PRESENT"); 
				screenFilter.addAction("android.net.wifi.STATE_CHANGE");
				screenFilter.addAction("android.intent.action.PHONE_STATE");   
				deactivatedFilter.addAction("com.quavonor.bubble.modules.CombinedDataModule.WIFI_DISABLED");
				receiver = new CombinedModuleReceiver(context, connectivity, wifiController, mobileDisconnectTime, mobileConnectTime, allowance, wakeupEnabled);
				context.registerReceiver(receiver, deactivatedFilter, "com.quavonor.bubble.permission.SEND_BROADCAST_INTENTS", null);
				context.registerReceiver(receiver, screenFilter);
				((CombinedModuleReceiver)receiver).register();

				break;
		}

		// Listens only for RSSI changes and works on the same wifiController as the policy
		// receiver.
		if (signalCheck) 
		{
			rssiReceiver = new WifiSignalReceiver(context, wifiController, signalRange);
			context.registerReceiver(rssiReceiver, new IntentFilter("android.net.wifi.RSSI_CHANGED"));
		}
		if (airplaneMode)
		{
			airplaneReceiver = new AirplaneModeReceiver(wifiController);  
			// This action string is the value of Intent.ACTION_AIRPLANE_MODE_CHANGED, the action
			// AirplaneModeReceiver checks for.
			context.registerReceiver(airplaneReceiver, new IntentFilter("android.intent.action.AIRPLANE_MODE"));
		}
		// The location receiver is started before it registers, and stop() stops it before
		// unregistering.
		if (locationCheck)
		{
			locationReceiver = new LocationWifiReceiver(context, wifiController);  
			((LocationWifiReceiver) locationReceiver).begin();
			// This action string is the value of WifiManager.NETWORK_STATE_CHANGED_ACTION.
			context.registerReceiver(locationReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
		}
	}

	/**
	 * Expects start() to have run first, since for policies 0 to 3 receiver is cast and used as
	 * start() left it.
	 */
	public final void stop() 
	{
		running = false;
		// The receiver's own unregister() runs before unregisterReceiver, the reverse of start(),
		// which registers first and then calls register().
		if (policy == 0) 
		{
			((CombinedOffReceiver)receiver).unregister();
		} 
		else if (policy == 1)
		{
			((CombinedOnReceiver)receiver).unregister();
		} 
		else if (policy == 2)
		{
			((ConnectivitySwitchReceiver)receiver).unregister();
		} 
		else if (policy == 3)
		{
			((CombinedModuleReceiver)receiver).unregister();
		}
		if (receiver != null) 
		{
			// One call removes both registrations made in start(), because unregisterReceiver
			// drops the receiver from every filter.
			context.unregisterReceiver(receiver);
		}
		// Null unless its flag was on when start() ran, so a receiver that was never registered is
		// never unregistered.
		if (rssiReceiver != null) 
		{
			context.unregisterReceiver(rssiReceiver);
		}
		if (airplaneReceiver != null) 
		{
			context.unregisterReceiver(airplaneReceiver);
		}
		if (locationReceiver != null) 
		{
			((LocationWifiReceiver) locationReceiver).end();
			context.unregisterReceiver(locationReceiver);
		}
		// Restored last, so Wi-Fi keeps its awake policy until every receiver is gone.
		if (sleepPolicy != null)
			sleepPolicy.restoreSleepPolicy();
	}

	/**
	 * Receivers get the times only when start() builds them, so new values apply after the next
	 * stop() and start().
	 */
	public final void setTimes(int onTime, int offTime, int mobileOnTime, int mobileOffTime)
	{
		connectTime = onTime;
		disconnectTime = offTime;
		mobileConnectTime = mobileOnTime;
		mobileDisconnectTime = mobileOffTime;
	}
}
