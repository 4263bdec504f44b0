package com.quavonor.bubble;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Arrays;

/**
 * The settings from API 11 on: eight preference screens as the pages of a ViewPager, kept in step
 * with the action bar's tabs.
 */
public class SwypeTabsPreferences extends Activity implements ActionBar.TabListener {
	ActionBar actionBar;
	ViewPager viewPager;
	PreferenceTabsAdapter pagerAdapter;
	/** The "state" extra: whether the premium settings are enabled. */
	boolean premium;

	Fragment mobileFragment;
	Fragment wifiFragment;
	Fragment syncFragment;
	Fragment brightnessFragment;
	Fragment bluetoothFragment;
	Fragment appsFragment;
	Fragment nightModeFragment;
	Fragment otherFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pager);
		premium = getIntent().getBooleanExtra("state", false);

		String[] titles = getResources().getStringArray(R.array.tab_titles);
		pagerAdapter = new PreferenceTabsAdapter(this, this, getFragmentManager(),
				Arrays.asList(titles));

		viewPager = (ViewPager) findViewById(R.id.pager);
		// ShowTabsRunnable shows the pager once it is attached.
		viewPager.setVisibility(View.INVISIBLE);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new TabPageChangeListener(this));

		actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (String title : titles) {
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
		}

		viewPager.setCurrentItem(getIntent().getIntExtra("starting_fragment", 0));
		viewPager.post(new ShowTabsRunnable(this));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
