/*
 * First wizard step: a spinner offers the goal types from the goal_types array, the last chosen
 * type is kept, and next closes this step and opens SetGoalMeasurement with that type in the
 * "selected_type" extra. back returns to MainActivity.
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

public class SetGoalType extends Activity implements AdapterView.OnItemSelectedListener
{
	Spinner mSelectionSpinner;
	/**
	 * Holds the spinner's current item; it is the value put in the extra by next.
	 */
	String  mSelectedtype;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Shares the layout with SetGoalMeasurement, so both find their spinner by the same id.
		setContentView(R.layout.new_goal_measurement_type);

		mSelectionSpinner = (Spinner) findViewById(R.id.goal_type_spinner);

    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.goal_types, R.layout.spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mSelectionSpinner.setAdapter(adapter);

    	mSelectionSpinner.setOnItemSelectedListener(this);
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
		// Finishing first keeps this step off the back stack.
		this.finish();
		Intent in = new Intent(this, SetGoalMeasurement.class);
		in.putExtra("selected_type", mSelectedtype);
		startActivity(in);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Passed on unchanged; SetGoalMeasurement compares it with "Measured" in any case.
		mSelectedtype = (String) parent.getItemAtPosition(position);

		if (mSelectedtype.equals(""))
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
