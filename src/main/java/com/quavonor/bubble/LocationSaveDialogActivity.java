package com.quavonor.bubble;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.quavonor.bubble.database.LocationDatabaseHelper;

/**
 * Shows only a dialog: whether to save the current place for Wi-Fi, or that Wi-Fi should never
 * sleep, as the extra DIALOG_TYPE_EXTRA asks.
 */
public class LocationSaveDialogActivity extends Activity {
	LocationDatabaseHelper databaseHelper;
	SQLiteDatabase database;
	double latitude;
	double longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		databaseHelper = new LocationDatabaseHelper(this);
		latitude = getIntent().getDoubleExtra("latitude", 0);
		longitude = getIntent().getDoubleExtra("longitude", 0);

		String type = getIntent().getStringExtra("com.quavonor.bubble.DIALOG_TYPE_EXTRA");
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		if ("com.quavonor.bubble.ACTION_SHOW_LOCATION_DIALOG".equals(type)) {
			builder.setTitle(R.string.location_dialog_title)
					.setMessage(R.string.location_dialog_message)
					.setPositiveButton(R.string.save, new SaveLocationClickListener(this))
					.setNegativeButton(R.string.cancel, new CancelDialogClickListener(this));
		} else if ("com.quavonor.bubble.ACTION_SHOW_SLEEP_POLICY_DIALOG".equals(type)) {
			builder.setTitle(R.string.sleep_policy_dialog_title)
					.setMessage(R.string.sleep_policy_dialog_message)
					.setPositiveButton(R.string.wifi_settings, new WifiSettingsClickListener(this))
					.setNeutralButton(R.string.dont_ask_again, new SleepPolicyClickListener(this))
					.setNegativeButton(R.string.cancel, new CancelDialogClickListener(this));
		} else {
			finish();
			return;
		}
		builder.show();
	}
}
