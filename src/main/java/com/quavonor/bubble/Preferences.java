package com.quavonor.bubble;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.quavonor.bubble.custom.BluetoothMultiSelectListPreference;

/**
 * The settings below API 11: the eight preference screens on one page.
 */
public class Preferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/** Request code of the Bluetooth enable request made by BluetoothPreferenceClickListener. */
	Integer bluetoothEnableRequest = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.mobile_preferences);
		addPreferencesFromResource(R.xml.wifi_preferences);
		addPreferencesFromResource(R.xml.sync_preferences);
		addPreferencesFromResource(R.xml.brightness_preferences);
		addPreferencesFromResource(R.xml.bluetooth_preferences);
		addPreferencesFromResource(R.xml.apps_preferences);
		addPreferencesFromResource(R.xml.night_mode_preferences);
		addPreferencesFromResource(R.xml.other_preferences);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			findPreference("paired_devices_settings").setOnPreferenceClickListener(
					new BluetoothPreferenceClickListener(this, adapter));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Bluetooth is on now, so the list of paired devices can be shown.
		if (requestCode == bluetoothEnableRequest && resultCode == RESULT_OK) {
			((BluetoothMultiSelectListPreference) findPreference("paired_devices_settings"))
					.triggerClick();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("sync_forbid_other_syncs_settings".equals(key)) {
			CheckBoxPreference syncPriority = (CheckBoxPreference) findPreference(key);
			// The same warning as on the sync settings screen, only when the box gets checked.
			if (syncPriority.isChecked()) {
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.sync_exchange_services_bug_dialog_title)
						.setMessage(R.string.sync_exchange_services_bug_dialog_message)
						.setCancelable(false)
						.setPositiveButton(android.R.string.yes, new DismissDialogClickListener(this))
						.setNegativeButton(android.R.string.no,
								new UncheckPreferenceClickListener(this, syncPriority))
						.show();
			}
		}
	}
}
