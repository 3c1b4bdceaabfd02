package com.example.clientapp.educational;

import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valtazo.RESTLayer.cache.persistence.EducationalResourceStruct;
import com.valtazo.RESTLayer.cache.persistence.EducationalResourcesDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cached articles, least viewed first. A tap opens the resource's URL and stores it as
 * viewed with one more visualization. While shown, it is the activity's selected fragment.
 */
public class ArticlesResourcesFragment extends ListFragment {

	List<EducationalResourceStruct> resources = new ArrayList<EducationalResourceStruct>();

	/** The type of resource listed; VideoResourcesFragment lists videos. */
	String resourceType() {
		return EducationalResourcesDB.Types.ARTICLES;
	}

	@Override
	public void onResume() {
		super.onResume();
		((EducationalResourcesActivity) getActivity()).selectedFragment(this);
		update();
	}

	/** Reloads the list from the cache; a fragment not attached has nothing to show. */
	public void update() {
		if (!isAdded())
			return;
		resources = new EducationalResourcesDB(getActivity()).getAllEducationalsofType(resourceType());
		List<String> names = new ArrayList<String>();
		for (EducationalResourceStruct es : resources)
			names.add(es.educational.getName());
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		EducationalResourceStruct es = resources.get(position);
		es.viewed = "true";
		es.nVisualizations++;
		new EducationalResourcesDB(getActivity()).updateEducational(es);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(es.educational.getUrlOfContent())));
	}
}
