/*
 * Handles two broadcast actions: one turns WiFi on, the other turns it off once mobile download
 * traffic between two back-to-back byte-count reads falls within a threshold, and only while
 * connected. The threshold level is fixed at construction.
 */
package com.quavonor.bubble.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;

import com.quavonor.bubble.device.ConnectivityHelper;
import com.quavonor.bubble.device.WifiController;

public final class WifiToggleReceiver extends BroadcastReceiver
{
	private WifiController wifiController;
	private long rxBefore;
	private long rxAfter; 
	private float lowThreshold = 5f; 
	private float midThreshold = 15f; 
	private float highThreshold = 25f; 
	private float lowDivisor = 1f;
	private float midDivisor = 10f;
	private float highDivisor = 100f;
	
	private float threshold;
	
	/**
	 * Levels 0, 1 and 2 give 5/1 = 5, 15/10 = 1.5 and 25/100 = 0.25 bytes; level 3 stores a
	 * sentinel that skips measurement; any other level leaves threshold at 0.
	 */
	public WifiToggleReceiver(WifiController wifiController, int threshold )
	{
		this.wifiController = wifiController;
		switch (threshold)
		{
			case 0:
				this.threshold = lowThreshold / lowDivisor;
				break;
			case 1:
				this.threshold = midThreshold / midDivisor;
				break;
			case 2:
				this.threshold = highThreshold / highDivisor;
				break;
			case 3:
				// no threshold: skip the traffic check
				this.threshold = -2.1474836E09F;
				break;
			default:
				break;
		}
	}
	
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		/**
		 * disables WiFi iff:
		 * 1. the mobile download traffic is within threshold
		 * 2. the device is connected
		 */
		
		
		if (intent.getAction().equals("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.DISABLE_WIFI_CONNECTION") )
		{
			try  
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO		// api 8
				        && threshold != -2.1474836E09F) 
				{
				    // TrafficStats is only available from API 8 on.
					do
					{
						// Reads repeat in pairs until their difference is at most the threshold;
						// with threshold 5, reads of 1000 then 1003 end the loop.
						rxBefore = TrafficStats.getMobileRxBytes();
						rxAfter = TrafficStats.getMobileRxBytes();
					}
					while (! ( ( (rxAfter - rxBefore) <= threshold) ) );
				}
				
				// Any exception from measuring or disabling is caught and printed.
				if (ConnectivityHelper.isConnected(context))
				{
					wifiController.disableWifi();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (intent.getAction().equals("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.ENABLE_WIFI_CONNECTION"))
		{
			try 
			{
				wifiController.enableWifi();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}	
	}
}
