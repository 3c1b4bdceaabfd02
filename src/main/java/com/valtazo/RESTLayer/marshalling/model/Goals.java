package com.valtazo.RESTLayer.marshalling.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of Goals as the aggregator sends and takes it. The list is created on first use, so it
 * is never null.
 */
public class Goals {
	private List<Goal> goals;

	public List<Goal> getGoals() {
		if (goals == null)
			goals = new ArrayList<Goal>();
		return goals;
	}

	public void setGoals(List<Goal> goals) { this.goals = goals; }
}
