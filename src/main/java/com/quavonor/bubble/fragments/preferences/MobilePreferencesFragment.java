package com.quavonor.bubble.fragments.preferences;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.quavonor.bubble.R;
import com.quavonor.bubble.device.MobileDataController;
import com.quavonor.bubble.device.TelephonyDataController;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MobilePreferencesFragment extends PreferenceFragment implements
        OnSharedPreferenceChangeListener {

    public static final String MOBILE_TRAFFIC_LEVEL_PREFERENCE_KEY = "mobile_allowance_settings";
    public static final String MOBILE_MANAGED_KEY = "mobileenabled_settings";
    public static final String MOBILE_CONNECTION_TIME_KEY = "mobile_connection_time_settings";
    public static final String MOBILE_DISCONNECTION_TIME_KEY = "mobile_disconnection_time_settings";

    /**
     * Summary ids indexed by the traffic-level value: 0 is low, 1 medium, 2 high and 3 none.
     * onCreate sets this only when telephony is present.
     */
    private int[] mobileTrafficLevelSummaries;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mobile_preferences);

        // Below Gingerbread MR1 the managed preference can only be a checkbox, since switches
        // arrive with Ice Cream Sandwich, so this branch needs no switch cast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (!TelephonyDataController.hasTelephony(getActivity().getApplicationContext())) {
                CheckBoxPreference mobilePref = (CheckBoxPreference) findPreference(MOBILE_MANAGED_KEY);
                mobilePref.setChecked(false);
                mobilePref.setEnabled(false);
                mobilePref.setSummary(R.string.telephony_not_supported_summary);
            } else {
                // The array must have as many entries as the list has entry values, or
                // changeListPreferenceSummary leaves the summary untouched.
                mobileTrafficLevelSummaries = new int[] { R.string.mobile_low_traffic_settings_summary,
                        R.string.mobile_medium_traffic_settings_summary,
                        R.string.mobile_high_traffic_settings_summary,
                        R.string.mobile_no_traffic_settings_summary };
                changeListPreferenceSummary(MOBILE_TRAFFIC_LEVEL_PREFERENCE_KEY,
                        mobileTrafficLevelSummaries);
            }
        } else {
            if (!MobileDataController.hasTelephony(getActivity().getApplicationContext())) {
                // A switch exists only from Ice Cream Sandwich, so the cast follows the platform
                // level and must match what the XML declares for that level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    CheckBoxPreference mobilePref = (CheckBoxPreference) findPreference(MOBILE_MANAGED_KEY);
                    mobilePref.setChecked(false);
                    mobilePref.setEnabled(false);
                    mobilePref.setSummary(R.string.telephony_not_supported_summary);
                } else {
                    SwitchPreference mobilePref = (SwitchPreference) findPreference(MOBILE_MANAGED_KEY);
                    mobilePref.setChecked(false);
                    mobilePref.setEnabled(false);
                    mobilePref.setSummary(R.string.telephony_not_supported_summary);
                }
            } else {
                mobileTrafficLevelSummaries = new int[] { R.string.mobile_low_traffic_settings_summary,
                        R.string.mobile_medium_traffic_settings_summary,
                        R.string.mobile_high_traffic_settings_summary,
                        R.string.mobile_no_traffic_settings_summary };
                changeListPreferenceSummary(MOBILE_TRAFFIC_LEVEL_PREFERENCE_KEY,
                        mobileTrafficLevelSummaries);
            }
        }
    }

    public static MobilePreferencesFragment init(boolean val) {
        MobilePreferencesFragment mobilePrefs = new MobilePreferencesFragment();

        Bundle args = new Bundle();
        args.putBoolean("state", val);
        mobilePrefs.setArguments(args);

        return mobilePrefs;
    }

    /**
     * Parses the stored list value as an index, so a stored "3" selects the no-traffic summary. It
     * is skipped when no value is stored or the sizes differ, and a non-numeric value throws
     * NumberFormatException.
     */
    private void changeListPreferenceSummary(String key, int[] summaries) {
        ListPreference listPreference = (ListPreference) findPreference(key);
        CharSequence[] values = listPreference.getEntryValues();

        if (summaries.length == values.length && listPreference.getValue() != null) {
            int valueAsInt = Integer.parseInt(listPreference.getValue());
            if (valueAsInt <= summaries.length) {
                listPreference.setSummary(getResources().getString(summaries[valueAsInt]));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The registration lasts only until onPause, so changes made while the screen is paused
        // get no summary refresh or correction.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A traffic-level change rebuilds the summary array, which may still be unset if onCreate
        // found no telephony, and then refreshes the list summary.
        if (key.equals(MOBILE_TRAFFIC_LEVEL_PREFERENCE_KEY)) {
            mobileTrafficLevelSummaries = new int[] { R.string.mobile_low_traffic_settings_summary,
                    R.string.mobile_medium_traffic_settings_summary,
                    R.string.mobile_high_traffic_settings_summary,
                    R.string.mobile_no_traffic_settings_summary };
            changeListPreferenceSummary(MOBILE_TRAFFIC_LEVEL_PREFERENCE_KEY,
                    mobileTrafficLevelSummaries);
        }

        else if (key.equals(MOBILE_CONNECTION_TIME_KEY)
                || key.equals(MOBILE_DISCONNECTION_TIME_KEY)) {
            // A missing value reads as 1. Zero or negative values are replaced with 1, so a stored
            // 0 becomes 1 and a stored 5 is kept.
            int preferenceValue = sharedPreferences.getInt(key, 1);

            if (preferenceValue <= 0) {
                Editor editor = sharedPreferences.edit();
                editor.putInt(key, 1);
                // The commit fires this listener again with 1, which passes the check, so the
                // correction settles after one round.
                editor.commit();
            }
        }
    }
}
