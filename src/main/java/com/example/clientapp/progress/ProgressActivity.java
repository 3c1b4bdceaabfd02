/*
 * Hosts two chart fragments, one per action bar tab, and each tab's ProgressTabListener swaps its
 * fragment into the content area when chosen, so the activity sets no layout of its own.
 */
package com.example.clientapp.progress;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

import com.example.clientapp.R;

/**
 * Shows the progress charts in two action bar tabs, the week's bars and the month's line.
 */
public class ProgressActivity extends Activity {

	/**
	 * Each fragment is made once per activity instance and reused every time its tab is chosen
	 * again.
	 */
	WeekProgressFragment weekFragmentTab = new WeekProgressFragment();
	MonthProgressFragment monthFragmentTab = new MonthProgressFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.week))
				.setTabListener(new ProgressTabListener(weekFragmentTab)));
		actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.month))
				.setTabListener(new ProgressTabListener(monthFragmentTab)));
	}
}
