package com.valtazo.RESTLayer.marshalling.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of Educationals as the aggregator sends and takes it. The list is created on first use, so it
 * is never null.
 */
public class Educationals {
	private List<Educational> educationals;

	public List<Educational> getEducationals() {
		if (educationals == null)
			educationals = new ArrayList<Educational>();
		return educationals;
	}

	public void setEducationals(List<Educational> educationals) { this.educationals = educationals; }
}
