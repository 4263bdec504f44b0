package com.quavonor.bubble;

import android.app.Fragment;
import android.app.FragmentManager;
import android.preference.PreferenceFragment;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.quavonor.bubble.fragments.preferences.AppsPreferencesFragment;
import com.quavonor.bubble.fragments.preferences.BluetoothPreferencesFragment;
import com.quavonor.bubble.fragments.preferences.BrightnessPreferencesFragment;
import com.quavonor.bubble.fragments.preferences.MobilePreferencesFragment;
import com.quavonor.bubble.fragments.preferences.NightModePreferencesFragment;
import com.quavonor.bubble.fragments.preferences.OtherPreferencesFragment;
import com.quavonor.bubble.fragments.preferences.SyncPreferencesFragment;
import com.quavonor.bubble.fragments.preferences.WifiPreferencesFragment;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Adapter for eight preference tabs. Positions 0 to 7 keep one fixed order in getItem(int), getItemPosition(Object),
 * the titles and createFragment.
 */
public abstract class TabsPagerAdapter
extends FragmentPagerAdapter
{
	/**
	 * Position to WeakReference of the last fragment made for it, so these entries never keep a
	 * fragment alive.
	 */
	private SparseArray fragmentRefs = new SparseArray(0);

	final SwypeTabsPreferences preferences;
	
	private List titles;
	
	public TabsPagerAdapter(SwypeTabsPreferences preferences,
			FragmentManager fm, List titles)
	{
		super(fm);
		
		this.preferences = preferences;
		
		this.titles = titles;
	}
	
	@Override
	public final Object instantiateItem(ViewGroup container, int position)
	{
		// The subclass's fragment is only recorded weakly here; the value returned is whatever
		// super.instantiateItem(container, position) gives.
		Fragment fragment = this.createFragment(position);
		WeakReference reference = new WeakReference(fragment);
		
		this.fragmentRefs.put(position, reference);
		return super.instantiateItem(container, position);
	}
	
	@Override
	public final int getCount()
	{
		// Page count follows the titles list; any position past 7 gets null from getItem(int).
		return this.titles.size();
	}
	
	@Override
	public final CharSequence getPageTitle(int position)
	{
		return (CharSequence) this.titles.get(position);
	}
	
	public abstract Fragment createFragment(int position);
	
	@Override
	public final Fragment getItem(int position)
	{
		// A new fragment is built on every call, each given preferences.premium. Positions
		// outside 0 to 7 record nothing and return null.
		PreferenceFragment fragment = null;
		switch (position)
		{
			case 0:
			{
				fragment = 
					MobilePreferencesFragment.init(preferences.premium);
				fragmentRefs.put(position, new WeakReference(fragment));
				break;
			}
			
			case 1:
			{
				fragment = 
					WifiPreferencesFragment.init(preferences.premium);
				fragmentRefs.put(position, new WeakReference(fragment));
				break;
			}
			
			case 2:
			{
				fragment = 
					SyncPreferencesFragment.init(preferences.premium);
				fragmentRefs.put(position, new WeakReference(fragment));
				break;
			}
			
			case 3:
			{
				fragment = 
					BrightnessPreferencesFragment.init(preferences.premium);
				fragmentRefs.put(position, new WeakReference(fragment));
				break;
			}
			
			case 4:
			{
				fragment = 
					BluetoothPreferencesFragment.init(preferences.premium);
				fragmentRefs.put(position, new WeakReference(fragment));
				break;
			}
			
			case 5:
			{
				fragment = 
					AppsPreferencesFragment.init(preferences.premium);
				fragmentRefs.put(position, new WeakReference(fragment));
				break;
			}
			
			case 6:
			{
				fragment = 
					NightModePreferencesFragment.init(preferences.premium);
				fragmentRefs.put(position, new WeakReference(fragment));
				break;
			}
			
			case 7:
			{
				fragment = 
					OtherPreferencesFragment.init(preferences.premium);
				fragmentRefs.put(position, new WeakReference(fragment));
				break;
			}
		}
		return fragment;
	}
	
	@Override
	public final int getItemPosition(Object item)
	{
		// Same order as getItem(int), so each fragment type maps back to the position that built it. Any
		// other object gives POSITION_NONE.
		return item instanceof MobilePreferencesFragment ? 0 :
			item instanceof WifiPreferencesFragment ? 1 :
			item instanceof SyncPreferencesFragment ? 2 : 
			item instanceof BrightnessPreferencesFragment ? 3 :
			item instanceof BluetoothPreferencesFragment ? 4 :
			item instanceof AppsPreferencesFragment ? 5 :
			item instanceof NightModePreferencesFragment ? 6 : 
			item instanceof OtherPreferencesFragment ? 7 : 
			POSITION_NONE;
	}
}
