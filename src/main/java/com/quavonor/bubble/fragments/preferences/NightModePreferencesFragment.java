package com.quavonor.bubble.fragments.preferences;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.quavonor.bubble.R;
import com.quavonor.bubble.device.MobileDataController;
import com.quavonor.bubble.device.TelephonyDataController;

/**
 * This class implements the Night Mode preferences screen fragment for API level 11 or newer.
 * 
 * 
 * @see PreferenceFragment
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NightModePreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {   
	/**
	 * These strings are the SharedPreferences keys and must match the keys in
	 * night_mode_preferences. Renaming one leaves any value stored under the old key unread.
	 */
	public static final String NIGHT_MODE_POLICY_PREFERENCE_KEY = "night_mode_policy_settings";
	public static final String NIGHT_MODE_CHANGE_MOBILE_CONNECTION_TIMEOUT_PREFERENCE_KEY = "night_mode_mobile_connection_time_settings";
	public static final String NIGHT_MODE_CHANGE_MOBILE_DISCONNECTION_TIMEOUT_PREFERENCE_KEY = "night_mode_mobile_disconnection_time_settings";
	public static final String NIGHT_MODE_CHANGE_WIFI_CONNECTION_TIMEOUT_PREFERENCE_KEY = "night_mode_wifi_connection_time_settings";
	public static final String NIGHT_MODE_CHANGE_WIFI_DISCONNECTION_TIMEOUT_PREFERENCE_KEY = "night_mode_wifi_disconnection_time_settings";
	public static final String NIGHT_MODE_MANAGED_PREFERENCE_KEY = "night_mode_settings_enable";
	
	/**
	 * Policies are stored as the list's entry value strings. Each value is also the index into
	 * nightModePolicySummaries, so they must stay "0", "1", "2" in that order.
	 */
	public static final String NIGHT_MODE_POLICY_AIRPLANE_MODE = "0";
	public static final String NIGHT_MODE_POLICY_DATA_OFF = "1";
	public static final String NIGHT_MODE_POLICY_CHANGE_TIMEOUTS = "2";
	
	ListPreference nightModePolicy;
	private int[] nightModePolicySummaries;
	 
	@Override 
	public void onCreate(Bundle savedInstanceState) {      
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.night_mode_preferences); 
		// With a retained instance, this fragment object is kept across a configuration change and
		// onCreate is not run again for it.
		setRetainInstance(true);
		
		// The order must follow the policy values: a stored "2" selects index 2, the
		// change-timeouts summary.
		nightModePolicySummaries = 
				new int[] {R.string.night_mode_airplane_mode_settings_summary, R.string.night_mode_switch_data_off_settings_summary, 
				R.string.night_mode_change_timeouts_settings_summary};
		changeListPreferenceSummary(NIGHT_MODE_POLICY_PREFERENCE_KEY, nightModePolicySummaries);
		
		nightModePolicy = (ListPreference) findPreference(NIGHT_MODE_POLICY_PREFERENCE_KEY);
		// With no stored policy, both timeout checkboxes stay as the XML declares them. A stored
		// value must be numeric, because parseInt throws on anything else.
		if (nightModePolicy.getValue() != null ) {
			// These keys are literals rather than constants and must match the checkbox keys in
			// the XML.
			CheckBoxPreference mobileTimeoutsEnableSettings = 
							(CheckBoxPreference) findPreference("night_mode_change_data_timeouts_settings");
			CheckBoxPreference wifiTimeoutsEnableSettings =
							(CheckBoxPreference) findPreference("night_mode_change_wifi_timeouts_settings");
			
			// If "Change timeout values" isn't selected, deactivate the related preferences
			if (Integer.parseInt(nightModePolicy.getValue()) != Integer.parseInt(NIGHT_MODE_POLICY_CHANGE_TIMEOUTS)) {
				// Disable mobile and WiFi timeouts
				if (mobileTimeoutsEnableSettings.isChecked()) 
					mobileTimeoutsEnableSettings.setChecked(false);
				if (wifiTimeoutsEnableSettings.isChecked()) 
					wifiTimeoutsEnableSettings.setChecked(false);
	        	
	        	// The boxes are unchecked before being disabled, so a locked option is never left
	        	// stored as on. The listener is only registered in onResume, so these writes do
	        	// not call back into onSharedPreferenceChanged.
	        	mobileTimeoutsEnableSettings.setEnabled(false);
	        	wifiTimeoutsEnableSettings.setEnabled(false);
			}
			else {
	        	// Enable WiFi timeout, enable data timeout only if data functions are available
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
					// Below API 10 the telephony check goes through TelephonyDataController, and
					// from 10 on through MobileDataController. In both cases a device without
					// telephony gets the mobile option forced off and locked.
					if (!TelephonyDataController.hasTelephony(getActivity().getApplicationContext())) {
						mobileTimeoutsEnableSettings.setChecked(false);
						mobileTimeoutsEnableSettings.setEnabled(false);
					}
					else
						mobileTimeoutsEnableSettings.setEnabled(true);
				}
				else {
					if (!MobileDataController.hasTelephony(getActivity().getApplicationContext())) {
						mobileTimeoutsEnableSettings.setChecked(false);
						mobileTimeoutsEnableSettings.setEnabled(false);
					}
					else
						mobileTimeoutsEnableSettings.setEnabled(true);
				}
	        	
				// WiFi timeouts are enabled whenever the change-timeouts policy is chosen,
				// whatever the device features.
				wifiTimeoutsEnableSettings.setEnabled(true);
			}
		}
		
		// "state" comes from init. A fragment created without it reads false, and the managed
		// toggle is disabled.
		deactivate(getArguments().getBoolean("state", false));
	}
	 
	 /**
      * Factory method that returns an instance of NightModePreferencesFragment. 
      * 
      * @param state Value that represents the service state.
     */
	 public static NightModePreferencesFragment init(boolean state) {
		 // Arguments go in a Bundle rather than a constructor, so they survive when the system
		 // recreates the fragment through the no-argument constructor.
		 NightModePreferencesFragment fragment = new NightModePreferencesFragment();
		
		 // Supply construction arguments
		 Bundle args = new Bundle();
		 args.putBoolean("state", state);
		 
		 fragment.setArguments(args);
		 return fragment;
	 }
	
	
	/** 
	 * Register a Preference change listener  and notify
	 *  the changed values in runtime.
	 */
	@Override
	public void onResume() {
		 super.onResume();
		 // The listener is registered here and removed in onPause, so changes are handled only
		 // while this screen is resumed.
		 getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	 
	/** 
	 * Called when a Preference is changed. This method 
	 * update Settings values and, if changed the data policy, 
	 * notify the user if running on Android 4.3 or newer.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {	
		// Every SharedPreferences write made while registered lands here, including the setChecked
		// calls below, whose keys match no branch.
		if (key.equals(NIGHT_MODE_POLICY_PREFERENCE_KEY)) { 
			nightModePolicySummaries = 
						new int[] {R.string.night_mode_airplane_mode_settings_summary, R.string.night_mode_switch_data_off_settings_summary, 
						R.string.night_mode_change_timeouts_settings_summary};
			changeListPreferenceSummary(NIGHT_MODE_POLICY_PREFERENCE_KEY, nightModePolicySummaries);
			
			// The policy has been changed, so the date timeouts preferences changing task is required
			nightModePolicy = (ListPreference) findPreference(NIGHT_MODE_POLICY_PREFERENCE_KEY);
			if (nightModePolicy.getValue() != null) {
				CheckBoxPreference mobileTimeoutsEnableSettings = 
						(CheckBoxPreference) findPreference("night_mode_change_data_timeouts_settings");
				CheckBoxPreference wifiTimeoutsEnableSettings =
						(CheckBoxPreference) findPreference("night_mode_change_wifi_timeouts_settings");
				
				if (Integer.parseInt(nightModePolicy.getValue()) != Integer.parseInt(NIGHT_MODE_POLICY_CHANGE_TIMEOUTS)) {
					// Disable mobile and WiFi timeouts
					if (mobileTimeoutsEnableSettings.isChecked()) 
						mobileTimeoutsEnableSettings.setChecked(false);
					if (wifiTimeoutsEnableSettings.isChecked()) 
						wifiTimeoutsEnableSettings.setChecked(false);
					
					mobileTimeoutsEnableSettings.setEnabled(false);
					wifiTimeoutsEnableSettings.setEnabled(false);
				}
				else {
					// Enable WiFi timeouts, and mobile timeouts only on a device with telephony, as
					// in onCreate
					mobileTimeoutsEnableSettings.setEnabled(
							MobileDataController.hasTelephony(getActivity().getApplicationContext()));
					wifiTimeoutsEnableSettings.setEnabled(true);
				}
				
				// Notify the user about the data policy change if device runs in airplane mode even 
				// if it needs data to be turned off for running in idle mode
				if (nightModePolicy.getValue().equals(NIGHT_MODE_POLICY_AIRPLANE_MODE) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// This dialog is reached only on API 18 or newer with airplane mode chosen. It
					// is not cancelable, so OK is the only way out, and OK always replaces the
					// policy with data off.
					AlertDialog.Builder dataPolicyAlertDialog = new AlertDialog.Builder(getActivity());
					dataPolicyAlertDialog.setTitle(R.string.night_mode_late_sdk_dialog_title)
										.setMessage(R.string.night_mode_late_sdk_dialog_message)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setCancelable(false);
					
					dataPolicyAlertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {   
						public void onClick(DialogInterface dialog, int whichButton) {
							// This writes "1". The write re-enters this method for the policy key,
							// which refreshes the summary and locks the timeouts. Since the value
							// is no longer "0", no second dialog appears.
							nightModePolicy.setValue(String.valueOf(Integer.parseInt(NIGHT_MODE_POLICY_DATA_OFF)));
							dialog.dismiss();
						}
					});         
					dataPolicyAlertDialog.show();
				}
			}
		}
		// This part updates the default value of the data timeouts the user decides to change. 
		// Zero and negative values for the timeouts aren't allowed.
		else if (key.equals(NIGHT_MODE_CHANGE_MOBILE_CONNECTION_TIMEOUT_PREFERENCE_KEY) || 
				key.equals(NIGHT_MODE_CHANGE_MOBILE_DISCONNECTION_TIMEOUT_PREFERENCE_KEY) || 
				key.equals(NIGHT_MODE_CHANGE_WIFI_CONNECTION_TIMEOUT_PREFERENCE_KEY) || 
				key.equals(NIGHT_MODE_CHANGE_WIFI_DISCONNECTION_TIMEOUT_PREFERENCE_KEY)) {
			// A missing key reads as 1 and passes. Writing 1 back fires this method again with 1,
			// so the correction does not loop. commit writes synchronously before returning.
			if (sharedPreferences.getInt(key, 1) <= 0) {
				SharedPreferences.Editor editTimeoutPreferences = sharedPreferences.edit();
				editTimeoutPreferences.putInt(key, 1);
				editTimeoutPreferences.commit();
			}
		}
	}
	 
	
	/** 
	 * This method unregister the preference change listener 
	 * that has been attached in onResume().
	 * 
	 * @see #onResume()
	 */
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	 
	/**
	 * This method changes the summary of the ListPreference preference referred by the key parameter.
	 * <p>
	 * "summaries" must have a length equal to the list of entries, and refering to a specific value
	 * of the list. 
	 * <p>
	 * If set a preference where entries are 0,1,2, entries could be Option1, Option2, Option 3, so
	 * summaries[i] must refer to summary's text for Options. In this case, i>=0 and i<3.
	 * <p>
	 * This method only works for ListPreferences.
	 * 
	 * @param key Key associated to the preference to change
	 * @param summaries Array containing resources (summaries) to give to the preference referred by key, 
	 * and entries legnth must be equal to summaries length.
	 */
	 
	private void changeListPreferenceSummary(String key, int[] summaries) {
		// The key must name a ListPreference; a missing key or another preference type fails here.
		ListPreference listPreference = (ListPreference) findPreference(key);
		 
		CharSequence[] entryValues = listPreference.getEntryValues();
		
		// A length mismatch leaves the summary untouched rather than showing text for the wrong
		// entry.
		if (summaries.length != entryValues.length)
			return;
		 
		// The stored value is used directly as the array index, so "1" shows summaries[1]. A null
		// value keeps the XML summary.
		if (listPreference.getValue() != null)
		 	if (Integer.parseInt(listPreference.getValue()) <= summaries.length )
		 		listPreference.setSummary(getResources().getString(summaries[Integer.parseInt(listPreference.getValue())]));
	 }
	 
	
	/**
	 * This method deactivates Night Mode preferences if the service isn't enabled.
	 * 
	 * @param state Boolean value obtained by a switch indicating if preferences must be enabled or not.
	 */
	private void deactivate(boolean state) {
	    // The managed toggle is cast to SwitchPreference from API 14 and to CheckBoxPreference
	    // below it, so the cast must match the type inflated on that API. A missing key is
	    // skipped.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		SwitchPreference enableSettings;
			if ((enableSettings = (SwitchPreference) findPreference(NIGHT_MODE_MANAGED_PREFERENCE_KEY)) != null)
		        enableSettings.setEnabled(state);
	    }
	    else {
    		CheckBoxPreference enableSettings;
			if ((enableSettings = (CheckBoxPreference) findPreference(NIGHT_MODE_MANAGED_PREFERENCE_KEY)) != null)
		        enableSettings.setEnabled(state);
	    }
	}
 }
