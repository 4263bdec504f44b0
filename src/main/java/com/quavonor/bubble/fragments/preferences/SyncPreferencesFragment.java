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

import com.quavonor.bubble.R;

/**
 * This class implements the Sync preferences screen fragment for API level 11 or newer.
 * 
 * 
 * @see PreferenceFragment
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SyncPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These strings are the SharedPreferences keys and must match sync_preferences. Renaming one
     * leaves stored values unread.
     */
    public static final String SYNC_MANAGEMENT_PREFERENCE_KEY = "syncenabled_settings";
	public static final String SYNC_POLICY_PREFERENCE_KEY = "sync_policy_settings";
	public static final String SYNC_EXCLUSIVE_PREFERENCE_KEY = "sync_forbid_other_syncs_settings";
	public static final String SYNC_MINIMUM_ELAPSED_TIME_PREFERENCE_KEY = "sync_minimum_elapsed_time_settings";
	
	private int[] syncPolicySummaries;
	
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.sync_preferences);
		 
		// The order must follow the policy values: "0" shows sync_all_summary and "1" shows
		// sync_google_summary.
		syncPolicySummaries = new int[] {R.string.sync_all_summary, R.string.sync_google_summary};
		changeListPreferenceSummary(SYNC_POLICY_PREFERENCE_KEY, syncPolicySummaries);
	}
	
	/**
     * Factory method that returns an instance of SyncPreferencesFragment. 
     * 
     * @param state  Indicates if service has been enabled.
    */
	public static SyncPreferencesFragment init(boolean state) {
    	SyncPreferencesFragment fragment = new SyncPreferencesFragment();
		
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
	 * If entries are 0,1, the 0 could be All or Google, so summaries[0] must refer to summary's text
	 * for All, while summaries[1] to the Google Sync.
	 * <p>
	 * This method only works for ListPreferences.
	 * 
	 * @param key Key associated to the preference to change
	 * @param summaries Array containing resources (summaries) to give to the preference referred by key, 
	 * and entries legnth must be equal to summaries length.
	 */
	private void changeListPreferenceSummary(String key, int[] summaries) {
		ListPreference syncPolicy = (ListPreference) findPreference(key);
		CharSequence[] entryValues = syncPolicy.getEntryValues();
		if (summaries.length != entryValues.length)
			return;
		
		if (syncPolicy.getValue() != null) {
			if (Integer.parseInt(syncPolicy.getValue()) <= summaries.length)
				syncPolicy.setSummary(getResources().getString(summaries[Integer.parseInt(syncPolicy.getValue())]));
		}
	}
	
	
	/** 
	 * Called when a Preference is changed. This method 
	 * update Settings values and, if enabling "prioritary" 
	 * Sync AutoShutdown, ask for confirmation because of
	 * an Exchange services bug.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(SYNC_POLICY_PREFERENCE_KEY)) {
			syncPolicySummaries = new int[] {R.string.sync_all_summary, R.string.sync_google_summary};
			changeListPreferenceSummary(SYNC_POLICY_PREFERENCE_KEY, syncPolicySummaries);
		}
		else if (key.equals(SYNC_EXCLUSIVE_PREFERENCE_KEY)) {
			// This is final because the negative button's listener captures it.
			final CheckBoxPreference syncPriority = (CheckBoxPreference) findPreference(key);
			
			// Unchecking the box also reaches this branch, but the warning only appears when the
			// box is checked.
			if (syncPriority.isChecked()) {
				// Warn the user about the Exchange services bug
				AlertDialog.Builder enableSyncPriorityAlert = new AlertDialog.Builder(getActivity());
				enableSyncPriorityAlert.setIcon(android.R.drawable.ic_dialog_alert)
												.setTitle(R.string.sync_exchange_services_bug_dialog_title)
												.setMessage(R.string.sync_exchange_services_bug_dialog_message)
												.setCancelable(false);
				
				// Yes keeps the option checked.
				enableSyncPriorityAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {   
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				
				enableSyncPriorityAlert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {   
					public void onClick(DialogInterface dialog, int whichButton) { 
						// setChecked(false) persists and re-enters this method with the box
						// unchecked, so no second dialog appears. Because the dialog is not
						// cancelable, the user must pick yes or no.
						syncPriority.setChecked(false);
						dialog.dismiss();
					}
				});
				 
				enableSyncPriorityAlert.show();
			}
		}
		// This part updates the default value of the Sync shifting time. Zero and negative values aren't allowed.
		else if (key.equals(SYNC_MINIMUM_ELAPSED_TIME_PREFERENCE_KEY))
			if (sharedPreferences.getInt(key, 1) <= 0) {
				// A missing key reads as 1 and passes. Writing 1 back fires this method again with
				// 1, so the correction does not loop.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt(key, 1);
				editor.commit();
			}
	}    
}
