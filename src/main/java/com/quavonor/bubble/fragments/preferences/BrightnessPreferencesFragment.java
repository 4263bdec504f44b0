package com.quavonor.bubble.fragments.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.quavonor.bubble.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BrightnessPreferencesFragment extends PreferenceFragment implements
        OnSharedPreferenceChangeListener {

    public static final String BRIGHTNESS_MANAGEMENT_ENABLED_PREFERENCE_KEY = "brightness_managed_settings";
    public static final String BRIGHTNESS_POLICY_PREFERENCE_KEY = "brightness_policy_settings";
    public static final String BRIGHTNESS_STATIC_FILTER_VALUE_PREFERENCE_KEY = "brightness_static_value_settings";
    public static final String BRIGHTNESS_DYNAMIC_MIN_VALUE_PREFERENCE_KEY = "brightness_minimum_value_settings";
    public static final String BRIGHTNESS_DYNAMIC_MAX_VALUE_PREFERENCE_KEY = "brightness_maximum_value_settings";

    private PreferenceScreen brightnessScreen;
    /**
     * These are held even while removed from the screen, so a later policy change can add them
     * back.
     */
    private Preference minBrightness, maxBrightness, staticBrightness;
    private int[] brightnessPolicySummaries;
    /**
     * The activity captured in onAttach, which the fragment lifecycle runs before onCreate, so
     * onCreate can already read the default preferences through it.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.brightness_preferences);

        brightnessScreen = getPreferenceScreen();

        minBrightness = (Preference) findPreference(BRIGHTNESS_DYNAMIC_MIN_VALUE_PREFERENCE_KEY);
        maxBrightness = (Preference) findPreference(BRIGHTNESS_DYNAMIC_MAX_VALUE_PREFERENCE_KEY);
        staticBrightness = (Preference) findPreference(BRIGHTNESS_STATIC_FILTER_VALUE_PREFERENCE_KEY);

        // The policy is stored as a string; an unset value counts as "0", the static policy.
        int policy = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(BRIGHTNESS_POLICY_PREFERENCE_KEY, "0"));

        // Any policy other than 0 or 1 leaves all three value preferences on screen.
        if (policy == 0) {
            brightnessScreen.removePreference(minBrightness);
            brightnessScreen.removePreference(maxBrightness);
        } else if (policy == 1) {
            brightnessScreen.removePreference(staticBrightness);
        }

        // Index 0 is the static summary and 1 is the dynamic one, matching policies "0" and "1".
        brightnessPolicySummaries = new int[] { R.string.brightness_static_policy_settings_summary,
                R.string.brightness_dynamic_policy_settings_summary };

        changeListPreferenceSummary(BRIGHTNESS_POLICY_PREFERENCE_KEY, brightnessPolicySummaries);

        Bundle args = getArguments();
        boolean state = args.getBoolean("state", false);

        deactivate(state);
    }

    public static BrightnessPreferencesFragment init(boolean val) {
        BrightnessPreferencesFragment brightnessPrefs = new BrightnessPreferencesFragment();

        Bundle args = new Bundle();
        args.putBoolean("state", val);
        brightnessPrefs.setArguments(args);

        return brightnessPrefs;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        context = activity;
    }

    @Override
    public void onResume() {
        super.onResume();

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

        // The stored policy decides which value preferences are shown. Removing a preference that
        // is not on the screen does nothing, so each swap needs no check of the current layout.
        if (key.equals(BRIGHTNESS_POLICY_PREFERENCE_KEY)) {
            int policy = Integer.parseInt(sharedPreferences.getString(key, "0"));

            if (policy == 0) {
                brightnessScreen.removePreference(minBrightness);
                brightnessScreen.removePreference(maxBrightness);
                brightnessScreen.addPreference(staticBrightness);
            } else if (policy == 1) {
                brightnessScreen.removePreference(staticBrightness);
                brightnessScreen.addPreference(minBrightness);
                brightnessScreen.addPreference(maxBrightness);
            }

            brightnessPolicySummaries = new int[] { R.string.brightness_static_policy_settings_summary,
                    R.string.brightness_dynamic_policy_settings_summary };

            changeListPreferenceSummary(BRIGHTNESS_POLICY_PREFERENCE_KEY, brightnessPolicySummaries);

        } else if (key.equals(BRIGHTNESS_DYNAMIC_MIN_VALUE_PREFERENCE_KEY)) {
            // The defaults 30 and 70 apply only when a key has never been stored.
            int minBrightness = sharedPreferences.getInt(BRIGHTNESS_DYNAMIC_MIN_VALUE_PREFERENCE_KEY, 30);
            int maxBrightness = sharedPreferences.getInt(BRIGHTNESS_DYNAMIC_MAX_VALUE_PREFERENCE_KEY, 70);

            Editor editor = sharedPreferences.edit();

            // Both checks can fire, and the later put to the same key is the one committed.
            // Example: a minimum of 80 with a maximum of 70 is stored as 69.
            if (minBrightness < 5)
                editor.putInt(BRIGHTNESS_DYNAMIC_MIN_VALUE_PREFERENCE_KEY, 5);

            if (minBrightness >= maxBrightness)
                editor.putInt(BRIGHTNESS_DYNAMIC_MIN_VALUE_PREFERENCE_KEY, maxBrightness - 1);

            // When a put was made, the commit fires this listener again for the same key, and the
            // rewritten value is checked once more; with no puts the commit changes nothing.
            editor.commit();
        }

        else if (key.equals(BRIGHTNESS_DYNAMIC_MAX_VALUE_PREFERENCE_KEY)) {
            int minBrightness = sharedPreferences.getInt(BRIGHTNESS_DYNAMIC_MIN_VALUE_PREFERENCE_KEY, 30);
            int maxBrightness = sharedPreferences.getInt(BRIGHTNESS_DYNAMIC_MAX_VALUE_PREFERENCE_KEY, 70);

            Editor editor = sharedPreferences.edit();

            if (maxBrightness < 5)
                editor.putInt(BRIGHTNESS_DYNAMIC_MAX_VALUE_PREFERENCE_KEY, 5);

            // The maximum is raised to one above the minimum when it is not above it: a minimum of
            // 30 with a maximum of 20 stores 31.
            if (maxBrightness <= minBrightness)
                editor.putInt(BRIGHTNESS_DYNAMIC_MAX_VALUE_PREFERENCE_KEY, minBrightness + 1);

            editor.commit();
        }

        else if (key.equals(BRIGHTNESS_STATIC_FILTER_VALUE_PREFERENCE_KEY)) {
            int staticBrightness = sharedPreferences.getInt(BRIGHTNESS_STATIC_FILTER_VALUE_PREFERENCE_KEY, 70);

            Editor editor = sharedPreferences.edit();

            // Only a floor of 5 is kept for the static value; no upper bound is applied here.
            if (staticBrightness < 5)
                editor.putInt(BRIGHTNESS_STATIC_FILTER_VALUE_PREFERENCE_KEY, 5);

            editor.commit();
        }
    }

    /**
     * Uses the list's stored value as an index into summaries, so "1" selects the dynamic summary.
     * It is skipped when the array size differs from the entry-value count or when nothing is
     * stored, and a non-numeric value throws NumberFormatException.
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

    /**
     * Passes the flag straight to setEnabled on the management preference, a checkbox before Ice
     * Cream Sandwich and a switch from then on.
     */
    private void deactivate(boolean state) {
        @SuppressWarnings("deprecation")
        Preference managedPref = (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                ? (CheckBoxPreference) findPreference(BRIGHTNESS_MANAGEMENT_ENABLED_PREFERENCE_KEY)
                : (SwitchPreference) findPreference(BRIGHTNESS_MANAGEMENT_ENABLED_PREFERENCE_KEY);

        if (managedPref != null) {
            managedPref.setEnabled(state);
        }
    }
}
