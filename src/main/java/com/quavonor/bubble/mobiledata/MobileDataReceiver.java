/*
 * Turns mobile data off or on in answer to two broadcast actions, through the ConnectionController
 * passed in. Before turning data off, it can wait while incoming mobile traffic is still flowing,
 * using a threshold chosen from the tolerance level. Tolerance 3 skips that wait. Turning data on
 * calls connect with no check.
 */
package com.quavonor.bubble.mobiledata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;

import com.quavonor.bubble.control.ConnectionController;
import com.quavonor.bubble.device.ConnectivityHelper;

public final class MobileDataReceiver extends BroadcastReceiver
{
	private ConnectionController connectionController;
	
	private long rxBytesBefore;
	
	private long rxBytesAfter;
	
	private float lowBase = 5.0f;
	
	private float midBase = 15.0f;
	
	private float highBase = 25.0f;
	
	private float lowFactor = 1.0f;
	
	private float midFactor = 10.0f;
	
	private float highFactor = 100.0f;
	
	/**
	 * Bytes allowed between two back-to-back reads before disconnecting. Tolerance 0 gives 1/5 =
	 * 0.2, tolerance 1 gives 10/15 ≈ 0.667, and tolerance 2 gives 100/25 = 4. Any tolerance
	 * outside 0 to 3 leaves it at 0.0.
	 */
	private float trafficThreshold;
	
	public MobileDataReceiver(
			ConnectionController connectionController, int tolerance)
	{
		this.connectionController = connectionController;

		switch (tolerance)
		{
			case 0:
			{
				this.trafficThreshold = this.lowFactor / this.lowBase;
				break;
			}
			
			case 1:
			{
				this.trafficThreshold = this.midFactor / this.midBase;
				break;
			}
			
			case 2:
			{
				this.trafficThreshold = this.highFactor / this.highBase;
				break;
			}
			
			/* No traffic check. */
			case 3:
			{
				// onReceive compares against this exact value to skip the traffic wait.
				this.trafficThreshold = -2.1474836E9f;
				break;
			}
		}
	}
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(
			"com.quavonor.bubble.submodules.mobile.MobileDataSubmodule." +
				"DISABLE_DATA_CONNECTION"))
		{
			try
			{
				/* If the device is running a version that supports
				 * traffic statistics, */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && 
					this.trafficThreshold != -2.1474836E9f)
				{
					// Each pass takes two reads in a row and repeats while their difference
					// exceeds the threshold. With threshold 4, a 10-byte gap loops again and a
					// 3-byte gap stops.
					do
					{
						/* Get the current incoming data in bytes. */
						this.rxBytesBefore =
							TrafficStats.getMobileRxBytes();
						this.rxBytesAfter =
							TrafficStats.getMobileRxBytes();
					} 
					/* Until the traffic between two reads falls
					 * to the threshold. */
					while (this.rxBytesAfter - this.rxBytesBefore
						> this.trafficThreshold);
				}
				
				/* If there's connectivity, disable it. */
				if (ConnectivityHelper.isConnected(context))
				{
					this.connectionController.disconnect();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (intent.getAction().equals(
			"com.quavonor.bubble.submodules.mobile.MobileDataSubmodule." +
				"ENABLE_DATA_CONNECTION"))
		{
			try
			{
				/* Enable connectivity. */
				this.connectionController.connect();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
