/*
 * Lists the goals cached in GoalsDB, asking the server only when the cache is empty and the
 * network is up. fetchGoals writes each server goal into GoalsDB and then shows what the cache
 * returns, so every row carries a localID. A long press leads through confirmDelete to deleteGoal.
 * Online, the server delete comes first and the cache row is removed after it; offline, the row is
 * removed in the cache and a DELETE PendingOperation keyed by localID is queued. newGoal and
 * weightGoal finish this screen and open a wizard.
 */
package com.example.clientapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.clientapp.dgh.DGHConnectivityChangeListener;
import com.example.clientapp.goals.NewWeightGoalWizard;
import com.example.clientapp.goals.SetGoalType;
import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.GoalStruct;
import com.valtazo.RESTLayer.cache.persistence.GoalsDB;
import com.valtazo.RESTLayer.cache.persistence.PendingOperation;
import com.valtazo.RESTLayer.cache.persistence.PendingOperationsDB;
import com.valtazo.RESTLayer.callbacks.DeleteGoalCallback;
import com.valtazo.RESTLayer.callbacks.GetGoalsCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.Goal;
import com.valtazo.RESTLayer.marshalling.model.Goals;

import java.util.ArrayList;
import java.util.List;

/**
 * The cached goals with their target and progress. An empty cache is filled from the aggregator
 * when the network is up (the wizards clear it after a change on the server). A long press deletes
 * a goal: online on the server, offline in the cache with a queued DELETE.
 */
public class GoalsActivity extends Activity
{
	/**
	 * Set in onCreate; each showGoals call replaces its adapter.
	 */
	ListView lvGoals;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goals_layout);

		lvGoals = (ListView) findViewById(R.id.lvGoals);
		lvGoals.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter holds GoalStruct rows, so this cast matches. Returning true consumes
				// the long press, so no click follows it.
				confirmDelete((GoalStruct) parent.getItemAtPosition(position));
				return true;
			}
		});

		List<GoalStruct> goals = new GoalsDB(getApplicationContext()).getAllGoals();
		// Offline with an empty cache, the list is simply shown empty. A non-empty cache is never
		// refreshed here.
		if ((goals == null || goals.isEmpty()) && DGHConnectivityChangeListener.isOnline(getApplicationContext()))
			fetchGoals();
		else
			showGoals(goals);
	}

	void showGoals(List<GoalStruct> goals)
	{
		// A null list becomes an empty one, so the adapter always gets a list.
		lvGoals.setAdapter(new ArrayAdapter<GoalStruct>(this, R.layout.goal_list_item, goals == null ? new ArrayList<GoalStruct>() : goals) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused; only new rows are inflated.
				View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.goal_list_item, parent, false);
				Goal g = getItem(position).goal;
				((TextView) v.findViewById(R.id.tvGoalName)).setText(g.getName());
				((TextView) v.findViewById(R.id.tvGoalTarget)).setText(getString(R.string.goal_target, g.getTargetMeasurement()));
				((TextView) v.findViewById(R.id.tvGoalProgress)).setText(getString(R.string.goal_progress, g.getProgress()));
				return v;
			}
		});
	}

	void fetchGoals()
	{
		// An indeterminate dialog stays up until one of the three callbacks dismisses it.
		final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.getting_goals), getString(R.string.please_wait), true);
		StyleUtils.progressDialogRestyling(getApplicationContext(), progress);

		UserManager.getInstance().getGoals(getApplicationContext(), new GetGoalsCallback() {
			public void onGetGoalsSuccess(Goals goals) {
				GoalsDB gdb = new GoalsDB(getApplicationContext());
				// Goals are added one by one, and the list is then read back from the cache rather
				// than built from the response, so each row has the localID that deleting needs.
				for (Goal g : goals.getGoals())
					gdb.newGoal(g);
				progress.dismiss();
				showGoals(gdb.getAllGoals());
			}

			public void onGetGoalsHTTPError(HTTPException exception) {
				progress.dismiss();
				Toast.makeText(getApplicationContext(), "Getting Goals Failed. " + exception.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}

			public void onGetGoalsError(Exception exception) {
				progress.dismiss();
				Toast.makeText(getApplicationContext(), "Getting Goals Failed.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	void confirmDelete(final GoalStruct gs)
	{
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.delete_goal, gs.goal.getName()))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteGoal(gs);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	void deleteGoal(final GoalStruct gs)
	{
		final GoalsDB gdb = new GoalsDB(getApplicationContext());
		if (DGHConnectivityChangeListener.isOnline(getApplicationContext()))
		{
			// The cache row is removed only after the server confirms; on either error it stays
			// and only a toast appears.
			UserManager.getInstance().deleteGoal(getApplicationContext(), gs.goal, new DeleteGoalCallback() {
				public void onDeleteGoalSuccess() {
					gdb.deleteGoalWithLocalID(gs.localID);
					showGoals(gdb.getAllGoals());
				}

				public void onDeleteGoalHTTPError(HTTPException exception) {
					Toast.makeText(getApplicationContext(), "Deleting Goal Failed. " + exception.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}

				public void onDeleteGoalError(Exception exception) {
					Toast.makeText(getApplicationContext(), "Deleting Goal Failed.", Toast.LENGTH_SHORT).show();
				}
			});
		}
		else
		{
			// Offline, the cache change happens now and the server is told later through the
			// queued operation.
			gdb.deleteGoalOffline(gs);

			PendingOperation po = new PendingOperation();
			po.entity_name = "goal";
			// The queued entry identifies the goal by its local ID, written as text.
			po.entity_ID   = String.valueOf(gs.localID);
			po.operation   = PendingOperationsDB.OperationType.DELETE;
			List<PendingOperation> ops = new ArrayList<PendingOperation>();
			ops.add(po);
			new PendingOperationsDB(this).addPendingOperations(ops);
			showGoals(gdb.getAllGoals());
		}
	}

	public void newGoal(View view)
	{
		// Finished before the wizard starts, so this screen is not left underneath it.
		this.finish();
		startActivity(new Intent(this, SetGoalType.class));
	}

	public void weightGoal(View view)
	{
		this.finish();
		startActivity(new Intent(this, NewWeightGoalWizard.class));
	}
}
