/*
 * Writes power-saving presets into SharedPreferences. applyPreset maps one of five exact preset
 * names to a private preferences file with that name and copies its entries into the app's default
 * preferences through copyPreferences; any other name does nothing. applyAggressiveSettings and
 * applyExtremeSettings write fixed values into the preferences they are given, using the same keys
 * the settings screens read. Each method gathers its writes in one editor and commits once at the
 * end.
 */
package com.quavonor.bubble.presets;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.quavonor.bubble.custom.AppsListPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Class to help to save or modify presets.
 * 
 */
public final class PresetApplier {

	/**
	 * Apply a preset to the application. Copies the values from a preset's file
	 * onto the application's preferences file.
	 * 
	 * @param context
	 *            Application context
	 * @param preset
	 *            Preset name
	 */
	public static void applyPreset(Context context, String preset) {
		// The default preferences are the file that the preference screens, such as
		// WifiPreferencesFragment, read and edit.
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Names are compared exactly, so "Balanced" matches nothing. Each branch opens the private
		// file whose name equals the preset.
		if (preset.equals("balanced")) {
			SharedPreferences presetSharedPreferences = context
					.getSharedPreferences("balanced",
							Context.MODE_PRIVATE);
			copyPreferences(presetSharedPreferences, appPreferences);
		} else if (preset.equals("effective")) {
			SharedPreferences presetSharedPreferences = context
					.getSharedPreferences("effective",
							Context.MODE_PRIVATE);
			copyPreferences(presetSharedPreferences, appPreferences);
		} else if (preset.equals("aggressive")) {
			SharedPreferences presetSharedPreferences = context
					.getSharedPreferences("aggressive",
							Context.MODE_PRIVATE);
			copyPreferences(presetSharedPreferences, appPreferences);
		} else if (preset.equals("extreme")) {
			SharedPreferences presetSharedPreferences = context
					.getSharedPreferences("extreme",
							Context.MODE_PRIVATE);
			copyPreferences(presetSharedPreferences, appPreferences);
		} else if (preset.equals("custom")) {
			SharedPreferences presetSharedPreferences = context
					.getSharedPreferences("custom",
							Context.MODE_PRIVATE);
			copyPreferences(presetSharedPreferences, appPreferences);
		}
	}

	/**
	 * Copies the values in from a sharedPreference to another
	 * 
	 * @param from
	 *            Preferences to copy
	 * @param to
	 *            Preferences in which there will be contained the values from
	 *            "from"
	 */
	static public void copyPreferences(SharedPreferences from,
			SharedPreferences to) {
		// Keys in "from" overwrite the same keys in "to", but keys found only in "to" are never
		// removed. For example, wifi_disconnection_time_settings, which applyAggressiveSettings
		// does not write, keeps its earlier value unless the preset file holds it.
		SharedPreferences.Editor setEditor = to.edit();

		Set<? extends Map.Entry<String, ?>> entries = from.getAll().entrySet();
		for (Map.Entry<String, ?> entry : entries) {
			Object v = entry.getValue();
			String key = entry.getKey();

			// getAll returns boxed values, so each one is matched to the editor method for its
			// type; values of any other type are skipped. A Set is assumed to hold strings, as
			// putStringSet requires.
			if (v instanceof Boolean) {
				setEditor.putBoolean(key, ((Boolean) v).booleanValue());
			} else if (v instanceof Float) {
				setEditor.putFloat(key, ((Float) v).floatValue());
			} else if (v instanceof Integer) {
				setEditor.putInt(key, ((Integer) v).intValue());
			} else if (v instanceof Long) {
				setEditor.putLong(key, ((Long) v).longValue());
			} else if (v instanceof String) {
				setEditor.putString(key, ((String) v));
			} else if (v instanceof Set) {
				setEditor.putStringSet(key, ((Set) v));
			}
		}
		// commit writes synchronously, so the copied values are stored before applyPreset returns.
		setEditor.commit();
	}

	/**
	 * Apply the settings of the aggressive preset
	 * 
	 * @param preferences
	 *            Preferences in which the aggressive settings would be set
	 */
	public static void applyAggressiveSettings(SharedPreferences preferences) {
		// Aggressive mode
		SharedPreferences.Editor editor = preferences.edit();
		// General
		editor.putBoolean("restart_automatically_settings", true);
		editor.putBoolean("wakeup_settings", true);
		// Mobile
		editor.putBoolean("mobileenabled_settings", true);
		editor.putInt("mobile_disconnection_time_settings", 50);
		editor.putInt("mobile_connection_time_settings", 1);
		// List-preference values are stored as strings because the screens parse them with
		// Integer.parseInt; slider values are stored as ints.
		editor.putString("mobile_allowance_settings", 0 + "");
		// Wifi
		editor.putBoolean("wifienabled_settings", true);
		// Policy "3" makes WifiPreferencesFragment disable the wifi time sliders and the signal
		// check. That matches this preset setting the signal check to false and writing no wifi
		// times.
		editor.putString("wifi_policy_settings", 3 + "");
		editor.putBoolean("wifi_signal_check_settings", false);
		editor.putBoolean("wifi_active_airplane_settings", false);
		editor.putBoolean("wifi_location_settings", false);
		// Sync
		editor.putBoolean("syncenabled_settings", true);
		editor.putBoolean("sync_wifi_only_settings", true);
		editor.putString("sync_policy_settings", 1 + "");
		editor.putInt("sync_minimum_elapsed_time_settings", 120);
		editor.putBoolean("sync_forbid_other_syncs_settings", false);
		// Brightness
		editor.putBoolean("brightness_managed_settings", true);
		editor.putString("brightness_policy_settings", 0 + "");
		editor.putInt("brightness_static_value_settings", 80);
		// Bluetooth
		if (BluetoothAdapter.getDefaultAdapter() != null) {
			editor.putBoolean("bluetooth_managed_settings", true);
			editor.putInt("bluetooth_timeout_settings", 3);
			editor.putString("bluetooth_activation_policy_settings",
					2 + "");
			// putStringSet exists only from Honeycomb on, so older versions store the
			// paired-device list as a JSON array string. The list here comes from a new, empty
			// set.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				Set<String> state = new HashSet<String>();
				ArrayList<String> devices = AppsListPreference
						.toArrayList(state);
				JSONArray devicesForJSON = new JSONArray();

				// Store the device list as a JSON string
				for (int i = 0; i < devices.size(); i++) {
					devicesForJSON.put(devices.get(i));
				}

				if (!devices.isEmpty()) {
					editor.putString("paired_devices_settings",
							devicesForJSON.toString());
				} else {
					// Passing null to putString removes the key, so an empty list leaves no entry
					// rather than an empty JSON array.
					editor.putString("paired_devices_settings",
							null);
				}
			} else {
				// From Honeycomb on, the paired-device list is stored as an empty string set.
				editor.putStringSet("paired_devices_settings",
						new HashSet<String>());
			}
		}
		// Apps
		editor.putBoolean("apps_managed_settings", false);
		// Night Mode
		editor.putBoolean("night_mode_settings_enable", true);
		// Night-mode times are written as "HH:mm" strings; this preset uses 01:00 to 07:00.
		editor.putString("night_mode_start_time_settings", "01:00");
		editor.putString("night_mode_end_time_settings", "07:00");
		editor.putString("night_mode_policy_settings", 1 + "");
		// Power Indicator
		editor.putString("power_settings", 0 + "");
		// All of this preset's values are committed together in one write.
		editor.commit();
	}

	/**
	 * Apply the settings of the extreme preset
	 * 
	 * @param preferences
	 *            Preferences in which the extreme settings would be set
	 */
	public static void applyExtremeSettings(SharedPreferences preferences) {
		// Extreme mode
		SharedPreferences.Editor editor = preferences.edit();
		// General
		editor.putBoolean("restart_automatically_settings", true);
		editor.putBoolean("wakeup_settings", true);
		// Mobile
		editor.putBoolean("mobileenabled_settings", true);
		// Compared with aggressive, this doubles the mobile disconnection time from 50 to 100 and
		// sets the mobile allowance to "3" instead of "0".
		editor.putInt("mobile_disconnection_time_settings", 100);
		editor.putInt("mobile_connection_time_settings", 1);
		editor.putString("mobile_allowance_settings", 3 + "");
		// Wifi
		editor.putBoolean("wifienabled_settings", true);
		// Policy "2" is the only value for which WifiPreferencesFragment enables the time sliders,
		// so this preset also writes both wifi times. Both values, 15 and 1, meet the fragment's
		// minimum of 1.
		editor.putString("wifi_policy_settings", 2 + "");
		editor.putInt("wifi_disconnection_time_settings", 15);
		editor.putInt("wifi_connection_time_settings", 1);
		editor.putString("wifi_allowance_settings", 3 + "");
		// The signal check may be on because the policy is not 3, the value that forces it off.
		editor.putBoolean("wifi_signal_check_settings", true);
		editor.putInt("wifi_signal_disconnection_range", 5);
		editor.putBoolean("wifi_active_airplane_settings", false);
		editor.putBoolean("wifi_location_settings", false);
		// Sync
		editor.putBoolean("syncenabled_settings", true);
		editor.putBoolean("sync_wifi_only_settings", true);
		editor.putString("sync_policy_settings", 1 + "");
		editor.putInt("sync_minimum_elapsed_time_settings", 150);
		editor.putBoolean("sync_forbid_other_syncs_settings", false);
		// Brightness
		editor.putBoolean("brightness_managed_settings", true);
		editor.putString("brightness_policy_settings", 0 + "");
		editor.putInt("brightness_static_value_settings", 60);
		// Bluetooth
		if (BluetoothAdapter.getDefaultAdapter() != null) {
			editor.putBoolean("bluetooth_managed_settings", true);
			editor.putInt("bluetooth_timeout_settings", 1);
			editor.putString("bluetooth_activation_policy_settings",
					2 + "");
			// Same storage split as the aggressive preset: a JSON string or null before Honeycomb,
			// and an empty string set from Honeycomb on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				Set<String> state = new HashSet<String>();
				ArrayList<String> devices = AppsListPreference
						.toArrayList(state);
				JSONArray devicesForJSON = new JSONArray();

				// Store the device list as a JSON string
				for (int i = 0; i < devices.size(); i++) {
					devicesForJSON.put(devices.get(i));
				}

				if (!devices.isEmpty()) {
					editor.putString("paired_devices_settings",
							devicesForJSON.toString());
				} else {
					editor.putString("paired_devices_settings",
							null);
				}
			} else {
				editor.putStringSet("paired_devices_settings",
						new HashSet<String>());
			}
		}
		// Apps
		editor.putBoolean("apps_managed_settings", false);
		// Night Mode
		editor.putBoolean("night_mode_settings_enable", true);
		// Here the start time, 23:00, is later than the end time, 07:00. Both are stored as plain
		// strings.
		editor.putString("night_mode_start_time_settings", "23:00");
		editor.putString("night_mode_end_time_settings", "07:00");
		editor.putString("night_mode_policy_settings", 0 + "");
		// Power Indicator
		editor.putString("power_settings", 0 + "");
		// A single commit stores every extreme value at once.
		editor.commit();
	}
}
