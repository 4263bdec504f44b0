package com.quavonor.bubble.fragments.preferences;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.quavonor.bubble.R;
import com.quavonor.bubble.custom.BluetoothMultiSelectListPreference;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BluetoothPreferencesFragment extends PreferenceFragment implements
        OnSharedPreferenceChangeListener {

    public static final String BLUETOOTH_MANAGEMENT_PREFERENCE_KEY = "bluetooth_managed_settings";
    public static final String BLUETOOTH_POLICY_PREFERENCE_KEY = "bluetooth_activation_policy_settings";

    /**
     * Request code sent with the enable-Bluetooth intent; onActivityResult acts only on results
     * that carry it.
     */
    final Integer REQUEST_ENABLE_BT = 1;

    /**
     * Summary string ids indexed by the policy list's stored value; onCreate fills this only when
     * an adapter exists.
     */
    private int[] bluetoothPolicySummaries;
    private BluetoothMultiSelectListPreference pairedDevices;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.bluetooth_preferences);

        final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();

        if (defaultAdapter == null) {
            // The management preference is a checkbox before Ice Cream Sandwich and a switch from
            // then on, so the cast must follow the platform level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                CheckBoxPreference bluetoothPref = (CheckBoxPreference) findPreference(BLUETOOTH_MANAGEMENT_PREFERENCE_KEY);
                bluetoothPref.setChecked(false);
                bluetoothPref.setEnabled(false);
                bluetoothPref.setSummary(R.string.bluetooth_not_supported_summary);
            } else {
                SwitchPreference bluetoothPref = (SwitchPreference) findPreference(BLUETOOTH_MANAGEMENT_PREFERENCE_KEY);
                bluetoothPref.setChecked(false);
                bluetoothPref.setEnabled(false);
                bluetoothPref.setSummary(R.string.bluetooth_not_supported_summary);
            }
        } else {
            pairedDevices = (BluetoothMultiSelectListPreference) findPreference("paired_devices_settings");
            pairedDevices.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // When Bluetooth is off, the system enable dialog is launched. Returning false
                    // leaves the click unconsumed, so the preference's own click handling still
                    // runs.
                    if (!defaultAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }
                    return false;
                }
            });

            // Order matters: index 0 is activate-on-charge, 1 is activate-on-call and 2 is no
            // policy, so a stored value of "2" shows the no-activation summary.
            bluetoothPolicySummaries = new int[] { R.string.bluetooth_activate_on_charge_summary,
                    R.string.bluetooth_activate_on_call_summary,
                    R.string.bluetooth_no_activation_policy_summary };

            changeListPreferenceSummary(BLUETOOTH_POLICY_PREFERENCE_KEY, bluetoothPolicySummaries);
        }

        // getBoolean falls back to false, so without a "state" argument the management preference
        // ends up disabled whenever an adapter exists.
        Bundle args = getArguments();
        boolean state = args.getBoolean("state", false);

        deactivate(state);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an accepted enable request continues: triggerClick is called on the paired-devices
        // preference first, and then the adapter is disabled again.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            pairedDevices.triggerClick();
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    /**
     * Stores the number under "val". onCreate reads only "state", so a fragment built by this
     * overload takes the false default.
     */
    public static BluetoothPreferencesFragment init(int val) {
        BluetoothPreferencesFragment btPrefs = new BluetoothPreferencesFragment();

        Bundle args = new Bundle();
        args.putInt("val", val);
        btPrefs.setArguments(args);

        return btPrefs;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Summaries are refreshed only while the fragment is resumed; onPause removes the
        // registration again.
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

        // Other keys are ignored; a policy change rewrites the list summary from the newly stored
        // value.
        if (key.equals(BLUETOOTH_POLICY_PREFERENCE_KEY)) {
            bluetoothPolicySummaries = new int[] { R.string.bluetooth_activate_on_charge_summary,
                    R.string.bluetooth_activate_on_call_summary,
                    R.string.bluetooth_no_activation_policy_summary };

            changeListPreferenceSummary(BLUETOOTH_POLICY_PREFERENCE_KEY, bluetoothPolicySummaries);
        }
    }

    /**
     * Looks up a list preference by key and uses its stored value, parsed as an integer, as an
     * index into summaries. Nothing changes when the array size differs from the list's
     * entry-value count or when no value is stored. A non-numeric value throws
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

    public static BluetoothPreferencesFragment init(boolean val) {
        BluetoothPreferencesFragment btPrefs = new BluetoothPreferencesFragment();

        Bundle args = new Bundle();
        args.putBoolean("state", val);
        btPrefs.setArguments(args);

        return btPrefs;
    }

    private void deactivate(boolean state) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();

        // With no adapter, onCreate has already disabled the management preference, and nothing
        // here enables it again.
        if (defaultAdapter != null) {
            @SuppressWarnings("deprecation")
            Preference bluetoothPref = (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    ? (CheckBoxPreference) findPreference(BLUETOOTH_MANAGEMENT_PREFERENCE_KEY)
                    : (SwitchPreference) findPreference(BLUETOOTH_MANAGEMENT_PREFERENCE_KEY);

            if (bluetoothPref != null) {
                bluetoothPref.setEnabled(state);
            }
        }
    }
}
