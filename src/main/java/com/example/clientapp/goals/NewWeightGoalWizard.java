/*
 * Lets the user set a weight target, shown in the unit from the WEIGHT_UOM setting and sent as
 * whole kilograms. onCreate seeds the target from the cached weight goal, or 80, and converts it
 * from kilograms for display; weight(View) opens SetWeightFragment, which reports the chosen value
 * back through setNewWeight. save converts the value back to kilograms, then changes the cached
 * weight goal through modifyGoal or builds a new Goal for addGoal. Both show a progress dialog:
 * online, UserManager is called and the callback classes dismiss it, clear the goal cache and open
 * GoalsActivity; offline, the goal is written to GoalsDB, a pending operation is queued, and
 * GoalsActivity opens at once.
 */
package com.example.clientapp.goals;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.clientapp.GoalsActivity;
import com.example.clientapp.R;
import com.example.clientapp.StyleUtils;
import com.example.clientapp.dgh.DGHConnectivityChangeListener;
import com.valtazo.RESTLayer.DateUtils;
import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.EventStruct;
import com.valtazo.RESTLayer.cache.persistence.EventsDB;
import com.valtazo.RESTLayer.cache.persistence.GoalStruct;
import com.valtazo.RESTLayer.cache.persistence.GoalsDB;
import com.valtazo.RESTLayer.cache.persistence.PendingOperation;
import com.valtazo.RESTLayer.cache.persistence.PendingOperationsDB;
import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.SettingsDBEntry;
import com.valtazo.RESTLayer.callbacks.AddGoalCallback;
import com.valtazo.RESTLayer.callbacks.ModifyGoalCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.EntryValue;
import com.valtazo.RESTLayer.marshalling.model.Goal;
import com.valtazo.RESTLayer.marshalling.model.Goals;
import com.valtazo.devices.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NewWeightGoalWizard extends Activity
{
	/**
	 * Whole number in the display unit from onCreate until save turns it into kilograms.
	 */
	int    nWeightGoal;
	String mSelectedUoM = "kg";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_weightgoal_wizard);

		// Used when no weight goal is cached.
		nWeightGoal = 80;

		TextView tvTitle = (TextView) findViewById(R.id.tvSetYourWeightGoal);
		Button btWeight 	= (Button) findViewById(R.id.btWeightGoal);

		GoalsDB gdb = new GoalsDB(getApplicationContext());
		List<GoalStruct> goals = gdb.getAllGoals();
		if (goals != null && goals.isEmpty() == false)
		{
			for (GoalStruct goal : goals)
			{
				// Goals are matched by a measurement unit of "weight" in any case; the loop does
				// not stop, so with several matches the last one sets the value.
				if ("weight".equals(goal.goal.getMeasurementUnit().toLowerCase()))
				{
					// A decimal target, such as "72.5", is rounded to whole kilograms.
					nWeightGoal = (int) Math.round(Double.valueOf(goal.goal.getTargetMeasurement()));
				}
			}
		}

		/* Convert the displayed weight to the one set in the settings */
		Settings st = new Settings(getApplicationContext());
		SettingsDBEntry sdbe = st.getSettingFromKey("WEIGHT_UOM");
		// No saved unit is treated as kilograms.
		if (sdbe != null)
		{
			mSelectedUoM = sdbe.value1;

			if (!mSelectedUoM.equals("kg"))
			{
				/* Convert weight to display uom */
				EntryValue progressValue = new EntryValue();
				progressValue.setValue(String.valueOf(nWeightGoal));
				progressValue.setDescriptor("kg");

				// The value goes in tagged "kg" and the converted number is read back from the
				// same EntryValue afterwards.
				Utils.convertValue(progressValue, sdbe.value1);

				double dProgressValue = Double.parseDouble(progressValue.getValue());
				
				/* Set the new weight in the button */
				nWeightGoal = (int) Math.round(dProgressValue);
				
				// The unit is appended in brackets to the title, e.g. " [kg]".
				tvTitle.setText(tvTitle.getText() + " [" + sdbe.value1 + "]");
			}
			else
			{
				tvTitle.setText(tvTitle.getText() + " [kg]");
			}
		}
		else
		{
			tvTitle.setText(tvTitle.getText() + " [kg]");
		}
		
		btWeight.setText(String.valueOf((nWeightGoal)));
	}
	
	public void setNewWeight(int nWeight)
	{
		// Keeps the field and the button text in step, so save uses exactly the value the user
		// sees.
		nWeightGoal = nWeight;
		
		Button btWeight 	= (Button) findViewById(R.id.btWeightGoal);
		btWeight.setText(String.valueOf((nWeightGoal)));
	}
	
	public void weight(View view) {
		SetWeightFragment weightFragment = new SetWeightFragment();
		// The dialog is given this activity and the current value, the one it reports back through
		// setNewWeight.
		weightFragment.initFrag(this, nWeightGoal);
		weightFragment.show(getFragmentManager(), "SetWeightFragment");
	}
	
    /** Called when the user clicks the Back button */
    public void back(View view) {
    	// Closes the wizard and opens the goals list instead of returning to the previous screen.
    	this.finish();
		Intent in = new Intent(this, GoalsActivity.class);
		startActivity(in);
    }
	
    /** Called when the user clicks the Done button */
    public void save(View view) {

    	/* Convert the value to kilograms if another unit is set */
		Settings st = new Settings(getApplicationContext());
		SettingsDBEntry sdbe = st.getSettingFromKey("WEIGHT_UOM");
    	// The reverse of the conversion in onCreate: the value is tagged with the display unit and
    	// converted to "kg".
    	if ((sdbe != null) && !sdbe.value1.equals("kg"))
    	{
    		EntryValue progressValue = new EntryValue();
    		progressValue.setValue(String.valueOf(nWeightGoal));
    		progressValue.setDescriptor(sdbe.value1);

    		Utils.convertValue(progressValue, "kg");

    		double dProgressValue = Double.parseDouble(progressValue.getValue());

    		// The stored target is always whole kilograms; a display-to-kg round trip can move it
    		// by a rounding step.
    		nWeightGoal = (int) Math.round(dProgressValue);
    	}
		
    	Log.d("TESTSTEPSGOAL", "Steps: " + String.valueOf(nWeightGoal));

    	/* Search for existing weight goal */
		GoalsDB gdb = new GoalsDB(getApplicationContext());
		List<GoalStruct> goals = gdb.getAllGoals();
		boolean bGoalFound = false;
		GoalStruct gNewGoal = null;
		if (goals != null && goals.isEmpty() == false)
		{
			for (GoalStruct goal : goals)
			{
				// Same matching as in onCreate; the cached goal object is changed in place and
				// that same object is passed to modifyGoal.
				if ("weight".equals(goal.goal.getMeasurementUnit().toLowerCase()))
				{
					bGoalFound = true;

					/* Get goal struct to modify */
					gNewGoal = goal;

					/* Modify target measurement */
					gNewGoal.goal.setTargetMeasurement(String.valueOf(nWeightGoal));

					Log.d("TESTSTEPSGOAL", "Modify steps goal");
				}
			}
		}
		
		if (bGoalFound)
		{
			/* Modify existing weight goal */
			modifyGoal(gNewGoal);
		}
		else
		{
			/* Add a new weight goal */
			Goal g = new Goal();
			
			/* Assign a start date for today */
    		Calendar c = Calendar.getInstance();
    		Date startDate = c.getTime();
    		
    		// Dates are sent as ISO 8601 text.
    		g.setStartDate(DateUtils.toISO8601(startDate));
    		
    		/* Make the goal expiration date = start_date + 10 years */
    		c.add(Calendar.YEAR, 10);
    		Date endDate = c.getTime();
    		
    		g.setEndDate(DateUtils.toISO8601(endDate));
    		g.setName("Weight");
    		g.setTargetMeasurement(String.valueOf(nWeightGoal));
    		g.setStatus("ACTIVE");

    		/* Set the last measurement */
    		EventsDB evs = new EventsDB(getApplicationContext());
    		// The latest cached "Weight" event becomes the initial measurement; without one the
    		// field is left unset.
    		EventStruct ev = evs.getEventFromKey("Weight");
    		if (ev != null)
    		{
    			g.setInitialMeasurement(ev.value);
    		}

    		// This unit is what the lookups in onCreate and save match, lowercased, to find this
    		// goal again.
    		g.setMeasurementUnit("Weight");
    		g.setNotificationFrequency("");
    		g.setProgress("0");

    		/* Remaining fields */
    		g.setDescription("");
    		g.setFrequency("");
    		g.setImportance("1");

    		/* Trigger the add goal! */
    		addGoal(this, g);
		}
    }

    /**
     * Online, the goal is sent and the callback closes the dialog. Offline, it is stored locally
     * and an ADD is queued. The other wizard steps add their goals through it too.
     */
    static void addGoal(Activity act, Goal goal)
    {
    	// An indeterminate dialog; online it is closed by ActualAddGoalCallback, offline at the
    	// end of this method.
    	ProgressDialog progress = ProgressDialog.show(act,
                act.getResources().getString(R.string.adding_goal),
                act.getResources().getString(R.string.please_wait), true);
    	StyleUtils.progressDialogRestyling(act.getApplicationContext(), progress);

    	Goals goals = new Goals();
    	// A one-element Goals list, because addGoals takes a collection.
    	goals.getGoals().add(goal);

    	if (DGHConnectivityChangeListener.isOnline(act.getApplicationContext()))
    	{
	    	UserManager um = UserManager.getInstance();
	    	um.addGoals(act.getApplicationContext(), goals, new ActualAddGoalCallback(act, progress));
    	}
    	else
    	{
            GoalsDB gdb = new GoalsDB(act.getApplicationContext());
            // The local row id becomes the pending operation's entity ID, linking the queued ADD
            // to the cached goal.
            long local_id = gdb.newGoal(goal);

            PendingOperationsDB poDB = new PendingOperationsDB(act);
            PendingOperation po = new PendingOperation();
        	po.entity_name = "goal";
        	po.entity_ID   = String.valueOf(local_id);
        	po.operation   = "ADD";
        	List<PendingOperation> ops = new ArrayList<PendingOperation>();
        	ops.add(po);
        	poDB.addPendingOperations(ops);

            Toast.makeText(act, "Goal saved on local cache.", Toast.LENGTH_LONG).show();
            Log.d("TEST", "Goal Added");

    		/* The goal was saved locally and queued as a pending operation */
            act.finish();
            Intent in = new Intent(act, GoalsActivity.class);
            act.startActivity(in);

            // Dismissed only after the goals list has been started, so the dialog covers the whole
            // local save.
            progress.dismiss();
    	}
    }

    /**
     * An instance method, since ActualModifyGoalCallback is an inner class that needs this
     * activity.
     */
    public void modifyGoal(GoalStruct gs)
    {
    	ProgressDialog progress = ProgressDialog.show(this,
                getResources().getString(R.string.modifying_goal),
                getResources().getString(R.string.please_wait), true);
    	StyleUtils.progressDialogRestyling(getApplicationContext(), progress);

    	if (DGHConnectivityChangeListener.isOnline(getApplicationContext()))
    	{
	    	UserManager um = UserManager.getInstance();
	    	// Only the Goal inside the GoalStruct is sent; the local ID is not part of it.
	    	um.modifyGoal(getApplicationContext(), gs.goal, new ActualModifyGoalCallback(progress));
    	}
    	else
    	{
            PendingOperationsDB poDB = new PendingOperationsDB(this);
            PendingOperation po = new PendingOperation();
        	po.entity_name = "goal";
        	// Offline changes are keyed by the cached row's local ID, not by any server
        	// identifier.
        	po.entity_ID   = String.valueOf(gs.localID);
        	po.operation   = "MODIFY";
        	List<PendingOperation> ops = new ArrayList<PendingOperation>();
        	ops.add(po);
        	poDB.addPendingOperations(ops);

            GoalsDB gdb = new GoalsDB(getApplicationContext());
            // The cached row is updated with the goal already changed in save.
            gdb.updateGoal(gs);

            Toast.makeText(this, "Report saved on local cache.", Toast.LENGTH_LONG).show();
            Log.d("TEST", "Goal Updated");

    		/* The goal was saved locally and queued as a pending operation */
            this.finish();
            Intent in = new Intent(this, GoalsActivity.class);
            startActivity(in);

            progress.dismiss();
    	}
    }

	/**
	 * Static, and given the activity explicitly, because addGoal is static and is called from
	 * other wizard activities.
	 */
	static final class ActualAddGoalCallback extends AddGoalCallback
    {
		Activity act;
		ProgressDialog progress;

    	public ActualAddGoalCallback(Activity a, ProgressDialog pd)
    	{
    		act = a;
    		progress = pd;
    	}

		@Override
		public void onAddGoalSuccess()
		{
			Log.d("TEST", "onAddGoalSuccess");

			GoalsDB gdb = new GoalsDB (act.getApplicationContext());
			
			/* Clear the cached goals */
			gdb.deleteAllGoals();

			// The wizard is closed and the goals list opened before the dialog is dismissed.
			act.finish();
			Intent in = new Intent(act, GoalsActivity.class);
			act.startActivity(in);
			
			progress.dismiss();

			Toast.makeText(act.getApplicationContext(), "Goal Succesfully Added!", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onAddGoalHTTPError(HTTPException exception)
		{
			Log.d("ACT_SECRET", "onAddGoalHTTPError");

			// On failure the dialog is closed but the wizard stays open, so save can be pressed
			// again.
			progress.dismiss();

			Toast.makeText(act.getApplicationContext(),
					"Adding Goal Failed. " + exception.getErrorMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onAddGoalError(Exception exception)
		{
			Log.d("ACT_SECRET", "onAddGoalError");

			progress.dismiss();

			Toast.makeText(act.getApplicationContext(),
					"Adding Goal Failed.", Toast.LENGTH_SHORT).show();
		}
    }

	/**
	 * An inner class: it uses this wizard's context and finishes it directly, so it serves only
	 * modifyGoal.
	 */
	final class ActualModifyGoalCallback extends ModifyGoalCallback
    {
		ProgressDialog progress;

    	public ActualModifyGoalCallback(ProgressDialog pd)
    	{
    		progress = pd;
    	}

		@Override
		public void onModifyGoalSuccess()
		{
			Log.d("TEST", "onModifyGoalSuccess");

			GoalsDB gdb = new GoalsDB (getApplicationContext());
			
			/* Clear the cached goals */
			gdb.deleteAllGoals();

			// The qualified this is needed here; a plain this would be the callback object.
			NewWeightGoalWizard.this.finish();
			Intent in = new Intent(NewWeightGoalWizard.this, GoalsActivity.class);
			startActivity(in);
			
			progress.dismiss();

			Toast.makeText(getApplicationContext(), "Goal Succesfully Modified!", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onModifyGoalHTTPError(HTTPException exception)
		{
			Log.d("ACT_SECRET", "onModifyGoalHTTPError");

			// As with adding, the wizard stays open after a failure so the change can be retried.
			progress.dismiss();

			Toast.makeText(getApplicationContext(),
					"Adding Goal Failed. " + exception.getErrorMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onModifyGoalError(Exception exception)
		{
			Log.d("ACT_SECRET", "onModifyGoalError");

			progress.dismiss();

			Toast.makeText(getApplicationContext(),
					"Adding Goal Failed.", Toast.LENGTH_SHORT).show();
		}
    }
}
