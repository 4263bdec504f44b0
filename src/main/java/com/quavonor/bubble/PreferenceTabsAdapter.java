/*
 * Supplies the tab fragments from a SwypeTabsPreferences object, mapping each position to one of
 * the eight fragment fields held there. TabsPagerAdapter calls createFragment from instantiateItem
 * and keeps only a weak reference to the result.
 */
package com.quavonor.bubble;

import android.app.Fragment;
import android.app.FragmentManager;

import java.util.List;

final class PreferenceTabsAdapter extends TabsPagerAdapter
{
	final SwypeTabsPreferences tabPreferences;
	
	/**
	 * The first SwypeTabsPreferences goes to the base class, which reads premium from it when
	 * building pages. The second supplies the fragments that createFragment returns.
	 */
	PreferenceTabsAdapter(SwypeTabsPreferences preferences,
			SwypeTabsPreferences tabsPreferences, FragmentManager fm,
			List titles)
	{
		super(preferences, fm, titles);
		this.tabPreferences = tabsPreferences;
	}

	@Override
	public Fragment createFragment(int position)
	{
		// Positions 0 to 7 must match the order in TabsPagerAdapter.getItem(int) and getItemPosition(Object) and the
		// title list; any other position yields null.
		return position == 0 ? tabPreferences.mobileFragment :
			position == 1 ? tabPreferences.wifiFragment : 
			position == 2 ? tabPreferences.syncFragment : 
			position == 3 ? tabPreferences.brightnessFragment : 
			position == 4 ? tabPreferences.bluetoothFragment : 
			position == 5 ? tabPreferences.appsFragment : 
			position == 6 ? tabPreferences.nightModeFragment : 
			position == 7 ? tabPreferences.otherFragment : 
			null;
	}
}
