package com.example.clientapp.progress;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Swaps the tab's fragment into the hosting activity's content area when its tab is selected and
 * takes it out again when the tab is left.
 */
public class ProgressTabListener implements ActionBar.TabListener {

	Fragment fragment;

	public ProgressTabListener(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.replace(android.R.id.content, fragment);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.remove(fragment);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
