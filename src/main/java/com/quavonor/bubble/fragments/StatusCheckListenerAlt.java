package com.quavonor.bubble.fragments;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.quavonor.bubble.R;

/**
 * Same mapping as StatusCheckListener: each status checkbox's state goes under keys[0]..keys[6].
 */
final class StatusCheckListenerAlt implements CompoundButton.OnCheckedChangeListener
{
	final MainFragment mainFragment;
	private final String[] keys;

	StatusCheckListenerAlt(MainFragment mainFragment, String[] keys) {
		this.mainFragment = mainFragment;
		this.keys = keys;
	}

	@Override
	public final void onCheckedChanged(CompoundButton v, boolean checked)
	{
		final SharedPreferences.Editor editor = mainFragment.preferences.edit();

		switch (v.getId())
		{
			// The id order must match the order of the keys array. An unlisted id stores nothing.
			case R.id.mobileStatusCheckBox:
				editor.putBoolean(keys[0], checked);
				break;

			case R.id.wifiStatusCheckBox:
				editor.putBoolean(keys[1], checked);
				break;

			case R.id.syncStatusCheckBox:
				editor.putBoolean(keys[2], checked);
				break;

			case R.id.brightnessStatusCheckBox:
				editor.putBoolean(keys[3], checked);
				break;

			case R.id.bluetoothStatusCheckBox:
				editor.putBoolean(keys[4], checked);
				break;

			case R.id.appsStatusCheckBox:
				editor.putBoolean(keys[5], checked);
				break;

			case R.id.nightStatusCheckBox:
				editor.putBoolean(keys[6], checked);
				break;
		}

		// This write is synchronous, so the value is saved before the callback returns.
		editor.commit();
	}
}
