package com.example.clientapp.goals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.clientapp.MainActivity;
import com.example.clientapp.R;
import com.valtazo.RESTLayer.DateUtils;
import com.valtazo.RESTLayer.cache.persistence.EventStruct;
import com.valtazo.RESTLayer.cache.persistence.EventsDB;
import com.valtazo.RESTLayer.marshalling.model.Goal;

import java.util.Calendar;

/**
 * Last wizard step for a measured goal: asks the target for the measurement chosen in
 * SetGoalMeasurement and adds the goal as NewWeightGoalWizard does. The measurement is the
 * goal's measurementUnit, the event label GoalsDB.checkProgress matches.
 */
public class SetGoalTargetMeasurement extends Activity
{
	String goal_measurement;
	String goal_type;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_goal_target);

		goal_measurement = getIntent().getStringExtra("goal_measurement");
		goal_type = getIntent().getStringExtra("goal_type");

		((TextView) findViewById(R.id.tvGoalMeasurement)).setText(goal_measurement);
	}

    /** Called when the user clicks the back button */
    public void back(View view)
    {
    	this.finish();
		Intent in = new Intent(this, MainActivity.class);
		startActivity(in);
    }

    /** Called when the user clicks the Done button */
	public void save(View view)
	{
		String target = ((EditText) findViewById(R.id.etGoalTarget)).getText().toString().trim();
		if (target.isEmpty())
			return;
		NewWeightGoalWizard.addGoal(this, newGoal(target));
	}

	/**
	 * The goal as NewWeightGoalWizard builds the weight goal: active from now for ten years, the
	 * initial measurement taken from the cached event of that label when there is one.
	 */
	Goal newGoal(String target)
	{
		Goal g = new Goal();
		Calendar c = Calendar.getInstance();
		g.setStartDate(DateUtils.toISO8601(c.getTime()));
		c.add(Calendar.YEAR, 10);
		g.setEndDate(DateUtils.toISO8601(c.getTime()));
		g.setName(goal_measurement);
		g.setTargetMeasurement(target);
		g.setStatus("ACTIVE");

		EventStruct ev = new EventsDB(getApplicationContext()).getEventFromKey(goal_measurement);
		if (ev != null)
			g.setInitialMeasurement(ev.value);

		g.setMeasurementUnit(goal_measurement);
		g.setGoalType(goal_type);
		g.setNotificationFrequency("");
		g.setProgress("0");
		g.setDescription("");
		g.setFrequency("");
		g.setImportance("1");
		return g;
	}
}
