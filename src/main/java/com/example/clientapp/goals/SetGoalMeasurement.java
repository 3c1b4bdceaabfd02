/*
 * Second wizard step: it reads the goal type from the "selected_type" extra, fills the spinner
 * with measurement or reported options according to it, and records the chosen item. next closes
 * this step and passes the measurement and type on to SetGoalTargetMeasurement for measured goals,
 * or to SetGoalWorkoutSymptom for any other type.
 */
package com.example.clientapp.goals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.example.clientapp.MainActivity;
import com.example.clientapp.R;

public class SetGoalMeasurement extends Activity implements AdapterView.OnItemSelectedListener
{
	Spinner mMeasurementSelector;
	/**
	 * Set only by onItemSelected; the spinner reports its initial item there, so next normally has
	 * a value.
	 */
	String  mSelectedMeasurement;
	String	goal_type;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_goal_measurement_type);

		mMeasurementSelector = (Spinner) findViewById(R.id.goal_type_spinner);

		// The extra must be present: goal_type is used below without a null check.
		goal_type = getIntent().getStringExtra("selected_type");

    	ArrayAdapter<CharSequence> adapter;
		// "Measured", in any case, selects the measurement list, as in next(). Any other value
		// uses the reported list.
		if (goal_type.equalsIgnoreCase("Measured"))
		{
			adapter = ArrayAdapter.createFromResource(this, R.array.goal_measurements, R.layout.spinner_item );
		}
		else
		{
	    	adapter = ArrayAdapter.createFromResource(this, R.array.goal_reported, R.layout.spinner_item);
		}

    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mMeasurementSelector.setAdapter(adapter);

    	mMeasurementSelector.setOnItemSelectedListener(this);
	}

    /** Called when the user clicks the back button */
    public void back(View view)
    {
    	this.finish();
		Intent in = new Intent(this, MainActivity.class);
		startActivity(in);
    }

	public void next(View view)
	{
		// Finishing first keeps this step off the back stack, so the next step's back button does
		// not return here.
		this.finish();
		if (goal_type.toLowerCase().equals("measured"))
		{
			Intent in = new Intent(this, SetGoalTargetMeasurement.class);
			in.putExtra("goal_measurement", mSelectedMeasurement);
			in.putExtra("goal_type", goal_type);
			startActivity(in);
		}
		else
		{
			Intent in = new Intent(this, SetGoalWorkoutSymptom.class);
			in.putExtra("goal_measurement", mSelectedMeasurement);
			in.putExtra("goal_type", goal_type);
			startActivity(in);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// The cast assumes plain string entries in the array resources.
		mSelectedMeasurement = (String) parent.getItemAtPosition(position);

		if (mSelectedMeasurement.equals(""))
		{
			// Nothing selected yet.
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		// Nothing happens if nothing is selected!
	}
}
