/*
 * Controls screen brightness through one of two receivers, chosen by a stored policy. Policy 0
 * applies a fixed dim level; policy 1 adjusts between a minimum and maximum level on screen-on and
 * screen-off broadcasts. The constructor reads only the levels the policy needs and picks a
 * brightness controller by API level. start creates and begins the receiver, and stop ends it.
 */
package com.quavonor.bubble.modules;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.quavonor.bubble.control.ActionHandler;
import com.quavonor.bubble.control.StateListener;
import com.quavonor.bubble.device.AdaptiveBrightnessController;
import com.quavonor.bubble.device.SimpleBrightnessController;
import com.quavonor.bubble.receiver.brightness.BrightnessReceiver;
import com.quavonor.bubble.receiver.brightness.ScreenDimReceiver;

public final class BrightnessModule 
{
	private Context context;
	private ActionHandler receiver;
	private IntentFilter filter;
	private StateListener brightnessHelper;
	private SharedPreferences prefs;
	private int policy;
	public boolean running = false;
	private int staticLevel;
	private int maxLevel;
	private int minLevel;

	public BrightnessModule(Context context, Context prefsContext, Application application)
	{
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		policy = Integer.parseInt(prefs.getString("brightness_policy_settings", "0"));
		// Levels for the policy not in use stay 0. A policy other than 0 or 1 reads no levels, and
		// start then creates no receiver.
		if (policy == 1) 
		{
			minLevel = prefs.getInt("brightness_minimum_value_settings", 30);
			maxLevel = prefs.getInt("brightness_maximum_value_settings", 70);
		} 
		else if (policy == 0) 
		{
			staticLevel = prefs.getInt("brightness_static_value_settings", 50);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
		{
			brightnessHelper = new AdaptiveBrightnessController(context, prefsContext, application);
		} 
		else 
		{
			// If the setting is missing, the exception is swallowed and brightnessHelper stays
			// null; that null is what policy 1 hands to BrightnessReceiver.
			try 
			{
				brightnessHelper = new SimpleBrightnessController(context, prefsContext, application);
			}
			catch (Settings.SettingNotFoundException exception) 
			{

			}
		}

		filter = new IntentFilter("android.intent.action.SCREEN_OFF");
		filter.addAction("android.intent.action.SCREEN_ON");
		running = true;
	}

	public final void start()
	{
		if (policy == 0)
		{
			// ScreenDimReceiver is only begun, never registered with the context, which is why
			// stop unregisters only a BrightnessReceiver.
			receiver = new ScreenDimReceiver(context, staticLevel);
			receiver.begin();		
		}
		else if (policy == 1)
		{
			receiver = new BrightnessReceiver(context, brightnessHelper, minLevel,
					maxLevel);
			context.registerReceiver((BroadcastReceiver) receiver, filter);
			receiver.begin();		
		}

		running = true;
	}

	public final void stop() 
	{
		if (receiver != null) 
		{
			receiver.end();
			if (receiver instanceof BrightnessReceiver)
			{
				context.unregisterReceiver((BroadcastReceiver) receiver);
			}
		}
		running = false;
	}
}
