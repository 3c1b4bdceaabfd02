/*
 * Robolectric tests for the offline cache stores. They cover goal progress worked out from logged
 * weight events, offline deletes of goals and reminders that are queued as pending operations and
 * found again by local ID, the pending-operations queue itself, and refreshing educational
 * resources while keeping local viewing state. The goal tests all follow the same path: create a
 * goal, log a weight event through EventsDB, then call checkProgress.
 */
package com.valtazo.RESTLayer.cache.persistence;

import static org.junit.Assert.*;

import android.content.Context;

import com.valtazo.RESTLayer.marshalling.model.Educational;
import com.valtazo.RESTLayer.marshalling.model.Goal;
import com.valtazo.RESTLayer.marshalling.model.Reminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** GoalsDB, RemindersDB, PendingOperationsDB and EducationalResourcesDB. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
	/**
	 * Every store in these tests is built on Robolectric's application context.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds a weight goal with target 70 and progress "0". Only the status, the frequency and the
	 * initial value change between callers. Returns the local ID that newGoal gives back.
	 */
	private long newGoal(GoalsDB db, String status, String frequency, String initial) {
		Goal g = new Goal();
		g.setName("Weight"); g.setMeasurementUnit("Weight"); g.setStatus(status);
		g.setNotificationFrequency(frequency); g.setInitialMeasurement(initial);
		g.setTargetMeasurement("70"); g.setProgress("0");
		return db.newGoal(g);
	}

	/**
	 * Logs a "Weight" event in kg and then asks GoalsDB to recompute progress for that label.
	 * Returns checkProgress's result, which the first test shows is -1 when no goal matches.
	 */
	private float weigh(GoalsDB db, String value) {
		new EventsDB(ctx).newEvent("Weight", "SELF", null, null, "Weight", value, "kg", null);
		return db.checkProgress("Weight", "Weight");
	}

	/**
	 * Reloads the goal by its local ID as a string, so the test sees what checkProgress stored
	 * rather than an in-memory copy.
	 */
	private Goal goal(GoalsDB db, long localID) {
		return db.getGoalByID(String.valueOf(localID)).goal;
	}

	@Test
	public void checkProgressSavesProgressTowardTheTarget() {
		GoalsDB db = new GoalsDB(ctx);
		assertEquals(-1f, weigh(db, "75"), 0);
		long down = newGoal(db, "ACTIVE", "WEEKLY", "80");
		// Progress runs from the initial value toward the target, so a falling target works: (80 -
		// 75) / (80 - 70) * 100 = 50.
		assertEquals(50f, weigh(db, "75"), 0.01);
		assertEquals("50", goal(db, down).getProgress());
		assertEquals("ACTIVE", goal(db, down).getStatus());
		// This overload takes an EventStruct. Its label "steps" matches no weight goal, so the
		// result is -1.
		EventStruct other = new EventStruct();
		other.label = "steps"; other.value = "1";
		assertEquals(-1f, db.checkProgress(other, "Weight"), 0);
	}

	@Test
	public void checkProgressCompletesOnlyAboveTargetAndNotDailyOrCancelled() {
		GoalsDB db = new GoalsDB(ctx);
		long weekly = newGoal(db, "ACTIVE", "WEEKLY", "80");
		long daily = newGoal(db, "ACTIVE", "DAILY", "80");
		long cancelled = newGoal(db, "CANCELLED", "WEEKLY", "80");
		// A weight of 70 gives (80 - 70) / 10 * 100 = 100, yet the goal stays ACTIVE. Completion
		// needs the target to be passed, not just reached.
		weigh(db, "70");
		assertEquals("100", goal(db, weekly).getProgress());
		assertEquals("ACTIVE", goal(db, weekly).getStatus());
		// A weight of 65 gives 150, which completes the weekly goal. The daily goal records 150
		// but stays ACTIVE, and the cancelled goal is not updated at all.
		weigh(db, "65");
		assertEquals("COMPLETED", goal(db, weekly).getStatus());
		assertEquals("ACTIVE", goal(db, daily).getStatus());
		assertEquals("150", goal(db, daily).getProgress());
		assertEquals("0", goal(db, cancelled).getProgress());
	}

	/**
	 * Queues one DELETE operation and reads the queue back, so the caller gets the stored row with
	 * its queue ID. This assumes the newest row is listed last.
	 */
	private PendingOperation queued(String entity, long localID) {
		PendingOperationsDB poDB = new PendingOperationsDB(ctx);
		PendingOperation po = new PendingOperation();
		po.entity_name = entity; po.entity_ID = String.valueOf(localID); po.operation = "DELETE";
		assertTrue(poDB.addPendingOperations(Collections.singletonList(po)));
		List<PendingOperation> ops = poDB.getAllPendingOperations();
		return ops.get(ops.size() - 1);
	}

	@Test
	public void offlineGoalDeleteIsFoundByItsQueuedLocalID() {
		GoalsDB db = new GoalsDB(ctx);
		long id = newGoal(db, "ACTIVE", "WEEKLY", "80");
		assertTrue(db.deleteGoalOffline(db.getGoalByID(String.valueOf(id))));
		PendingOperation po = queued("goal", id);
		// After an offline delete the goal is gone from the live goals but can still be found
		// among deleted goals under the same local ID string the queue entry holds.
		assertNull(db.getGoalByID(po.entity_ID));
		assertEquals("Weight", db.getDeletedGoalByID(po.entity_ID).goal.getName());
		db.removeGoalFromDeletedGoals(po.entity_ID);
		assertNull(db.getDeletedGoalByID(po.entity_ID));
	}

	@Test
	public void offlineReminderDeleteIsFoundByItsQueuedLocalID() {
		RemindersDB db = new RemindersDB(ctx);
		Reminder rm = new Reminder();
		// The server ID is 12, which is kept apart from the local ID that newReminder returns.
		rm.setId(12); rm.setText("Walk");
		long id = db.newReminder(rm);
		assertTrue(db.deleteReminderOffline(db.getReminderByLocalID(id)));
		PendingOperation po = queued("reminder", id);
		// With no reminders left, getAllReminders gives null rather than an empty list.
		assertNull(db.getAllReminders());
		ReminderStruct deleted = db.getDeletedReminderByLocalID(po.entity_ID);
		assertEquals("Walk", deleted.rm.getText());
		assertEquals(12, deleted.rm.getId());
		// This method takes the local ID as a long, so the queued string is parsed first.
		db.deleteReminderFromDeletedListWithID(Long.parseLong(po.entity_ID));
		assertNull(db.getDeletedReminderByLocalID(po.entity_ID));
	}

	@Test
	public void pendingOperationsDeleteByQueueID() {
		PendingOperation a = queued("goal", 1);
		PendingOperation b = queued("reminder", 2);
		assertNotEquals(a.getID(), b.getID());
		PendingOperationsDB poDB = new PendingOperationsDB(ctx);
		// Deletion uses the queue's own ID from getID(), not entity_ID. The size check below
		// expects the queue to have been empty when this test started.
		assertTrue(poDB.deletPendingOperationWithID(a.getID()));
		List<PendingOperation> left = poDB.getAllPendingOperations();
		assertEquals(1, left.size());
		assertEquals("reminder", left.get(0).entity_name);
		assertEquals("2", left.get(0).entity_ID);
		assertEquals("DELETE", left.get(0).operation);
		assertTrue(poDB.deleteAllPendingOperations());
		assertTrue(poDB.getAllPendingOperations().isEmpty());
	}

	private static Educational edu(long id, String name) {
		Educational e = new Educational();
		e.setId(id); e.setName(name); e.setType("article");
		return e;
	}

	@Test
	public void updateEducationalsKeepsViewedAndDropsVanished() {
		EducationalResourcesDB db = new EducationalResourcesDB(ctx);
		db.newEducational(edu(1, "old"));
		db.newEducational(edu(2, "gone"));
		// viewed is stored as the text "true" or "false", not as a boolean.
		EducationalResourceStruct seen = new EducationalResourceStruct();
		seen.educational = edu(1, "old");
		seen.viewed = "true";
		seen.nVisualizations = 3;
		assertTrue(db.updateEducational(seen));
		// The server list renames resource 1, adds resource 3 and leaves out resource 2.
		db.updateEducationals(Arrays.asList(edu(1, "new"), edu(3, "fresh")));
		Map<Long, EducationalResourceStruct> byId = new HashMap<>();
		for (EducationalResourceStruct es : db.getAllEducationals())
			byId.put(es.educational.getId(), es);
		// Resource 2 is dropped. Resource 1 takes the server's new name but keeps its local viewed
		// flag and view count, while the new resource starts at "false" and 0.
		assertEquals(2, byId.size());
		assertEquals("new", byId.get(1L).educational.getName());
		assertEquals("true", byId.get(1L).viewed);
		assertEquals(3, byId.get(1L).nVisualizations);
		assertEquals("false", byId.get(3L).viewed);
		assertEquals(0, byId.get(3L).nVisualizations);
	}
}
