package com.quavonor.bubble;

import android.view.View;

final class ShowTabsRunnable implements Runnable
{
	final SwypeTabsPreferences preferences;
	
	ShowTabsRunnable(SwypeTabsPreferences preferences)
	{
		this.preferences = preferences;
	}

	@Override
	public void run()
	{
		preferences.viewPager.setVisibility(View.VISIBLE);
		// Shows the pager first, then tells the adapter that its data changed.
		preferences.pagerAdapter.notifyDataSetChanged();
	}
}
