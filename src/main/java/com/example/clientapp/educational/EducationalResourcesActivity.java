/*
 * Shows educational resources in two action-bar tabs, articles and videos, each backed by a
 * fragment attached through a ProgressTabListener. On every resume, if the device is online and
 * the stored user is logged in with a usable condition, it asks ConditionManager for that
 * condition's resources. The success callback writes them to EducationalResourcesDB and then
 * refreshes only the fragment recorded in selectedFragment. selectedFragment starts as the
 * articles fragment and is changed only through selectedFragment(Fragment).
 */
package com.example.clientapp.educational;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.example.clientapp.R;
import com.example.clientapp.dgh.DGHConnectivityChangeListener;
import com.example.clientapp.progress.ProgressTabListener;
import com.valtazo.RESTLayer.ConditionManager;
import com.valtazo.RESTLayer.cache.persistence.EducationalResourceStruct;
import com.valtazo.RESTLayer.cache.persistence.EducationalResourcesDB;
import com.valtazo.RESTLayer.cache.persistence.UserDBEntry;
import com.valtazo.RESTLayer.callbacks.GetEducationalsCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.Educationals;

public class EducationalResourcesActivity extends Activity
{
	ArrayAdapter<EducationalResourceStruct> adapter;
	EducationalResourceStruct selectedItem;

	/**
	 * Both fragments are created once with the activity; the same instances go to the tab
	 * listeners and are compared by identity in updateFragment.
	 */
	ArticlesResourcesFragment articlesFragmentTab = new ArticlesResourcesFragment();
	VideoResourcesFragment videoFragmentTab 	  = new VideoResourcesFragment();
	Fragment selectedFragment = null;

	ActionBar.Tab articlesTab;
	ActionBar.Tab videoTab;
	ActionBar.Tab Tab3;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.educationals_activity);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// In tab mode the first tab added becomes the selected one, which is why selectedFragment
		// starts as the articles fragment.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		articlesTab = actionBar.newTab().setText(getResources().getString(R.string.articles));
		videoTab = actionBar.newTab().setText(getResources().getString(R.string.videos));

		articlesTab.setTabListener(new ProgressTabListener(articlesFragmentTab));
		videoTab.setTabListener(new ProgressTabListener(videoFragmentTab));

		actionBar.addTab(articlesTab);
		actionBar.addTab(videoTab);

		selectedFragment = articlesFragmentTab;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so returning to this screen fetches the resources again.
		updateEducationalList();
	}

	private void updateEducationalList()
	{
		// When offline nothing is requested and the fragments keep whatever is already cached.
		if (DGHConnectivityChangeListener.isOnline(getApplicationContext()))
		{
			getEducationals();
		}
	}

	public void updateFragment()
	{
		// Reference comparison: any fragment other than these two instances gets no update.
		if (selectedFragment == articlesFragmentTab)
		{
			articlesFragmentTab.update();
		}
		else if (selectedFragment == videoFragmentTab)
		{
			videoFragmentTab.update();
		}
	}

	private void getEducationals()
	{
		UserDBEntry usr = new UserDBEntry(getApplicationContext());

		// The condition must be non-null, not the literal text "null" and non-empty; a condition
		// stored as "null" skips the request.
		if (usr.isLoggedIn() && (usr.condition != null) &&
			(!usr.condition.equals("null")) && (usr.condition.length() != 0))
		{
			ConditionManager cm = ConditionManager.getInstance();

			// A local class in an instance method keeps a reference to this activity, so
			// updateFragment() below refreshes this activity's visible tab.
			final class GetEduRSC extends GetEducationalsCallback
			{
				Context context;

				public GetEduRSC(Context ctx)
				{
					context = ctx;
				}

				@Override
				public void onGetEducationalsSuccess(Educationals educationals)
				{
					EducationalResourcesDB eDB = new EducationalResourcesDB(context);

					// The database is written first, so the fragment update that follows reads the
					// new data.
					eDB.updateEducationals(educationals.getEducationals());

					/* Update the visible fragment */
					updateFragment();
				}

				@Override
				public void onGetEducationalsHTTPError(HTTPException exception)
				{
					// Failures are only logged; the fragments are not refreshed and keep cached
					// data.
					Log.d("TEST", "Error on getting resources. ");
				}

				@Override
				public void onGetEducationalsError(Exception exception)
				{
					Log.d("TEST", "Error on getting resources. ");
				}
			}

			// The callback gets the application context, so the database it opens is not tied to
			// this activity.
			cm.getEducationals(getApplicationContext(), usr.condition, new GetEduRSC(getApplicationContext()));
		}
	}

	public void selectedFragment(Fragment fragment)
	{
		selectedFragment = fragment;
	}
}
