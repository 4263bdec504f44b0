/*
 * Shows the app-management preferences from an XML resource and turns the managed preference on or
 * off using a boolean from the fragment arguments. Callers build the fragment through init, which
 * stores the flag under "state". onCreate inflates the screen first, then reads that flag and
 * passes it to deactivate, which looks the preference up by key.
 */
package com.quavonor.bubble.fragments.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.quavonor.bubble.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AppsPreferencesFragment extends PreferenceFragment {

    public static final String APPS_MANAGED_KEY = "apps_managed_settings";
    public static final String APPS_WHITE_LIST_KEY = "apps_white_list_settings";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.apps_preferences);

        // The arguments exist only when the fragment was built through init; a missing "state" key
        // reads as false.
        Bundle args = getArguments();
        boolean state = args.getBoolean("state");

        deactivate(state);
    }

    public static AppsPreferencesFragment init(boolean val) {
        AppsPreferencesFragment appsPrefs = new AppsPreferencesFragment();

        Bundle args = new Bundle();
        args.putBoolean("state", val);
        appsPrefs.setArguments(args);

        return appsPrefs;
    }

    /**
     * Despite its name, the flag goes straight to setEnabled, so true enables the managed
     * preference. The cast follows the platform level, a checkbox before Ice Cream Sandwich and a
     * switch from then on, so the XML must declare the matching type.
     */
    private void deactivate(boolean state) {
        @SuppressWarnings("deprecation")
        Preference managedPref = (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                ? (CheckBoxPreference) findPreference(APPS_MANAGED_KEY)
                : (SwitchPreference) findPreference(APPS_MANAGED_KEY);

        if (managedPref != null) {
            managedPref.setEnabled(state);
        }
    }
}
