/*
 * Shows the wifi-management settings screen, loaded from an XML preference resource. onCreate
 * enables or disables the two time sliders and the signal-check box according to the stored
 * policy. It then picks a summary for three list preferences from parallel arrays of string
 * resources, and enables or disables the management switch from the flag that init stored in the
 * arguments. While the fragment is resumed it listens for shared-preference changes. On a policy
 * change it re-runs the same enabling logic, and it keeps the summaries current and holds the time
 * values at 1 or more.
 */
package com.quavonor.bubble.fragments.preferences;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.quavonor.bubble.R;
import com.quavonor.bubble.custom.SeekbarPreference;

/**
 * Wifi preference fragment
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WifiPreferencesFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * These keys must match the keys in the XML resource; PresetApplier writes the same strings,
	 * such as "wifienabled_settings" and "wifi_policy_settings".
	 */
	public static final String WIFI_MANAGEMENT_PREFERENCE_KEY = "wifienabled_settings";
	public static final String WIFI_POLICY_PREFERENCE_KEY = "wifi_policy_settings";
	public static final String WIFI_TRAFFIC_LEVEL_PREFERENCE_KEY = "wifi_allowance_settings";
	public static final String WIFI_DISCONNECTION_TIME_PREFERENCE_KEY = "wifi_disconnection_time_settings";
	public static final String WIFI_CONNECTION_TIME_PREFERENCE_KEY = "wifi_connection_time_settings";
	public static final String WIFI_LOCATION_UPDATE_INTERVAL_PREFERENCE_KEY = "wifi_location_update_interval_settings";
	public static final String WIFI_LOCATION_ACCURACY_PREFERENCE_KEY = "wifi_location_accuracy_settings";

	/** Policies for wifi management */
	private ListPreference wifiPolicy;
	/** Summary for the preference which contains the traffic levels */
	private int[] wifiTrafficLevelSummaries;
	/** Summary for the preference which contains the policy for wifi management */
	private int[] wifiPolicySummaries;
	/** Summary for the preference which contains the accuracy for the location */
	private int[] wifiLocationAccuracySummaries;
	/** Checkbox which de/activate the signal check option */
	private CheckBoxPreference signalCheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.wifi_preferences);

		wifiPolicy = (ListPreference) findPreference(WIFI_POLICY_PREFERENCE_KEY);
		// Looked up here, since a policy change may come later even when no policy is stored yet.
		signalCheck = (CheckBoxPreference) findPreference("wifi_signal_check_settings");

		// Initialize disconnection and connection time interval preferences
		if (wifiPolicy.getValue() != null) {
			// A list value is stored as a string, so it is parsed here into an int and then used
			// as a policy number.
			int policy = Integer.parseInt(wifiPolicy.getValue());
			SeekbarPreference disconnectionTime = (SeekbarPreference) findPreference(WIFI_DISCONNECTION_TIME_PREFERENCE_KEY);
			SeekbarPreference connectionTime = (SeekbarPreference) findPreference(WIFI_CONNECTION_TIME_PREFERENCE_KEY);

			// Only policy 2 makes both sliders usable. The "3" written by applyAggressiveSettings
			// disables them; the "2" written by applyExtremeSettings enables them.
			if (policy != 2) {
				if (disconnectionTime.isEnabled()) {
					disconnectionTime.setEnabled(false);
				}
				if (connectionTime.isEnabled()) {
					connectionTime.setEnabled(false);
				}
			} else {
				disconnectionTime.setEnabled(true);
				connectionTime.setEnabled(true);
			}

			// Initialize wifi signal check
			if (policy == 3) {
				// Unchecking before disabling means policy 3 leaves the option off, not stuck on
				// inside a greyed-out box. The isChecked test skips writing a value that is
				// unchanged.
				if (signalCheck.isChecked()) {
					signalCheck.setChecked(false);
				}
				signalCheck.setEnabled(false);
			} else {
				signalCheck.setEnabled(true);
			}
		}

		// Register the summary for the traffic level preference
		wifiTrafficLevelSummaries = new int[] {
				R.string.wifi_low_traffic_settings_summary,
				R.string.wifi_medium_traffic_settings_summary,
				R.string.wifi_high_traffic_settings_summary,
				R.string.wifi_no_traffic_settings_summary };
		// The summary is picked by position, so a stored traffic value of "1" shows the
		// medium-traffic summary.
		changeListPreferenceSummary(WIFI_TRAFFIC_LEVEL_PREFERENCE_KEY,
				wifiTrafficLevelSummaries);

		// Register the summary for the policy preference
		wifiPolicySummaries = new int[] {
				R.string.wifi_policy_wifi_off_summary,
				R.string.wifi_policy_wifi_on_summary,
				R.string.wifi_policy_switching_summary,
				R.string.wifi_policy_lost_connection_summary,
				R.string.wifi_policy_none_summary };
		// There are five policy summaries, so a stored policy of "3" shows the lost-connection
		// summary.
		changeListPreferenceSummary(WIFI_POLICY_PREFERENCE_KEY,
				wifiPolicySummaries);
		
		// Register the summary for the location accuracy preference
		wifiLocationAccuracySummaries = new int[] {
				R.string.wifi_location_accuracy_very_high_summary,
				R.string.wifi_location_accuracy_high_summary,
				R.string.wifi_location_accuracy_standard_summary,
				R.string.wifi_location_accuracy_low_summary,
				R.string.wifi_location_accuracy_very_low_summary };
		changeListPreferenceSummary(WIFI_LOCATION_ACCURACY_PREFERENCE_KEY,
				wifiLocationAccuracySummaries);

		// The "state" flag set by init is passed on as the enabled state, so true enables the
		// management switch even though the method is named deactivate.
		deactivate(getArguments().getBoolean("state",
				false));
	}

	/**
	 * @return New instance of a Wifi preference fragment
	 */
	public static WifiPreferencesFragment init(boolean deactivate) {
		// The flag goes into the arguments Bundle instead of a field, because the framework keeps
		// a fragment's arguments when it recreates the fragment.
		WifiPreferencesFragment wifiSection = new WifiPreferencesFragment();

		Bundle args = new Bundle();
		args.putBoolean("state", deactivate);

		wifiSection.setArguments(args);
		return wifiSection;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is added here and removed in onPause, so changes are handled only while the
		// screen is showing. Summaries are not refreshed on resume; only onCreate or a later
		// change updates them.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals(WIFI_TRAFFIC_LEVEL_PREFERENCE_KEY)) {
			wifiTrafficLevelSummaries = new int[] {
					R.string.wifi_low_traffic_settings_summary,
					R.string.wifi_medium_traffic_settings_summary,
					R.string.wifi_high_traffic_settings_summary,
					R.string.wifi_no_traffic_settings_summary };
			changeListPreferenceSummary(WIFI_TRAFFIC_LEVEL_PREFERENCE_KEY,
					wifiTrafficLevelSummaries);
		} else if (key.equals(WIFI_POLICY_PREFERENCE_KEY)) {
			wifiPolicySummaries = new int[] {
					R.string.wifi_policy_wifi_off_summary,
					R.string.wifi_policy_wifi_on_summary,
					R.string.wifi_policy_switching_summary,
					R.string.wifi_policy_lost_connection_summary,
					R.string.wifi_policy_none_summary };
			changeListPreferenceSummary(WIFI_POLICY_PREFERENCE_KEY,
					wifiPolicySummaries);

			// The new policy changes which controls apply, so the enabling logic from onCreate is
			// repeated here.
			if (wifiPolicy.getValue() != null) {
				SeekbarPreference disconnectionTime = (SeekbarPreference) findPreference(WIFI_DISCONNECTION_TIME_PREFERENCE_KEY);
				SeekbarPreference connectionTime = (SeekbarPreference) findPreference(WIFI_CONNECTION_TIME_PREFERENCE_KEY);

				int policy = Integer.parseInt(wifiPolicy.getValue());
				if (policy != 2) {
					if (disconnectionTime.isEnabled()) {
						disconnectionTime.setEnabled(false);
					}
					if (connectionTime.isEnabled()) {
						connectionTime.setEnabled(false);
					}
				} else {
					disconnectionTime.setEnabled(true);
					connectionTime.setEnabled(true);
				}

				if (policy == 3) {
					if (signalCheck.isChecked()) {
						// This write re-enters the listener with the signal-check key. No branch
						// matches that key, so nothing else happens.
						signalCheck.setChecked(false);
					}
					signalCheck.setEnabled(false);
				} else {
					signalCheck.setEnabled(true);
				}
			}
		} else if (key.equals(WIFI_DISCONNECTION_TIME_PREFERENCE_KEY)
				|| key.equals(WIFI_CONNECTION_TIME_PREFERENCE_KEY)
				|| key.equals(WIFI_LOCATION_UPDATE_INTERVAL_PREFERENCE_KEY)) {
			// Time values must be at least 1
			if (sharedPreferences.getInt(key, 1) <= 0) {
				// A value of 0 or less is replaced by 1 and committed. The commit calls this
				// listener again with 1, which passes the check, so it does not loop. A missing
				// key reads as the default 1 and is left alone.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt(key, 1);
				editor.commit();
			}
		} else if (key.equals(WIFI_LOCATION_ACCURACY_PREFERENCE_KEY)) {
			wifiLocationAccuracySummaries = new int[] {
					R.string.wifi_location_accuracy_very_high_summary,
					R.string.wifi_location_accuracy_high_summary,
					R.string.wifi_location_accuracy_standard_summary,
					R.string.wifi_location_accuracy_low_summary,
					R.string.wifi_location_accuracy_very_low_summary };
			changeListPreferenceSummary(
					WIFI_LOCATION_ACCURACY_PREFERENCE_KEY,
					wifiLocationAccuracySummaries);
		}
	}

	/**
	 * Change the summary for a ListPreference
	 * @param key Key for the ListPreference
	 * @param descriptions Descriptions which are going to be used as summary
	 */
	private void changeListPreferenceSummary(String key, int[] descriptions) {
		// A summary is set only when the array length equals the number of entry values and the
		// parsed value is within the array. For example, a policy list with five values and a
		// value of "4" gets the none summary. Otherwise the summary from the XML stays.
		ListPreference pref = (ListPreference) findPreference(key);
		CharSequence[] prefValues = pref.getEntryValues();

		if (descriptions.length == prefValues.length) {
			if (pref.getValue() != null) {
				int i = Integer.parseInt(pref.getValue());

				if (i < descriptions.length) {
					pref.setSummary(getResources().getString(descriptions[i]));
				}
			}
		}
	}

	/**
	 * Enable or disable the wifi management preference
	 * @param active If it should be active or not
	 */
	public void deactivate(boolean active) {
		// The cast follows the preference type the API level offers, since SwitchPreference exists
		// only from Ice Cream Sandwich on. A failed lookup returns null and is skipped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			CheckBoxPreference wifiState = (CheckBoxPreference) findPreference(WIFI_MANAGEMENT_PREFERENCE_KEY);
			if (wifiState != null) {
				wifiState.setEnabled(active);
			}
		} else {
			SwitchPreference wifiState = (SwitchPreference) findPreference(WIFI_MANAGEMENT_PREFERENCE_KEY);
			if (wifiState != null) {
				wifiState.setEnabled(active);
			}
		}
	}
}
