package com.quavonor.bubble.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Night mode start or end time: a dialog with a TimePicker that persists the time as "HH:mm".
 */
public class TimePreference extends DialogPreference {
	private String time = "00:00";
	private TimePicker picker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Hour of a "HH:mm" value. */
	public static int getHour(String time) {
		return Integer.parseInt(time.split(":")[0]);
	}

	/** Minute of a "HH:mm" value. */
	public static int getMinute(String time) {
		return Integer.parseInt(time.split(":")[1]);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		picker.setCurrentHour(getHour(time));
		picker.setCurrentMinute(getMinute(time));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			String value = String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(),
					picker.getCurrentMinute());
			if (callChangeListener(value)) {
				setTime(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		setTime(restoreValue ? getPersistedString(time) : (String) defaultValue);
	}

	private void setTime(String value) {
		time = value;
		persistString(value);
		setSummary(value);
	}
}
