/*
 * Switches mobile data by invoking the enable and disable data-connectivity methods on the
 * internal telephony object, all resolved once in the constructor and kept in fields for connect
 * and disconnect. getStatus reads the public mobile NetworkInfo. isConnected reads
 * ConnectivityManager's data-enabled flag by reflection and gives false on any failure.
 */
package com.quavonor.bubble.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.quavonor.bubble.control.ConnectionController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class TelephonyDataController implements ConnectionController {
	private Context context;
	private ConnectivityManager connectivityManager;
	private Boolean connected;
	
	/**
	 * The object returned by getITelephony; both the enable and disable methods are invoked on it.
	 */
	Object telephony;
	
	Class telephonyManagerClass;
	Class telephonyImplClass;
	
	/**
	 * Both methods are resolved once in the constructor and stay null when resolution fails.
	 */
	Method disableMethod;
	Method enableMethod;
	
	public TelephonyDataController(Context context) {
		this.context = context;
		
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		TelephonyManager telephonyManager = (TelephonyManager) this.context.
				getSystemService(Context.TELEPHONY_SERVICE);
		
		// Any failure here is printed and leaves the remaining fields null, and connect and
		// disconnect then do nothing.
		try {
			// Obtain the internal telephony interface through reflection
			telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
			// getDeclaredMethod searches only the concrete TelephonyManager class itself, and
			// setAccessible allows the call even if the method is not public.
			Method getITelephony = telephonyManagerClass.getDeclaredMethod("getITelephony");
			getITelephony.setAccessible(true);
			
			telephony = getITelephony.invoke(telephonyManager);
			// The class is taken from the returned object, so the lookups below search the
			// concrete implementation type rather than an interface.
			telephonyImplClass = Class.forName(telephony.getClass().getName());
			
			disableMethod = telephonyImplClass.getDeclaredMethod("disableDataConnectivity");
			enableMethod = telephonyImplClass.getDeclaredMethod("enableDataConnectivity");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	@Override
	public final Boolean getStatus() {
		// Counts a mobile connection that is up or still being set up, and caches the answer in
		// connected.
		connected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		return connected;
	}
	
	@Override
	public final void connect() {
		// Does nothing where the constructor could not resolve enableMethod; it printed why.
		if (enableMethod == null)
			return;
		// Needed before invoke because getDeclaredMethod can return a method that is not public.
		enableMethod.setAccessible(true);
		
		try {
			// The method takes no arguments; any exception thrown inside it arrives wrapped in
			// InvocationTargetException and is printed.
			enableMethod.invoke(telephony);
		} catch (IllegalArgumentException exception) {
			exception.printStackTrace();
		} catch (IllegalAccessException exception) {
			exception.printStackTrace();
		} catch (InvocationTargetException exception) {
			exception.printStackTrace();
		}
	}
	
	@Override
	public final void disconnect() {
		// Does nothing where the constructor could not resolve disableMethod; it printed why.
		if (disableMethod == null)
			return;
		disableMethod.setAccessible(true);
		
		try {
			disableMethod.invoke(telephony);
		} catch (IllegalArgumentException exception) {
			exception.printStackTrace();
		} catch (IllegalAccessException exception) {
			exception.printStackTrace();
		} catch (InvocationTargetException exception) {
			exception.printStackTrace();
		}
	}
	
	@Override
	public final boolean isConnected() {
		ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE));
		
		boolean enabled = false;
		
		try {
			Class<?> connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
			Method method = connectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true);
			
			// The method being absent, or any other reflection failure, leaves enabled at its
			// false default.
			enabled = ((Boolean) method.invoke(connectivityManager));
		} catch (NoSuchMethodException exception) {
			exception.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		return enabled;
	}
	
	public static boolean hasTelephony(Context context) {
		TelephonyManager telephonyManager;
		boolean telephonyExists = false;
		
		telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		
		// True when the device reports any phone type other than PHONE_TYPE_NONE.
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			telephonyExists = true;
		}
		
		return telephonyExists;
	}
}
