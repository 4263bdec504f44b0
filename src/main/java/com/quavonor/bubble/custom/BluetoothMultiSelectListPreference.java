package com.quavonor.bubble.custom;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Create a custom preference item for multiple Bluetooth device selection 
 */

public class BluetoothMultiSelectListPreference extends DialogPreference 
{
	/**
	 * getDefaultAdapter returns null when the device has no Bluetooth. onClick checks for that
	 * before opening the dialog.
	 */
	private BluetoothAdapter bluetoothAdapter;
	private CharSequence[] deviceNames;
	/**
	 * Device names are shown, while device addresses are what gets stored. The selection survives
	 * a device being renamed.
	 */
	CharSequence[] deviceAddresses;
	private Set persistedDevices = new HashSet();
	Set pendingDevices = new HashSet();
	boolean changed;


	public BluetoothMultiSelectListPreference(Context context) 
	{
		this(context, null);
	}
	
	
	public BluetoothMultiSelectListPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();		// return null iff device doesn't support Bluetooth
		// use an arbitrary number of size if there is no underlying list
		deviceNames = new CharSequence[1];
		deviceAddresses = new CharSequence[1];
	}
	
	
	/**
	 * Same storage scheme as AppsListPreference, under "paired_devices_settings". API 11+ stores a
	 * string set, older APIs a JSON array string.
	 */
	private void persistSelection(Set selectedValues) 
	{
		persistedDevices.clear();
		persistedDevices.addAll(selectedValues);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			SharedPreferences.Editor sEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();		// store in key-value pairs
			sEditor.remove("paired_devices_settings");	// reset the 'value' for the 'key' => remove previous settings
			sEditor.commit();
			sEditor.putStringSet("paired_devices_settings", selectedValues);
			sEditor.commit();
		}
		else
		{
			ArrayList addrArrList = AppsListPreference.toArrayList(selectedValues);	// static method, call via its class
			AppsListPreference.saveAppList(getContext(), "paired_devices_settings", addrArrList);
		}
	}
	
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{
		super.onPrepareDialogBuilder(builder);
		
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();	// all bonded devices, including those that are not within range yet
		// With no bonded devices, the earlier arrays, or the one-slot placeholders, are kept.
		if (pairedDevices.size() > 0)	// if not a corner case => at least 1 paired device present
		{
			deviceNames = new CharSequence[pairedDevices.size()];
			deviceAddresses = new CharSequence[pairedDevices.size()];
			int i = 0;
			
			for (BluetoothDevice bt : pairedDevices) 	// iterate each paired bluetooth device 
			{
				deviceNames[i] = bt.getName();
				deviceAddresses[i] = bt.getAddress();
				i ++;
			}
		}
		
		// safety check
		if (deviceNames == null || deviceAddresses == null) 
		{
			throw new IllegalStateException("MultiSelectListPreference requires an entries array and an entryValues array");
		}
		
		// Reloads the stored addresses, so the check marks match storage and not a previously
		// cancelled dialog.
		onSetInitialValue(true, null);		// restore past customized value
		boolean[] checkedItems = buildCheckedState();		// check the states for list items, len equals to underlying list's size of members
		if (!bluetoothAdapter.isEnabled())		// corner case, a precautionary act
		{
			builder.setItems(deviceNames, null);	// corner case scenario of Bluetooth being disabled: plain list without selection
		}
		else		// supply a list of selectable options and a list storing the previous check state
		{
			builder.setMultiChoiceItems(deviceNames, checkedItems, new BluetoothSelectionListener(this));
			// Pending starts as a copy of the persisted set. The listener edits only this copy
			// until OK.
			pendingDevices.clear();
			pendingDevices.addAll(persistedDevices);	// copy all persisted values to a set as pending
		}
	}
	
	
	// only open the dialog when Bluetooth is available and enabled
	@Override
	protected void onClick()
	{
		// The dialog opens only when an adapter exists and is enabled. Otherwise the tap does
		// nothing.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
		{
			super.onClick();
		}
	}
	
	
	private boolean[] buildCheckedState() 
	{
		CharSequence[] items = deviceAddresses;
		int nItems = items.length;
		Set values = persistedDevices;		// containing all persisted device addresses
		
		boolean[] result = new boolean[nItems];
		for (int i = 0; i < nItems; i++)
		{
			result[i] = values.contains(items[i]);		// if the device address is already present in the persisted selection
		}
		return result;
	}

	
	/**
	 * List selections are only ever persisted when the dialog is closed with the positive result 
	 * code/callback. This way the dialog can be canceled without affecting any previous settings.
	 */
	
	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		super.onDialogClosed(positiveResult);

		// Persists only on OK and only when a toggle altered the pending set.
		if (positiveResult && changed) 
		{
			Set selectedItems = pendingDevices;
			if (shouldPersist())
			{
				persistSelection(selectedItems);	// persist current state
			}
			// callChangeListener() called in order to notify the system that a potential preference change is about to take place. 
			callChangeListener(selectedItems);
		}
		changed = false;	// restore to original state after changes
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)		// restore initial values, since they have been modified before/last invocation 
	{
		super.onSetInitialValue(restoreValue, defaultValue);
		
		if (restoreValue) 
		{
			if (shouldPersist()) 
			{
				// restore persisted selection
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					Set storedSet = PreferenceManager.getDefaultSharedPreferences(getContext()).getStringSet("paired_devices_settings", new HashSet());	// empty set as default value when nothing is stored
					// manipulate persistedValues
					persistSelection(storedSet);	// selection already persisted
				}
				else
				{
					ArrayList addrArrayList = AppsListPreference.loadAppList(getContext(), "paired_devices_settings");
					persistSelection(AppsListPreference.toHashSet(addrArrayList));	// selection already persisted
				}
			} 
			else 	// not in persist mode
			{
				persistSelection((Set) defaultValue);
			}
		} 
		else 
		{
			persistSelection((Set) defaultValue);
		}
	}
	

	/**
	 * Goes through the same adapter check as a tap on the preference.
	 */
	public final void triggerClick()
	{
		onClick();
	}
}
