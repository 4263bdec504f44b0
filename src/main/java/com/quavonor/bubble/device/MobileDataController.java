/*
 * Turns mobile data on or off by calling ConnectivityManager methods found by name through
 * reflection, and reads the live mobile network state through the public API. Reflection failures
 * are printed and swallowed: connect and disconnect then have no effect and isConnected returns
 * false. getStatus reports whether a mobile connection is up or starting, while isConnected reads
 * the data-enabled setting, so the two can differ.
 */
package com.quavonor.bubble.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.quavonor.bubble.control.ConnectionController;

import java.lang.reflect.Method;

public final class MobileDataController implements ConnectionController {
	private Context context;
	private ConnectivityManager connectivityManager;
	private Boolean connected;
	
	public MobileDataController(Context context) {
		this.context = context;
		
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	@Override
	public final Boolean getStatus() {
		// Counts a connection that is still being set up as connected, and caches the answer in
		// connected before returning it.
		connected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		return connected;
	}
	
	@Override
	public final void connect() {
		try {
			// getMethod finds only public methods, including inherited ones, and Boolean.TYPE
			// selects a primitive boolean parameter rather than a boxed Boolean.
			Method setMobileDataEnabled = connectivityManager.getClass().
					getMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabled.invoke(connectivityManager, true);
		} catch (NoSuchMethodException exception) {
			exception.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	@Override
	public final void disconnect() {
		try {
			Method setMobileDataEnabled = connectivityManager.getClass().
					getMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabled.invoke(connectivityManager, false);
		} catch (NoSuchMethodException exception) {
			exception.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	@Override
	public final boolean isConnected() {
		ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE));
		
		boolean enabled = false;
		
		try {
			// The class is looked up by its runtime name, and getDeclaredMethod searches only that
			// class's own declarations. setAccessible allows the call even if the method is not
			// public.
			Class<?> connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
			Method method = connectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true);
			
			// The reflective call returns a boxed Boolean, and any failure leaves the false
			// default in place.
			enabled = ((Boolean) method.invoke(connectivityManager));
		} catch (NoSuchMethodException exception) {
			exception.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		return enabled;
	}
	
	/**
	 * True whenever the device reports a phone type other than PHONE_TYPE_NONE, such as GSM or
	 * CDMA.
	 */
	public static boolean hasTelephony(Context context) {
		TelephonyManager telephonyManager;
		boolean telephonyExists = false;
		
		telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			telephonyExists = true;
		}
		
		return telephonyExists;
	}
}
