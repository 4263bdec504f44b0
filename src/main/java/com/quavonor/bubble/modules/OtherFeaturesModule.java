/*
 * Pauses and resumes the service in response to power and USB broadcasts, depending on the
 * "power_settings" preference, which is read on every broadcast. Mode 0 reacts to power, mode 1 to
 * USB, and the default 2 to neither. Pause and resume commands go out as local broadcasts within
 * the app's process. A preference flag for each trigger records that this receiver caused the
 * pause, so a disconnect resumes the service only if that same trigger paused it.
 */
package com.quavonor.bubble.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.quavonor.bubble.BubbleService;

/**
 * Pauses the service when power (mode 0) or USB (mode 1) gets connected and
 * starts it over when it gets disconnected again.
 */
public class OtherFeaturesModule extends BroadcastReceiver {
  /**
   * Refreshed at the start of every onReceive, so a value from an earlier broadcast is never used.
   */
  private int powerMode;
  
  @Override
  public void onReceive(final Context context, final Intent intent) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    this.powerMode = Integer.parseInt(preferences.getString("power_settings", "2"));
    if (intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED"))
	{
      if ( (!BubbleService.isSuspended()) && (this.powerMode == 0) )
      {
        Intent commandIntent = new Intent("com.quavonor.bubble.PAUSE_SERVICE");
        // FLAG_RECEIVER_FOREGROUND exists only from API 16, so older devices send the intent
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          commandIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(commandIntent);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("com.quavonor.bubble.modules.OtherFeaturesModule.disabledByPowerConnected", true);
        editor.commit();
      }
      return;
    }
    if (intent.getAction().equals("android.intent.action.ACTION_POWER_DISCONNECTED"))
	{
      boolean pausedByPower = preferences.getBoolean("com.quavonor.bubble.modules.OtherFeaturesModule.disabledByPowerConnected", false);
      // A service that is already suspended was not paused by this receiver unless the flag is
      // set, so a pause from elsewhere is left alone. The flag is cleared only while the mode is
      // still 0.
      if ( (BubbleService.isSuspended()) && (pausedByPower) )
      {
        if (this.powerMode == 0) 
		{
          SharedPreferences.Editor editor = preferences.edit();
          Intent commandIntent = new Intent("com.quavonor.bubble.START_OVER");
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
		  {
            commandIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
          }
          LocalBroadcastManager.getInstance(context).sendBroadcast(commandIntent);
          editor.putBoolean("com.quavonor.bubble.modules.OtherFeaturesModule.disabledByPowerConnected", false);
          editor.commit();
        }
      }
      return;
    }
    if (intent.getAction().equals("android.hardware.usb.action.USB_STATE")) {
      // The USB broadcast reports connection in the "connected" extra rather than through separate
      // connect and disconnect actions.
      if (intent.getExtras().getBoolean("connected")) 
	  {
        if ( (!BubbleService.isSuspended()) && (this.powerMode == 1) ) 
		{
          Intent commandIntent = new Intent("com.quavonor.bubble.PAUSE_SERVICE");
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
		  {
            commandIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
          }
          LocalBroadcastManager.getInstance(context).sendBroadcast(commandIntent);
          SharedPreferences.Editor editor = preferences.edit();
          editor.putBoolean("com.quavonor.bubble.modules.OtherFeaturesModule.disabledByUsb", true);
          editor.commit();
          return;
        }
      } else {
        boolean pausedByUsb = preferences.getBoolean("com.quavonor.bubble.modules.OtherFeaturesModule.disabledByUsb", false);
        // Unlike the power branch, the mode check sits in the same condition as the flag check.
        if ( (BubbleService.isSuspended()) && (pausedByUsb) && (this.powerMode == 1)) 
		{
          SharedPreferences.Editor editor = preferences.edit();
          Intent commandIntent = new Intent("com.quavonor.bubble.START_OVER");
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
		  {
            commandIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
          }
          LocalBroadcastManager.getInstance(context).sendBroadcast(commandIntent);
          editor.putBoolean("com.quavonor.bubble.modules.OtherFeaturesModule.disabledByUsb", false);
          editor.commit();
        }
      }
    }
  }
}
