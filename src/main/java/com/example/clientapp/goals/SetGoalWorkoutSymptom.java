package com.example.clientapp.goals;

import com.valtazo.RESTLayer.marshalling.model.Goal;

/**
 * Last wizard step for a reported (workout) goal. Activity events are cached per day, under
 * "<day>.<label>", so the goal is DAILY: DGHService then checks each day's total against the target.
 */
public class SetGoalWorkoutSymptom extends SetGoalTargetMeasurement
{
	@Override
	Goal newGoal(String target)
	{
		Goal g = super.newGoal(target);
		g.setNotificationFrequency("DAILY");
		return g;
	}
}
