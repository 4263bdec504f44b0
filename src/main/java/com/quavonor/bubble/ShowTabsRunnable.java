package com.quavonor.bubble;

import android.view.View;

final class ShowTabsRunnable implements Runnable
{
	final SwypeTabsPreferences preferences;
	
	ShowTabsRunnable(SwypeTabsPreferences prefer)
	{
		preferences = prefer;
	}

	@Override
	public void run()
	{
		preferences.viewPager.setVisibility(View.VISIBLE);
		// Shows the pager first, then calls notifyChanged on the adapter's a_3.
		preferences.pagerAdapter.a_3.notifyChanged();
	}
}
