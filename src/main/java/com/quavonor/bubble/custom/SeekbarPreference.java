package com.quavonor.bubble.custom;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavonor.bubble.R;

public class SeekbarPreference extends DialogPreference implements TextWatcher, SeekBar.OnSeekBarChangeListener 
{
	private int maxValue, value, defaultValue, progress;
	private String textAttribute; 
	private String dialogMessage;
	private EditText editText;
	private SeekBar seekBar;
	private TextView titleView, valueView;
	
	public SeekbarPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		value = 0;
		// The android:text attribute must be present. A "@" resource reference is resolved to its
		// string.
		dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
		textAttribute = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		if (textAttribute.startsWith("@")) 
		{
			textAttribute = context.getResources().getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0));
		}
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
		// max defaults to 100 when the attribute is absent.
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
		
		setDialogLayoutResource(R.layout.seekbar_preference_layout);
	}
	

	// retrieve current view and use it to initialize child views
	@Override
	protected void onBindDialogView(View view) 
	{
		super.onBindDialogView(view);
		titleView = (TextView) view.findViewById(R.id.titleView);
		if (dialogMessage != null) titleView.setText(dialogMessage);
		editText = (EditText) view.findViewById(R.id.editText1);
		editText.addTextChangedListener(this);
		valueView = (TextView) view.findViewById(R.id.editText2);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(this);
		
		// The persisted value is re-read on every bind. It overrides whatever onSetInitialValue
		// set.
		if (shouldPersist()) 
		{
			value = getPersistedInt(defaultValue);
		}
		
		seekBar.setMax(maxValue);
		// A new seekbar already stands at 0, so a value of 0 fires no progress change; the
		// progress left by a cancelled dialog must not stand in for it.
		progress = value;
		// Setting the text fires onTextChanged, which moves the seekbar. afterTextChanged clamps
		// the text to max.
		editText.setText(String.valueOf(value));
	}
	

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) 
	{
		super.onSetInitialValue(restore, defaultValue);
		if (restore) 
		{
			value = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
		} 
		else 
		{
			value = (Integer) defaultValue;
		}
	}
	

	// slide the seekbar, will be called automatically by the system
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		String value = String.valueOf(progress); 
		// Only user drags write back to the text field. A programmatic progress change has
		// fromUser false, which stops a text-to-seekbar loop.
		if (fromUser) editText.setText(value);
		valueView.setText(textAttribute == null ? "" : textAttribute);
			
		// The stored result is this progress, not the text field. Typed values reach it through
		// the seekbar.
		this.progress = progress;
	}
	

	// added to conform to 'interface' 'OnSeekBarChangeListener', will be called automatically by the system
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	
	// triggered by Android when the dialog is closed; 'ok' is true for the positive button
	@Override
	protected void onDialogClosed(boolean ok) 
	{
		if (ok) 
		{
			if (shouldPersist()) {
				// Cancel persists nothing and does not call the change listener.
				persistInt(progress);		// persist the data
			}
			callChangeListener(progress);	// notify the change listener of the new value
		}
	}
	

	// to ensure the input number doesn't exceed max
	@Override
	public void afterTextChanged(Editable s) 
	{
		String str = s.toString();
		if (!str.equals("")) 
		{
			// Example with max 100: typing 250 is replaced by 100. The edit fires the listeners
			// again, but 100 is not above max, so it stops there.
			int value = Integer.parseInt(s.toString());
			if (value > maxValue) 
			{
				s.clear();
				s.append(String.valueOf(maxValue));
			}
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	
	
	// upon text changes, update the UI
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		if (s.toString().equals("")) 
		{
			// An empty field moves the seekbar to 0.
			seekBar.setProgress(0);
		} 
		else if (Integer.valueOf(s.toString()) > maxValue) 
		{
			seekBar.setProgress(100);
		} 
		else 
		{
			seekBar.setProgress(Integer.valueOf(s.toString()));
		}
	}
}
