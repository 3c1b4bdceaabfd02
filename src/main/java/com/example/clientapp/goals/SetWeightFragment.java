/*
 * Weight dialog for NewWeightGoalWizard; initFrag must be called before it is shown. The picker
 * runs from 1 to 999 and starts at the given weight. OK passes the picked value to the wizard's
 * setNewWeight, while Cancel changes nothing.
 */
package com.example.clientapp.goals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import com.example.clientapp.R;

/**
 * Weight picker of NewWeightGoalWizard, in the wizard's display unit. OK hands the value back
 * through setNewWeight.
 */
public class SetWeightFragment extends DialogFragment
{
	/**
	 * Both fields are set only by initFrag; onCreateDialog reads them.
	 */
	NewWeightGoalWizard wizard;
	int nWeight;

	public void initFrag(NewWeightGoalWizard w, int weight)
	{
		wizard = w;
		nWeight = weight;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final NumberPicker picker = new NumberPicker(getActivity());
		picker.setMinValue(1);
		picker.setMaxValue(999);
		picker.setValue(nWeight);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.weight_goal)
				.setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only OK reports back; dismissing or cancelling leaves the wizard's
						// weight as it was.
						wizard.setNewWeight(picker.getValue());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
