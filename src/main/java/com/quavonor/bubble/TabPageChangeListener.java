package com.quavonor.bubble;

import android.support.v4.view.ViewPager;

final class TabPageChangeListener
extends ViewPager.SimpleOnPageChangeListener
{
	final SwypeTabsPreferences preferences;
	
	TabPageChangeListener(SwypeTabsPreferences preferences)
	{
		this.preferences = preferences;
	}

	/* Keeps the selected action bar tab in step with the shown page. */
	@Override
	public void onPageSelected(int position)
	{
		// Page index and navigation tab index are the same number.
		preferences.actionBar.setSelectedNavigationItem(position);
	}
}
