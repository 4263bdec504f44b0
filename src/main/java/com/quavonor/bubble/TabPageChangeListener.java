package com.quavonor.bubble;

import android.support.v4.view.bn;

final class TabPageChangeListener
extends bn
{
	final SwypeTabsPreferences preferences;
	
	TabPageChangeListener(SwypeTabsPreferences prefer)
	{
		preferences = prefer;
	}

	/* Keeps the selected action bar tab in step with the shown page. */
	@Override
	public void a(int position)
	{
		// Page index and navigation tab index are the same number.
		preferences.actionBar.setSelectedNavigationItem(position);
	}
}
