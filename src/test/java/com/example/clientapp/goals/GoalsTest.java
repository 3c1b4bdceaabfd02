/*
 * Robolectric tests for the goals list, the three-step new-goal wizard and the weight goal wizard,
 * with a user signed in against the aggregator server in setUp. The helpers chain screens by
 * taking the intent each activity starts and building the next activity from it. serverGoals reads
 * the server's copy for comparison with GoalsDB. Connectivity is switched by setting the active
 * NetworkInfo to null or back to the value captured at start. Offline changes go to
 * PendingOperationsDB and are replayed with DGHConnectivityChangeListener.doPendingOperations.
 */
package com.example.clientapp.goals;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.example.clientapp.GoalsActivity;
import com.example.clientapp.R;
import com.example.clientapp.TestSupport;
import com.example.clientapp.dgh.DGHConnectivityChangeListener;
import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.*;
import com.valtazo.RESTLayer.callbacks.*;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.AggregatorStandIn;

/** The goals screen, the new-goal wizard and the weight goal against the aggregator stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoalsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * Captured at construction so that online(true) can restore the network that online(false)
	 * removed.
	 */
	private final NetworkInfo network = cm.getActiveNetworkInfo();
	private AggregatorStandIn server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.signIn(ctx);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void online(boolean up) {
		shadowOf(cm).setActiveNetworkInfo(up ? network : null);
	}

	private List<Goal> serverGoals() throws Exception {
		// The error callbacks do nothing, so a failed request ends as a waitFor timeout.
		final Goals[] got = {null};
		UserManager.getInstance().getGoals(ctx, new GetGoalsCallback() {
			public void onGetGoalsSuccess(Goals g) { got[0] = g; }
			public void onGetGoalsHTTPError(HTTPException e) {}
			public void onGetGoalsError(Exception e) {}
		});
		TestSupport.waitFor(() -> got[0] != null);
		return got[0].getGoals();
	}

	private static <T extends Activity> T start(Class<T> c, Intent in) {
		return Robolectric.buildActivity(c, in).setup().get();
	}

	/** The intent the activity starts, waiting for an answer from the stand-in if needed. */
	private static Intent next(Activity a) throws Exception {
		// Peeking waits without consuming the intent; the intent is taken only once it is there.
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Goes through SetGoalType and SetGoalMeasurement to the target step. */
	private Activity targetStep(String type, String measurement) throws Exception {
		SetGoalType t = start(SetGoalType.class, null);
		TestSupport.pick(t.findViewById(R.id.goal_type_spinner), type);
		t.next(null);
		SetGoalMeasurement m = start(SetGoalMeasurement.class, next(t));
		TestSupport.pick(m.findViewById(R.id.goal_type_spinner), measurement);
		m.next(null);
		Intent in = next(m);
		// The target screen's class comes from the started intent: a workout goal gets
		// SetGoalWorkoutSymptom, and a measured one gets SetGoalTargetMeasurement.
		return start((Class<? extends Activity>) Class.forName(in.getComponent().getClassName()), in);
	}

	/**
	 * The cast also covers SetGoalWorkoutSymptom, which the workout test shows is a
	 * SetGoalTargetMeasurement.
	 */
	private static Intent save(Activity target, String value) throws Exception {
		((EditText) target.findViewById(R.id.etGoalTarget)).setText(value);
		((SetGoalTargetMeasurement) target).save(null);
		return next(target);
	}

	private static ListView list(GoalsActivity a) throws Exception {
		ListView lv = a.findViewById(R.id.lvGoals);
		TestSupport.waitFor(() -> lv.getAdapter() != null);
		return lv;
	}

	private static void delete(ListView lv, int position) {
		// A long press opens a confirmation dialog; its positive button deletes the goal, and
		// idling lets that run.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void measuredGoalOnlineReachesServerAndComesBackIntoTheEmptyCache() throws Exception {
		// A cached Heart Pulse event of 90 becomes the goal's initial measurement.
		new EventsDB(ctx).newEvent("Heart Pulse", "WITHINGS.BODY", "", "", "Heart Pulse", "90", "bpm", "");
		Activity target = targetStep("Measured", "Heart Pulse");
		assertTrue(target instanceof SetGoalTargetMeasurement && !(target instanceof SetGoalWorkoutSymptom));
		GoalsActivity goals = start(GoalsActivity.class, save(target, "70"));

		Goal onServer = serverGoals().get(0);
		assertEquals("Heart Pulse", onServer.getMeasurementUnit());
		assertEquals("90", onServer.getInitialMeasurement());
		assertEquals("Measured", onServer.getGoalType());

		ListView lv = list(goals);
		TestSupport.waitFor(() -> lv.getCount() == 1);
		assertEquals("Target: 70", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvGoalTarget)).getText().toString());
		GoalStruct cached = new GoalsDB(ctx).getAllGoals().get(0);
		// The cached goal carries the server's id.
		assertEquals(onServer.getId(), cached.goal.getId());

		// a filled cache is shown as it is, without the server
		server.stop();
		// A new screen opened with the server down still lists the cached goal.
		assertEquals(1, list(start(GoalsActivity.class, null)).getCount());
	}

	@Test
	public void workoutGoalOfflineIsCachedDailyAndQueuedAndDeletesAreQueuedThenReplayed() throws Exception {
		// A Weight goal already on the server gives the offline delete something to remove.
		addOnServer("Weight");
		ListView lv = list(start(GoalsActivity.class, null));
		TestSupport.waitFor(() -> lv.getCount() == 1);

		// While offline, the new goal is saved only locally and queued.
		online(false);
		Activity target = targetStep("Workout", "steps");
		assertTrue(target instanceof SetGoalWorkoutSymptom);
		save(target, "10000");
		GoalsDB gdb = new GoalsDB(ctx);
		GoalStruct steps = gdb.getAllGoalsByMeasurementType("steps").get(0);
		assertEquals("DAILY", steps.goal.getNotificationFrequency());
		// without an initial measurement, a day's steps count from 0
		new EventsDB(ctx).newEvent("100.steps", "WITHINGS.ACTIVITY", "", "", "steps", "2500", "steps", "");
		// 2500 of the 10000 target steps is 25 percent, counted from 0 because the goal has no
		// initial measurement.
		assertEquals(25f, gdb.checkProgress("100.steps", "steps"), 0.01);

		GoalStruct weight = gdb.getAllGoalsByMeasurementType("Weight").get(0);
		// The goal moves to the deleted records, and the server still has it.
		delete(lv, 0);
		assertNull(gdb.getGoalByID(String.valueOf(weight.localID)));
		assertNotNull(gdb.getDeletedGoalByID(String.valueOf(weight.localID)));
		assertEquals(1, lv.getCount());
		assertEquals(1, serverGoals().size());

		online(true);
		PendingOperationsDB po = new PendingOperationsDB(ctx);
		// Two operations are queued: the steps goal's add and the Weight goal's delete.
		assertEquals(2, po.getAllPendingOperations().size());
		// Called directly, so the replay does not wait for a connectivity broadcast.
		DGHConnectivityChangeListener.doPendingOperations(ctx);
		TestSupport.waitFor(() -> po.getAllPendingOperations().isEmpty());
		List<Goal> left = serverGoals();
		assertEquals(1, left.size());
		assertEquals("steps", left.get(0).getMeasurementUnit());
		assertEquals("10000", left.get(0).getTargetMeasurement());
		assertNull(gdb.getDeletedGoalByID(String.valueOf(weight.localID)));

		// the replayed add empties the cache, so the list reads the server's id back and can delete it
		ListView fresh = list(start(GoalsActivity.class, null));
		// This delete happens online, with the id read from the server.
		TestSupport.waitFor(() -> fresh.getCount() == 1);
		delete(fresh, 0);
		TestSupport.waitFor(() -> fresh.getCount() == 0);
		assertTrue(serverGoals().isEmpty());
	}

	@Test
	public void deletingOnlineRemovesTheGoalFromServerAndList() throws Exception {
		addOnServer("Weight", "steps");
		ListView lv = list(start(GoalsActivity.class, null));
		TestSupport.waitFor(() -> lv.getCount() == 2);
		// The name at position 1 is read before the delete shifts the list.
		String kept = ((GoalStruct) lv.getItemAtPosition(1)).goal.getName();
		delete(lv, 0);
		TestSupport.waitFor(() -> lv.getCount() == 1);
		assertEquals(kept, serverGoals().get(0).getName());
		assertEquals(1, serverGoals().size());
		// An online delete leaves nothing queued.
		assertTrue(new PendingOperationsDB(ctx).getAllPendingOperations().isEmpty());
	}

	@Test
	public void weightGoalInPoundsIsStoredInKgAddedThenModified() throws Exception {
		new Settings(ctx).newSetting("WEIGHT_UOM", "lb", "");
		NewWeightGoalWizard w = start(NewWeightGoalWizard.class, null);
		Button bt = w.findViewById(R.id.btWeightGoal);
		assertEquals("176", bt.getText().toString()); // the 80 kg default
		assertTrue(((TextView) w.findViewById(R.id.tvSetYourWeightGoal)).getText().toString().endsWith("[lb]"));
		bt.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is the picker, preset to the button's value.
		NumberPicker picker = (NumberPicker) shadowOf(d).getView();
		assertEquals(176, picker.getValue());
		picker.setValue(154);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("154", bt.getText().toString());
		w.save(null);
		// back in the list, the goal comes from the server into the emptied cache
		ListView lv = list(start(GoalsActivity.class, next(w)));
		TestSupport.waitFor(() -> lv.getCount() == 1);
		// 154 lb reaches the server as 70 kg.
		assertEquals("70", serverGoals().get(0).getTargetMeasurement());

		w = start(NewWeightGoalWizard.class, null);
		assertEquals("154", ((Button) w.findViewById(R.id.btWeightGoal)).getText().toString());
		// Saving again modifies the existing goal rather than adding one: 165 lb is stored as 75,
		// and the server still holds one goal.
		w.setNewWeight(165);
		w.save(null);
		next(w);
		List<Goal> onServer = serverGoals();
		assertEquals(1, onServer.size());
		assertEquals("75", onServer.get(0).getTargetMeasurement());
	}

	@Test
	public void weightWizardRoundsADecimalMeasuredWeightTarget() throws Exception {
		ListView lv = list(start(GoalsActivity.class, save(targetStep("Measured", "Weight"), "72.5")));
		TestSupport.waitFor(() -> lv.getCount() == 1);
		NewWeightGoalWizard w = start(NewWeightGoalWizard.class, null);
		// The stored target of 72.5 is shown rounded to 73.
		assertEquals("73", ((Button) w.findViewById(R.id.btWeightGoal)).getText().toString());
	}

	/**
	 * Adds one goal per unit, named after it with target 70, in a single request, and waits for
	 * success; a failure ends as a timeout.
	 */
	private void addOnServer(String... units) throws Exception {
		Goals gs = new Goals();
		for (String u : units) {
			Goal g = new Goal();
			g.setName(u);
			g.setMeasurementUnit(u);
			g.setTargetMeasurement("70");
			g.setStatus("ACTIVE");
			gs.getGoals().add(g);
		}
		final boolean[] done = {false};
		UserManager.getInstance().addGoals(ctx, gs, new AddGoalCallback() {
			public void onAddGoalSuccess() { done[0] = true; }
			public void onAddGoalHTTPError(HTTPException e) {}
			public void onAddGoalError(Exception e) {}
		});
		TestSupport.waitFor(() -> done[0]);
	}
}
