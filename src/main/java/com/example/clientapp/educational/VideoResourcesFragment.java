package com.example.clientapp.educational;

import com.valtazo.RESTLayer.cache.persistence.EducationalResourcesDB;

/**
 * Lists the cached videos the way ArticlesResourcesFragment lists articles.
 */
public class VideoResourcesFragment extends ArticlesResourcesFragment {

	@Override
	String resourceType() {
		return EducationalResourcesDB.Types.VIDEOS;
	}
}
