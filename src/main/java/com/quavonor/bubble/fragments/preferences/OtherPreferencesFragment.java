package com.quavonor.bubble.fragments.preferences;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.DisplayMetrics;

import com.quavonor.bubble.HeaderPreferences;
import com.quavonor.bubble.Preferences;
import com.quavonor.bubble.R;
import com.quavonor.bubble.SwypeTabsPreferences;

import java.util.Locale;

/**
 * This class implements a second type of GENERAL preferences. 
 * <p>
 * It contains Wake and Power settings, which consists of particular settings.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OtherPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These strings are the SharedPreferences keys and must match other_preferences. The public
     * ones are read by name from elsewhere.
     */
    public static final String WAKEUP_SETTINGS_PREFERENCE_KEY = "wakeup_settings";
	private static final String POWER_SETTINGS_PREFERENCE_KEY = "power_settings";
	public static final String LANGUAGE_SETTINGS_PREFERENCE_KEY = "language_settings";
	public static final String RESTART_AUTOMATICALLY_PREFERENCE_KEY = "restart_automatically_settings";
	
	private Locale appLocale;
	private ListPreference languageListPref;
	private int[] powerSettingsSummaries;
	
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);
		 
		addPreferencesFromResource(R.xml.other_preferences);
		
		// deactivate looks preferences up by key, so it must run after inflation. getBoolean
		// without a default returns false when "state" is absent.
		deactivate(getArguments().getBoolean("state"));
		
		// The order must follow the power setting values: a stored "0" shows the disable-on-charge
		// summary.
		powerSettingsSummaries = 
				new int[] {R.string.power_disable_charge_summary, R.string.power_disable_usb_summary, 
						R.string.power_never_disabled_summary};
		changeListPreferenceSummary(POWER_SETTINGS_PREFERENCE_KEY, powerSettingsSummaries);
		
		languageListPref = (ListPreference) findPreference(LANGUAGE_SETTINGS_PREFERENCE_KEY);
		// If the preferences languages is defined, then set the language as English by default.
		String oldLanguage = languageListPref.getValue();
		// This is the locale of the current Resources, which setLocale may already have changed.
		Locale current = getResources().getConfiguration().locale;
		
		CharSequence[] availableLanguages = languageListPref.getEntryValues();
		// These setValue calls persist, but they run before onResume registers the listener, so
		// they do not trigger setLocale. A stored language is first overwritten with "en", then
		// with the current language if that is in the entry list.
		if (oldLanguage != null)
			languageListPref.setValue("en");
		
		// If no entry matches, a stored value stays "en" and a null one stays null.
		for (int i = 0; i < availableLanguages.length; i++) {
			if (availableLanguages[i].equals(current.getLanguage()))
				languageListPref.setValue((String) availableLanguages[i]);
		}
	}
	
	/**
     * Factory method that returns an instance of OtherPreferencesFragment. 
     * 
     * @param state  Boolean value indicating that service needs to be enabled.
    */
	public static OtherPreferencesFragment init(boolean state) {
		OtherPreferencesFragment fragment = new OtherPreferencesFragment();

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
		// The same rules apply as in the other fragments: the stored value is the summary index,
		// and a length mismatch or null value leaves the summary as it is.
		ListPreference powerSettings = (ListPreference) findPreference(key);
		CharSequence[] entryValues = powerSettings.getEntryValues();
		
		if (summaries.length != entryValues.length)
			return;
		
		if (powerSettings.getValue() != null) {
			if (Integer.parseInt(powerSettings.getValue()) <= summaries.length)
				powerSettings.setSummary(getResources().getString(summaries[Integer.parseInt(powerSettings.getValue())]));
		}
	}

	
	/** 
	 * Called when a Preference is changed. This method changes
	 * summaries for the power settings values and sets the locale
	 * of the interface based on chosen preference.
	 * 
	 * @see #setLocale(String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(POWER_SETTINGS_PREFERENCE_KEY)) {
			powerSettingsSummaries = 
					new int[] {R.string.power_disable_charge_summary, R.string.power_disable_usb_summary, 
							R.string.power_never_disabled_summary};
			changeListPreferenceSummary(key, powerSettingsSummaries);
		}
		else if (key.equals(LANGUAGE_SETTINGS_PREFERENCE_KEY)) {
			// This reads the preference object, which already holds the value just written.
			setLocale(languageListPref.getValue());
		} 
	}
	
	
	/**
	 * This method edits locale configuration and restarts
	 * the preferences screen so the new locale is applied.
	 * 
	 * @param lang A String that indicates the type of language for the interface.
	 */
	private void setLocale(String lang) {
        appLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The new locale reaches these Resources only through updateConfiguration. Views already
        // inflated keep their old text, which is why an activity is restarted below.
        conf.locale = appLocale;
        res.updateConfiguration(conf, dm);
        
        // When get activity already launched, it must be restarted to change layout and title
        if (getArguments().getBoolean("isTablet")) {
        	Intent intent = new Intent(getActivity(), HeaderPreferences.class);
        	// NEW_TASK with CLEAR_TOP brings the target activity to the top and drops activities
        	// above it, so the screen is rebuilt under the new locale.
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	// "state" is forwarded so the restarted screen keeps the same enabled state.
        	intent.putExtra("state", getArguments().getBoolean("state"));
        	startActivity(intent);
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	Intent intent = new Intent(getActivity(), Preferences.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	intent.putExtra("state", getArguments().getBoolean("state"));
        	startActivity(intent);
        }
        else {
        	Intent intent = new Intent(getActivity(), SwypeTabsPreferences.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	intent.putExtra("starting_fragment", 7);
        	intent.putExtra("state", getArguments().getBoolean("state"));
        	startActivity(intent);
        }
    }
	
	
	/**
	 * This method deactivates Other Preferences preferences' screen if the service isn't enabled.
	 * 
	 * @param state Boolean value obtained by a switch indicating if preferences must be enabled or not.
	 */
	private void deactivate(boolean state) {
        CheckBoxPreference wakeupSettings;
        // If the key is not in the inflated XML, nothing is disabled.
        if ((wakeupSettings = (CheckBoxPreference) findPreference(WAKEUP_SETTINGS_PREFERENCE_KEY)) != null)
        	wakeupSettings.setEnabled(state);
    }
}
