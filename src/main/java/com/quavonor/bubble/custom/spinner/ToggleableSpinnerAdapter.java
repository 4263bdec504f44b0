/*
 * Array-backed spinner adapter that greys out the drop-down rows at positions 2, 3 and 4 until
 * setItemsEnabled(true) is called, while every other row is forced back to enabled. The flag is
 * read only when a drop-down row is built, and it starts false, so those three rows begin
 * disabled.
 */
package com.quavonor.bubble.custom.spinner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

public final class ToggleableSpinnerAdapter extends ArrayAdapter implements SpinnerAdapter {
	private boolean itemsEnabled = false;
	
	public ToggleableSpinnerAdapter(Context context, Object[] objects) {
		super(context, android.R.layout.simple_spinner_item, objects);
	}
	
	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);
		
		if (position == 2 || position == 3 || position == 4) {
			if (!itemsEnabled) {
				view.setEnabled(false);
				view.setClickable(true);
			} else {
				view.setEnabled(true);
				view.setClickable(false);
			}
		} else {
			// A recycled view may come from a greyed-out row, so the other rows are reset.
			view.setEnabled(true);
			view.setClickable(false);
		}
		
		return view;
	}
	
	/**
	 * Changes only rows built after this call, because nothing here asks the spinner to redraw
	 * rows already shown.
	 */
	public final void setItemsEnabled(boolean enabled) {
		itemsEnabled = enabled;
	}
}
