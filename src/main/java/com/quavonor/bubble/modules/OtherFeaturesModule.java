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
  private int powerMode;
  
  @Override
  public void onReceive(final Context context, final Intent intent) {
    SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // Read on every broadcast, so a changed setting applies to the next event. Mode 0 reacts to
    // power, 1 to USB, and the default 2 to neither.
    this.powerMode = Integer.parseInt(localSharedPreferences.getString("power_settings", "2"));
    // Pauses only a running service, and records that this module did so.
    if (intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED"))
	{
      if ( (!BubbleService.isSuspended()) && (this.powerMode == 0) )
      {
        Intent localIntent = new Intent("com.quavonor.bubble.PAUSE_SERVICE");
        if (Build.VERSION.SDK_INT >= 16) {
          localIntent.addFlags(268435456);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        localEditor.putBoolean("com.quavonor.bubble.modules.OtherFeaturesModule.disabledByPowerConnected", true);
        localEditor.commit();
      }
      return;
    }
    if (intent.getAction().equals("android.intent.action.ACTION_POWER_DISCONNECTED"))
	{
      // Only a pause this module recorded is undone, so a service suspended for another reason
      // stays suspended.
      boolean bool1 = localSharedPreferences.getBoolean("com.quavonor.bubble.modules.OtherFeaturesModule.disabledByPowerConnected", false);
      if ( (BubbleService.isSuspended()) && (bool1) )
      {
        // If the mode changed away from 0 in the meantime, the flag stays set and nothing
        // restarts.
        if (this.powerMode == 0) 
		{
          SharedPreferences.Editor localEditor = localSharedPreferences.edit();
          Intent localIntent = new Intent("com.quavonor.bubble.START_OVER");
          if (Build.VERSION.SDK_INT >= 16) 
		  {
            localIntent.addFlags(268435456);
          }
          LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
          localEditor.putBoolean("com.quavonor.bubble.modules.OtherFeaturesModule.disabledByPowerConnected", false);
          localEditor.commit();
        }
      }
      return;
    }
    if (intent.getAction().equals("android.hardware.usb.action.USB_STATE")) {
      // USB_STATE reports the link in the connected extra; false means the cable was removed.
      if (intent.getExtras().getBoolean("connected")) 
	  {
        if ( (!BubbleService.isSuspended()) && (this.powerMode == 1) ) 
		{
          Intent localIntent = new Intent("com.quavonor.bubble.PAUSE_SERVICE");
          if (Build.VERSION.SDK_INT >= 16) 
		  {
            localIntent.addFlags(268435456);
          }
          LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
          SharedPreferences.Editor localEditor = localSharedPreferences.edit();
          localEditor.putBoolean("com.quavonor.bubble.modules.OtherFeaturesModule.disabledByUsb", true);
          localEditor.commit();
          return;
        }
      } else {
        boolean bool2 = localSharedPreferences.getBoolean("com.quavonor.bubble.modules.OtherFeaturesModule.disabledByUsb", false);
        // Same rule as for power: restart only a suspension this module set, and only while the
        // mode is still 1.
        if ( (BubbleService.isSuspended()) && (bool2) && (this.powerMode == 1)) 
		{
          SharedPreferences.Editor localEditor = localSharedPreferences.edit();
          Intent localIntent = new Intent("com.quavonor.bubble.START_OVER");
          if (Build.VERSION.SDK_INT >= 16) 
		  {
            localIntent.addFlags(268435456);
          }
          LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
          localEditor.putBoolean("com.quavonor.bubble.modules.OtherFeaturesModule.disabledByUsb", false);
          localEditor.commit();
        }
      }
    }
  }
}
