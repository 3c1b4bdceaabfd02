/*
 * Drives UserManager, ConditionManager, RESTTasks and DateUtils against a server started for each
 * test from stubs/aggregator-data.json, with the client's AGGREGATOR_ENTRY_POINT setting pointed
 * at it. Each asynchronous call reports into a Got, whose await polls until one of its three
 * fields is set. Each test then reads success, HTTP error or other error from the field that was
 * set. Most tests sign in first; the last two stand alone, one using a bare JDK HttpServer and one
 * only the date formatter.
 */
package com.valtazo.RESTLayer;

import static org.junit.Assert.*;

import android.content.Context;

import com.example.clientapp.TestSupport;
import com.valtazo.RESTLayer.cache.persistence.ConditionsDB;
import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.UserDBEntry;
import com.valtazo.RESTLayer.callbacks.*;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Locale;

import standin.AggregatorStandIn;

/** UserManager and ConditionManager against the aggregator stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final UserManager um = UserManager.getInstance();
	private AggregatorStandIn server;

	/** What a callback received: the success value ("ok" when there is none) or one of the errors. */
	static class Got {
		Object ok;
		HTTPException http;
		Exception error;

		/**
		 * Returns once any of the three fields is set; which one is set tells the outcome.
		 */
		Got await() throws Exception {
			TestSupport.waitFor(() -> ok != null || http != null || error != null);
			return this;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which baseUrl then reports.
		server = AggregatorStandIn.start(0, "stubs/aggregator-data.json");
		new Settings(ctx).newSetting(Settings.Keys.AGGREGATOR_ENTRY_POINT, server.baseUrl(), "");
	}

	@After
	public void tearDown() {
		// A test may already have stopped the server and cleared this field.
		if (server != null)
			server.stop();
	}

	private Got login(String email, String password) throws Exception {
		Got g = new Got();
		um.login(ctx, email, password, new LoginCallback() {
			public void onLoginSuccess(UserDBEntry u) { g.ok = u; }
			public void onLoginHTTPError(HTTPException e) { g.http = e; }
			public void onLoginError(Exception e) { g.error = e; }
		});
		return g.await();
	}

	private void signIn() throws Exception {
		// Signs in with valid credentials and requires the returned entry's login() to be true.
		assertTrue(((UserDBEntry) login("anna.rossi@example.org", "anna-2026").ok).login());
	}

	@Test
	public void loginAnswersTheUserOrTheRefusal() throws Exception {
		// A valid login fills the stored user from the server: aggregator id 1, a self URI of the
		// base URL plus /users/1, and a token.
		UserDBEntry u = (UserDBEntry) login("anna.rossi@example.org", "anna-2026").ok;
		assertEquals("Anna", u.firstName);
		assertEquals("anna.rossi@example.org", u.eMail);
		assertEquals("1", u.aggregatorID);
		assertEquals(server.baseUrl() + "/users/1", u.selfURI);
		assertEquals("COPD", u.condition);
		assertNotNull(u.token);
		// A wrong password comes through the HTTP-error callback with 401.
		assertEquals(401, login("anna.rossi@example.org", "wrong").http.getStatusCode());
	}

	/**
	 * Start and end times are equal, and the single attribute is keyed by the event's label.
	 */
	private static Event event(String label, String type, String start, String value) {
		Event e = new Event();
		e.setLabel(label); e.setType(type); e.setStartTime(start); e.setEndTime(start);
		AttributeMap.Entry entry = new AttributeMap.Entry();
		entry.setKey(label);
		entry.setValue(new EntryValue());
		entry.getValue().setValue(value);
		e.setAttributes(new AttributeMap());
		e.getAttributes().getEntry().add(entry);
		return e;
	}

	@Test
	public void eventsByExampleMatchLabelTypeAndWindow() throws Exception {
		signIn();
		Events evs = new Events();
		// Only the first event should match the query below. The second is at 08:00 on the next
		// day, after the window ends at that day's midnight. The third has type SELF, and the
		// fourth has the label distance.
		evs.getEvents().add(event("steps", "WITHINGS.ACTIVITY", "2026-12-15T08:00:00.000+0100", "8000"));
		evs.getEvents().add(event("steps", "WITHINGS.ACTIVITY", "2026-12-16T08:00:00.000+0100", "9000"));
		evs.getEvents().add(event("steps", "SELF", "2026-12-15T09:00:00.000+0100", "10"));
		evs.getEvents().add(event("distance", "WITHINGS.ACTIVITY", "2026-12-15T09:00:00.000+0100", "5"));
		Got added = new Got();
		um.addEvents(ctx, evs, new AddEventsCallback() {
			public void onAddEventsSuccess() { added.ok = "ok"; }
			public void onAddEventsHTTPError(HTTPException e) { added.http = e; }
			public void onAddEventsError(Exception e) { added.error = e; }
		});
		assertNotNull(added.await().ok);

		Event example = new Event();
		example.setLabel("steps");
		example.setType("WITHINGS.ACTIVITY");
		// The bounds are round-tripped through toMillis and toISO8601 and cover exactly one day at
		// the +0100 offset.
		example.setStartTime(DateUtils.toISO8601(DateUtils.toMillis("2026-12-15T00:00:00.000+0100")));
		example.setEndTime(DateUtils.toISO8601(DateUtils.toMillis("2026-12-16T00:00:00.000+0100")));
		Got g = new Got();
		um.getEventsByExample(ctx, example, new GetEventsCallback() {
			public void onGetEventsSuccess(Events b) { g.ok = b; }
			public void onGetEventsHTTPError(HTTPException e) { g.http = e; }
			public void onGetEventsError(Exception e) { g.error = e; }
		});
		java.util.List<Event> found = ((Events) g.await().ok).getEvents();
		assertEquals(1, found.size());
		assertEquals("8000", found.get(0).getAttributes().getEntry().get(0).getValue().getValue());
	}

	private Got getGoals() throws Exception {
		Got g = new Got();
		um.getGoals(ctx, new GetGoalsCallback() {
			public void onGetGoalsSuccess(Goals b) { g.ok = b; }
			public void onGetGoalsHTTPError(HTTPException e) { g.http = e; }
			public void onGetGoalsError(Exception e) { g.error = e; }
		});
		return g.await();
	}

	private Got deleteGoal(Goal goal) throws Exception {
		Got g = new Got();
		um.deleteGoal(ctx, goal, new DeleteGoalCallback() {
			public void onDeleteGoalSuccess() { g.ok = "ok"; }
			public void onDeleteGoalHTTPError(HTTPException e) { g.http = e; }
			public void onDeleteGoalError(Exception e) { g.error = e; }
		});
		return g.await();
	}

	@Test
	public void goalsAddGetModifyDelete() throws Exception {
		signIn();
		Goals goals = new Goals();
		goals.getGoals().add(new Goal());
		// The goal is added with only its target set. The copy read back from the server is the
		// one modified and deleted below.
		goals.getGoals().get(0).setTargetMeasurement("8000");
		Got added = new Got();
		um.addGoals(ctx, goals, new AddGoalCallback() {
			public void onAddGoalSuccess() { added.ok = "ok"; }
			public void onAddGoalHTTPError(HTTPException e) { added.http = e; }
			public void onAddGoalError(Exception e) { added.error = e; }
		});
		assertNotNull(added.await().ok);
		Goal stored = ((Goals) getGoals().ok).getGoals().get(0);
		assertEquals("8000", stored.getTargetMeasurement());

		stored.setTargetMeasurement("10000");
		Got modified = new Got();
		um.modifyGoal(ctx, stored, new ModifyGoalCallback() {
			public void onModifyGoalSuccess() { modified.ok = "ok"; }
			public void onModifyGoalHTTPError(HTTPException e) { modified.http = e; }
			public void onModifyGoalError(Exception e) { modified.error = e; }
		});
		assertNotNull(modified.await().ok);
		assertEquals("10000", ((Goals) getGoals().ok).getGoals().get(0).getTargetMeasurement());

		assertNotNull(deleteGoal(stored).ok);
		assertTrue(((Goals) getGoals().ok).getGoals().isEmpty());
		// Deleting the same goal again gives 404 through the HTTP-error callback.
		assertEquals(404, deleteGoal(stored).http.getStatusCode());
	}

	private Got getReminders() throws Exception {
		Got g = new Got();
		um.getReminders(ctx, new GetRemindersCallback() {
			public void onGetRemindersSuccess(Reminders b) { g.ok = b; }
			public void onGetRemindersHTTPError(HTTPException e) { g.http = e; }
			public void onGetRemindersError(Exception e) { g.error = e; }
		});
		return g.await();
	}

	private Got modifyReminder(Reminder r) throws Exception {
		Got g = new Got();
		um.modifyReminder(ctx, r, new ModifyReminderCallback() {
			public void onModifyReminderSuccess() { g.ok = "ok"; }
			public void onModifyReminderHTTPError(HTTPException e) { g.http = e; }
			public void onModifyReminderError(Exception e) { g.error = e; }
		});
		return g.await();
	}

	@Test
	public void remindersAddGetModifyDelete() throws Exception {
		signIn();
		Reminders rs = new Reminders();
		rs.getReminders().add(new Reminder());
		rs.getReminders().get(0).setText("Take the inhaler");
		Got added = new Got();
		um.addReminders(ctx, rs, new AddReminderCallback() {
			public void onAddReminderSuccess() { added.ok = "ok"; }
			public void onAddReminderHTTPError(HTTPException e) { added.http = e; }
			public void onAddReminderError(Exception e) { added.error = e; }
		});
		assertNotNull(added.await().ok);
		// The copy read back from the server is the one modified and deleted below.
		Reminder stored = ((Reminders) getReminders().ok).getReminders().get(0);
		assertEquals("Take the inhaler", stored.getText());

		stored.setText("Walk");
		assertNotNull(modifyReminder(stored).ok);
		assertEquals("Walk", ((Reminders) getReminders().ok).getReminders().get(0).getText());

		Got deleted = new Got();
		um.deleteReminder(ctx, stored, new DeleteReminderCallback() {
			public void onDeleteReminderSuccess() { deleted.ok = "ok"; }
			public void onDeleteReminderHTTPError(HTTPException e) { deleted.http = e; }
			public void onDeleteReminderError(Exception e) { deleted.error = e; }
		});
		assertNotNull(deleted.await().ok);
		assertTrue(((Reminders) getReminders().ok).getReminders().isEmpty());
		// Modifying a reminder that has been deleted answers 404.
		assertEquals(404, modifyReminder(stored).http.getStatusCode());
	}

	@Test
	public void conditionBecomesTheUsersAndSelectsEducationals() throws Exception {
		signIn();
		Got g = new Got();
		// Adding a condition also updates local state: a freshly loaded UserDBEntry has it as its
		// condition, and ConditionsDB holds its description.
		ConditionManager.getInstance().addCondition(ctx, "Stroke", "since 2025", new AddConditionCallback() {
			public void onAddConditionSuccess() { g.ok = "ok"; }
			public void onAddConditionHTTPError(HTTPException e) { g.http = e; }
			public void onAddConditionError(Exception e) { g.error = e; }
		});
		assertNotNull(g.await().ok);
		UserDBEntry user = new UserDBEntry(ctx);
		assertEquals("Stroke", user.condition);
		assertEquals("since 2025", new ConditionsDB(ctx).getConditionFromLabel("Stroke").getDescription());

		Got edu = new Got();
		// The user's condition selects the educationals. The stub data yields three for Stroke,
		// the first an article.
		ConditionManager.getInstance().getEducationals(ctx, user.condition, new GetEducationalsCallback() {
			public void onGetEducationalsSuccess(Educationals b) { edu.ok = b; }
			public void onGetEducationalsHTTPError(HTTPException e) { edu.http = e; }
			public void onGetEducationalsError(Exception e) { edu.error = e; }
		});
		java.util.List<Educational> list = ((Educationals) edu.await().ok).getEducationals();
		assertEquals(3, list.size());
		assertEquals("After a stroke", list.get(0).getName());
		assertEquals("article", list.get(0).getType());
	}

	@Test
	public void unknownTokenGives401AndNoServerGivesError() throws Exception {
		signIn();
		UserDBEntry user = new UserDBEntry(ctx);
		// Saving an unknown token into the stored user makes the next call fail with 401.
		user.token = "expired";
		user.save();
		assertEquals(401, getGoals().http.getStatusCode());
		// Stopped and cleared so tearDown skips it. With nothing listening, the failure comes
		// through the general error callback as an HTTPException with status -1, not through the
		// HTTP-error callback.
		server.stop();
		server = null;
		Got g = getReminders();
		assertNull(g.http);
		assertEquals(-1, ((HTTPException) g.error).getStatusCode());
	}

	@Test
	public void anErrorWithAnEmptyBodyKeepsItsStatus() throws Exception {
		// A bare JDK server on a free loopback port answers every path with 503 and length -1,
		// which means no body.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
		s.start();
		Request r = new Request();
		r.setLink(new Link());
		r.link.setMethod(Methods.GET);
		r.link.setHref("http://127.0.0.1:" + s.getAddress().getPort() + "/");
		// sendRequestToServer returns synchronously, and the Response's exception must keep the
		// 503 even with no body to parse.
		Response answer = RESTTasks.getInstance().sendRequestToServer(r);
		s.stop(0);
		assertEquals(503, answer.getException().getStatusCode());
	}

	@Test
	public void isoDatesKeepLatinDigitsInAnArabicLocale() {
		Locale saved = Locale.getDefault();
		// Under an Arabic default locale, the ISO text of instant 0 must still consist only of
		// ASCII digits and the separators - T : . +. The finally block restores the original
		// default so later tests are unaffected.
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		try {
			assertTrue(DateUtils.toISO8601(0).matches("[-0-9T:.+]+"));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
