package com.valtazo.RESTLayer.cache.persistence;

import com.valtazo.RESTLayer.marshalling.model.Goal;

/**
 * A cached goal with the local id it is stored under.
 */
public class GoalStruct {
	public Goal goal;
	public long localID;
}
