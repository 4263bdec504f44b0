/*
 * Switches mobile data on and off on a schedule by handing stored timing settings to a
 * DataModuleReceiver. The constructor reads the settings, picks a data controller by API level and
 * tries to build a Wi-Fi sleep policy. start builds the receiver, registers it for screen, Wi-Fi,
 * phone and night-mode broadcasts, and keeps Wi-Fi awake. stop undoes both.
 */
package com.quavonor.bubble.modules;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.quavonor.bubble.control.ConnectionController;
import com.quavonor.bubble.device.MobileDataController;
import com.quavonor.bubble.device.TelephonyDataController;
import com.quavonor.bubble.receiver.data.DataModuleReceiver;
import com.quavonor.bubble.receivers.WifiSleepPolicy;

public final class MobileModule 
{
	private int connectTime;
	private int disconnectTime;
	private Context context;
	private DataModuleReceiver receiver;
	public boolean running = false;
	private ConnectionController connectivity;
	private WifiSleepPolicy sleepPolicy;
	private int allowance;
	private boolean wakeupEnabled;

	public MobileModule(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		disconnectTime = prefs.getInt("mobile_disconnection_time_settings", 15);
		connectTime = prefs.getInt("mobile_connection_time_settings", 1);
		allowance = Integer.parseInt(prefs.getString("mobile_allowance_settings", "1"));
		wakeupEnabled = prefs.getBoolean("wakeup_settings", true);
		// Below API 10 the telephony-based controller is used; from API 10 on, the
		// MobileDataController is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) 
			connectivity = new TelephonyDataController(context);
		else
			connectivity = new MobileDataController(context);
		this.context = context;
		try 
		{
			sleepPolicy = new WifiSleepPolicy(context); 
		} 
		catch (Settings.SettingNotFoundException exception)
		{

		}
	}

	/**
	 * Casting to long before multiplying keeps large values from overflowing int. For example, 15
	 * minutes gives 15 * 60 * 1000 = 900000 ms, while in int arithmetic anything above 35791
	 * minutes would wrap.
	 */
	public static long minutesToMillis(int minutes)
	{
		return ((long)minutes) * 60 * 1000;
	}

	public final void start()
	{
		running = true;
		// The receiver copies the current times, so setTimes takes effect only on the next start.
		receiver = new DataModuleReceiver(context, connectivity, disconnectTime, connectTime, allowance, wakeupEnabled);

		IntentFilter screenFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
		// Both night-mode actions are accepted only from senders holding SEND_BROADCAST_INTENTS;
		// screen, wifi and phone actions use the open screen filter.
		IntentFilter deactivatedFilter = new IntentFilter("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_CHANGED_TIMEOUTS_ACTION");
		screenFilter.addAction("android.intent.action.USER_PRESENT"); 
		screenFilter.addAction("android.intent.action.SCREEN_ON");
		screenFilter.addAction("android.net.wifi.STATE_CHANGE"); 
		deactivatedFilter.addAction("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_DEACTIVATED");
		screenFilter.addAction("android.intent.action.PHONE_STATE");   

		context.registerReceiver(receiver, deactivatedFilter, "com.quavonor.bubble.permission.SEND_BROADCAST_INTENTS", null);
		context.registerReceiver(receiver, screenFilter);
		receiver.register();

		if (sleepPolicy != null) 
			sleepPolicy.keepWifiAwake();
	}

	public final void stop() 
	{
		running = false;        
		if (receiver != null) 
		{
			receiver.unregister();
			// One unregisterReceiver call removes the receiver from both registrations made in
			// start.
			context.unregisterReceiver(receiver);
		}
		if (sleepPolicy != null) 
			sleepPolicy.restoreSleepPolicy();
	}

	public final void setTimes(int onTime, int offTime) 
	{
		// Only the fields change; a running receiver keeps the times it was built with.
		connectTime = onTime;
		disconnectTime = offTime;
	}
}
