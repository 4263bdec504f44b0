/*
 * Writes each status toggle's new checked state to the fragment's shared preferences, choosing the
 * key from the view id. Each of the seven known ids maps to one fixed index in the keys array.
 */
package com.quavonor.bubble.fragments;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.quavonor.bubble.R;

/**
 * Saves each status toggle's state (a CheckBox, or a Switch from API 14) under its matching key.
 * The keys array must hold at least seven entries.
 */
final class StatusCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final MainFragment mainFragment;
	private final String[] keys;

	StatusCheckListener(MainFragment mainFragment, String[] keys) {
		this.mainFragment = mainFragment;
		this.keys = keys;
	}

	@Override
	public final void onCheckedChanged(CompoundButton v, boolean checked)
	{
		// A fresh editor is taken on every change and committed at the end, so each toggle is
		// saved on its own.
		final SharedPreferences.Editor editor = mainFragment.preferences.edit();

		// An id outside these seven cases writes nothing, yet the empty edit is still committed.
		switch(v.getId())
		{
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

		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded; that result is ignored here.
		editor.commit();
	}
}
