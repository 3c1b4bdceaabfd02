package com.valtazo.RESTLayer.cache.persistence;

import com.valtazo.RESTLayer.marshalling.model.Educational;

/**
 * A cached educational resource with its viewed flag ("true"/"false") and how often it was shown.
 */
public class EducationalResourceStruct {
	public Educational educational;
	public String viewed;
	public int nVisualizations;
}
