/*
 * Exercises the reminder feature end to end under Robolectric: the day list and its statistics,
 * the add and edit wizard and the details dialog against the signed-in server, offline queuing
 * that DGHConnectivityChangeListener.doPendingOperations replays, and alarm scheduling with its
 * notifications. Each test gets a server from TestSupport.signIn in signIn and stops it in
 * tearDown. The helpers chain together: fill drives the wizard and waits for it to finish, pick
 * opens the list and presses a button of a reminder's dialog, and onServer reads the server's list
 * through UserManager. Connectivity is cut by setting the shadow ConnectivityManager's active
 * network to null, and restored with the network captured at construction.
 */
package com.example.clientapp.reminders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;
import android.view.MotionEvent;
import android.widget.*;

import com.example.clientapp.*;
import com.example.clientapp.dgh.DGHConnectivityChangeListener;
import com.example.clientapp.preferences.ReminderPreferencesFragment;
import com.valtazo.RESTLayer.DateUtils;
import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.*;
import com.valtazo.RESTLayer.callbacks.*;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.*;

import standin.AggregatorStandIn;

/** The reminders' list, wizard, details dialog and alarms, against the aggregator stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * Captured before any test clears it, so the offline tests can restore connectivity by setting
	 * it back as the active network.
	 */
	private final NetworkInfo network = cm.getActiveNetworkInfo();
	/**
	 * Read through Robolectric shadows to inspect scheduled alarms and posted notifications.
	 */
	private final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	private AggregatorStandIn server;

	@Before
	public void signIn() throws Exception {
		// Keeps the returned server so tearDown can stop it after each test.
		server = TestSupport.signIn(ctx);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The start instant is stored as ISO 8601 text, which is how RemindersDB and ReminderSync
	 * receive it in these tests.
	 */
	private static Reminder reminder(String text, String frequency, Calendar start) {
		Reminder rm = new Reminder();
		rm.setText(text);
		rm.setFrequency(frequency);
		rm.setStartDate(DateUtils.toISO8601(start.getTime()));
		return rm;
	}

	/**
	 * Local time at hour:00:00.000 on today's date shifted by fromToday days, so day(-3, 9) is
	 * 9:00 three days ago. Zeroing minutes through milliseconds makes the results equal to exact
	 * alarm trigger times.
	 */
	private static Calendar day(int fromToday, int hour) {
		Calendar c = new GregorianCalendar();
		c.add(Calendar.DATE, fromToday);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * English full weekday name of that day, such as "Monday", the spelling the ON_ frequencies
	 * and the wizard's day checkboxes use here.
	 */
	private static String dayName(int fromToday) {
		return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(day(fromToday, 9).getTime());
	}

	/**
	 * Sorting makes assertions ignore display order. A missing adapter gives an empty list, which
	 * lets waitFor poll before the list has loaded.
	 */
	private static List<String> shown(RemindersActivity a) {
		ListView lv = a.findViewById(R.id.reminderList);
		List<String> texts = new ArrayList<>();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			texts.add(((ReminderStruct) lv.getAdapter().getItem(i)).rm.getText());
		Collections.sort(texts);
		return texts;
	}

	private static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Sends a down, a move halfway between fromX and toX, and an up at y = 50, 10 ms apart,
	 * straight to the ListView. A swipe from 400 to 50 (right to left) advances the shown day by
	 * one.
	 */
	private static void swipe(RemindersActivity a, float fromX, float toX) {
		ListView lv = a.findViewById(R.id.reminderList);
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 50, 0));
	}

	@Test
	public void dayListFollowsTheFrequencySwipesChangeTheDayStatisticsCountAnswers() {
		// The six reminders are chosen so today's and tomorrow's lists differ. The daily one
		// started three days ago and the weekly one exactly seven, so both fall on today. The ON_
		// frequencies name only today or only tomorrow, the latter mixed with an unknown day name
		// and a trailing underscore.
		RemindersDB rdb = new RemindersDB(ctx);
		rdb.newReminder(reminder("once today", "once", day(0, 9)));
		rdb.newReminder(reminder("once tomorrow", "once", day(1, 9)));
		rdb.newReminder(reminder("daily", "daily", day(-3, 9)));
		rdb.newReminder(reminder("on today", "ON_" + dayName(0), day(-3, 9)));
		rdb.newReminder(reminder("on tomorrow", "ON_Funday_" + dayName(1) + "_", day(-3, 9)));
		rdb.newReminder(reminder("weekly", "weekly", day(-7, 9)));
		EventsDB evDB = new EventsDB(ctx);
		// Four acknowledgements: "ok" and "OK" both count as OK, giving 2/4 = 50%, while NO and
		// MISSED have one each, 25%.
		String[] answers = {"ok", "OK", "no", "missed"};
		for (int i = 0; i < answers.length; i++)
			evDB.newEvent("k" + i, EventsDB.Types.REMINDER_ACKNOWLEDGEMENT, "", "", "r", answers[i], "", "");

		RemindersActivity a = Robolectric.buildActivity(RemindersActivity.class).setup().get();
		// Today lists the daily, today's ON_ reminder, the once-today one and the weekly one, but
		// neither tomorrow reminder.
		assertEquals(Arrays.asList("daily", "on today", "once today", "weekly"), shown(a));
		assertTrue(label(a, R.id.tvDayDescr).startsWith("Today, "));
		assertEquals("OK: 50%  NO: 25%  MISSED: 25%", label(a, R.id.tvRemStats));

		swipe(a, 50, 400);  // right: already today
		assertTrue(label(a, R.id.tvDayDescr).startsWith("Today, "));
		swipe(a, 400, 50);
		// Tomorrow drops today's reminders and the weekly one (six days past its weekday) and adds
		// the two tomorrow reminders.
		assertEquals(Arrays.asList("daily", "on tomorrow", "once tomorrow"), shown(a));
		assertTrue(label(a, R.id.tvDayDescr).startsWith("Tomorrow, "));
		// From tomorrow, eight more swipes would reach nine days ahead, yet the label shows the
		// day a week ahead, so forward navigation stops at seven days. That day is labelled by
		// date alone, with a leading space, instead of Today or Tomorrow.
		for (int i = 0; i < 8; i++)
			swipe(a, 400, 50);
		assertEquals(" " + DateUtils.toFormat(day(7, 9).getTime(), DateUtils.getDayOfWeekDayMonthFormat()), label(a, R.id.tvDayDescr));
	}

	/**
	 * The list of lists carries the result out of the anonymous callback. Only the success
	 * callback ends the wait.
	 */
	private List<Reminder> onServer() throws Exception {
		List<List<Reminder>> got = new ArrayList<>();
		UserManager.getInstance().getReminders(ctx, new GetRemindersCallback() {
			public void onGetRemindersSuccess(Reminders r) { got.add(r.getReminders()); }
			public void onGetRemindersHTTPError(HTTPException e) { }
			public void onGetRemindersError(Exception e) { }
		});
		TestSupport.waitFor(() -> !got.isEmpty());
		return got.get(0);
	}

	private ReminderWizardActivity wizard(Intent in) {
		return Robolectric.buildActivity(ReminderWizardActivity.class, in).setup().get();
	}

	/**
	 * Types the text and picks the frequency by spinner position (1 gives "daily" and 3 an ON_
	 * list of days in these tests). It checks exactly the day boxes whose labels appear in days
	 * and unchecks the rest, then saves and waits for the wizard to finish and hand over to
	 * RemindersActivity.
	 */
	private static void fill(ReminderWizardActivity w, String text, int frequency, String... days) throws Exception {
		((EditText) w.findViewById(R.id.etReminderText)).setText(text);
		((Spinner) w.findViewById(R.id.spFrequency)).setSelection(frequency);
		LinearLayout ll = w.findViewById(R.id.llDays);
		for (int i = 0; i < ll.getChildCount(); i++) {
			CheckBox cb = (CheckBox) ll.getChildAt(i);
			cb.setChecked(Arrays.asList(days).contains(cb.getText().toString()));
		}
		w.save(null);
		TestSupport.waitFor(w::isFinishing);
		assertEquals(RemindersActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opens the list, taps the reminder called text and presses a button of its details dialog. */
	private RemindersActivity pick(String text, int button) throws Exception {
		RemindersActivity a = Robolectric.buildActivity(RemindersActivity.class).setup().get();
		// Waiting for the text first guarantees that the index search below ends on a match.
		TestSupport.waitFor(() -> shown(a).contains(text));
		ListView lv = a.findViewById(R.id.reminderList);
		int i = 0;
		while (!((ReminderStruct) lv.getAdapter().getItem(i)).rm.getText().equals(text))
			i++;
		lv.performItemClick(null, i, i);
		// The details dialog appears asynchronously, so its fragment must exist before its
		// AlertDialog is read.
		TestSupport.waitFor(() -> a.getFragmentManager().findFragmentByTag("reminder_details") != null);
		AlertDialog d = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("reminder_details")).getDialog();
		d.getButton(button).performClick();
		// Runs the work the click posted to the main looper, such as opening the wizard or
		// deleting, before the caller checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void onlineAddEditDeleteReachTheServerListReadsTheServerWhenCacheIsEmpty() throws Exception {
		// Adding online leaves the local cache empty (getAllReminders gives null), so the list
		// opened by pick has to read the server.
		fill(wizard(new Intent().putExtra("newReminder", true)), "Inhaler", 1);
		assertEquals("daily", onServer().get(0).getFrequency());
		assertNull(new RemindersDB(ctx).getAllReminders());

		// The positive button opens the wizard for editing. Its intent is taken from the list
		// activity and used to build the wizard, which arrives prefilled.
		ReminderWizardActivity w = wizard(shadowOf(pick("Inhaler", DialogInterface.BUTTON_POSITIVE)).getNextStartedActivity());
		assertEquals("Inhaler", ((EditText) w.findViewById(R.id.etReminderText)).getText().toString());
		fill(w, "Inhaler twice", 3, dayName(0), "Sunday");
		Reminder rm = onServer().get(0);
		assertEquals("Inhaler twice", rm.getText());
		// After the three-character ON_ prefix, the frequency holds the chosen days joined by
		// underscores. Comparing as sets ignores their order, and the two days collapse into one
		// if today is Sunday.
		assertEquals(new HashSet<>(Arrays.asList(dayName(0), "Sunday")), new HashSet<>(Arrays.asList(rm.getFrequency().substring(3).split("_"))));
		// After the edit, the cache holds the reminder under the server's id.
		assertEquals(rm.getId(), new RemindersDB(ctx).getAllReminders().get(0).rm.getId());

		pick("Inhaler twice", DialogInterface.BUTTON_NEGATIVE);
		// The negative button deletes. The test waits for the cache to empty before it reads the
		// server.
		TestSupport.waitFor(() -> new RemindersDB(ctx).getAllReminders() == null);
		assertTrue(onServer().isEmpty());
	}

	@Test
	public void offlineAddEditDeleteAreQueuedAndTheReplayReachesTheServer() throws Exception {
		fill(wizard(new Intent().putExtra("newReminder", true)), "Walk", 1);
		RemindersDB rdb = new RemindersDB(ctx);
		// Caches the server's copy of Walk to get the local id that the offline edit below refers
		// to.
		long walk = rdb.newReminder(onServer().get(0));
		PendingOperationsDB poDB = new PendingOperationsDB(ctx);

		// With no active network, the add and the edit are queued as two pending operations
		// instead of being sent.
		shadowOf(cm).setActiveNetworkInfo(null);
		fill(wizard(new Intent().putExtra("newReminder", true)), "Stretch", 1);
		fill(wizard(new Intent().putExtra(ReminderWizardActivity.EXTRA_LOCAL_ID, walk)), "Walk more", 1);
		assertEquals(2, poDB.getAllPendingOperations().size());
		shadowOf(cm).setActiveNetworkInfo(network);
		// Replays the queue once connectivity is back. The server then lists the edited Walk first
		// and the added Stretch after it.
		DGHConnectivityChangeListener.doPendingOperations(ctx);
		TestSupport.waitFor(() -> poDB.getAllPendingOperations().isEmpty());
		List<String> texts = new ArrayList<>();
		for (Reminder r : onServer())
			texts.add(r.getText());
		assertEquals(Arrays.asList("Walk more", "Stretch"), texts);

		// the replayed add empties the cache, so the list reads the server's ids back
		RemindersActivity a = Robolectric.buildActivity(RemindersActivity.class).setup().get();
		TestSupport.waitFor(() -> shown(a).contains("Stretch"));
		// Offline again, deleting Stretch removes it from the live table at once and queues a
		// DELETE whose entity_ID is its local id.
		shadowOf(cm).setActiveNetworkInfo(null);
		pick("Stretch", DialogInterface.BUTTON_NEGATIVE);
		long stretch = Long.parseLong(poDB.getAllPendingOperations().get(0).entity_ID);
		assertNull(rdb.getReminderByLocalID(stretch));
		assertEquals("DELETE", poDB.getAllPendingOperations().get(0).operation);
		shadowOf(cm).setActiveNetworkInfo(network);
		DGHConnectivityChangeListener.doPendingOperations(ctx);
		// Waits until the replay has emptied the queue and also dropped the deleted-reminder
		// record. After that, only the edited Walk remains on the server.
		TestSupport.waitFor(() -> poDB.getAllPendingOperations().isEmpty() && rdb.getDeletedReminderByLocalID(stretch) == null);
		assertEquals("Walk more", onServer().get(0).getText());
		assertEquals(1, onServer().size());
	}

	@Test
	public void syncSetsOneAlarmPerReminderAtItsNextOccurrenceCancellingEarlierOnes() {
		// The reference time is fixed at noon. Month index 11 is December, since Calendar months
		// count from 0.
		Calendar now = new GregorianCalendar(2026, Calendar.DECEMBER, 16, 12, 0);  // a Wednesday
		Reminders rs = new Reminders();
		// Expected next occurrences: the daily one at 8:00 the next morning, the weekly one
		// (started on the Monday two days earlier) at 10:00 the following Monday, the
		// Friday/Sunday one at 7:30 on Friday, and the second once reminder at its own start. The
		// once reminder at 8:00 this morning has already passed and gets no alarm, so five
		// reminders yield four alarms.
		rs.getReminders().add(reminder("daily", "daily", new GregorianCalendar(2026, 11, 1, 8, 0)));
		rs.getReminders().add(reminder("weekly", "weekly", new GregorianCalendar(2026, 11, 14, 10, 0)));
		rs.getReminders().add(reminder("days", "ON_Friday_Sunday", new GregorianCalendar(2026, 11, 1, 7, 30)));
		rs.getReminders().add(reminder("past", "once", new GregorianCalendar(2026, 11, 16, 8, 0)));
		rs.getReminders().add(reminder("once", "once", new GregorianCalendar(2026, 11, 20, 9, 0)));
		ReminderSync.getInstance(ctx).sync(ctx, rs, now);
		assertEquals(new HashSet<>(Arrays.asList(new GregorianCalendar(2026, 11, 17, 8, 0).getTime(),
				new GregorianCalendar(2026, 11, 21, 10, 0).getTime(), new GregorianCalendar(2026, 11, 18, 7, 30).getTime(),
				new GregorianCalendar(2026, 11, 20, 9, 0).getTime())), alarmTimes());

		// Re-syncing with only the daily reminder left must keep its alarm and cancel the other
		// three.
		rs.getReminders().subList(1, 5).clear();
		ReminderSync.getInstance(ctx).sync(ctx, rs, now);
		assertEquals(Collections.singleton(new GregorianCalendar(2026, 11, 17, 8, 0).getTime()), alarmTimes());
	}

	/**
	 * Collects the trigger instants of every alarm the shadow AlarmManager holds. Equal times
	 * count once in the set.
	 */
	private Set<Date> alarmTimes() {
		Set<Date> times = new HashSet<>();
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			times.add(new Date(a.getTriggerAtMs()));
		return times;
	}

	/**
	 * Hands the intent that a PendingIntent wraps directly to a new ReminderAlarmReceiver, as the
	 * alarm or notification action would on going off.
	 */
	private void fire(PendingIntent pi) {
		new ReminderAlarmReceiver().onReceive(ctx, shadowOf(pi).getSavedIntent());
	}

	/** Sets and fires the alarm of a reminder due in an hour; returns its expiry alarm. */
	private ScheduledAlarm alarmGoesOff() {
		// With a 5-minute expiry, the expiry alarm below is due 5 × 60 000 = 300 000 ms after the
		// reminder fires, checked within 5 s.
		new Settings(ctx).newSetting(Settings.Keys.REMINDER_EXPIRES_mins, "5", "");
		Calendar inAnHour = new GregorianCalendar();
		inAnHour.add(Calendar.HOUR, 1);
		Reminders rs = new Reminders();
		rs.getReminders().add(reminder("Inhaler", "once", inAnHour));
		ReminderSync.getInstance(ctx).sync(ctx, rs, new GregorianCalendar());
		// Only this reminder is synced, so the next scheduled alarm is its own.
		fire(shadowOf(am).peekNextScheduledAlarm().operation);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Inhaler", n.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		// Firing the reminder alarm schedules its expiry alarm, which is now the next one.
		ScheduledAlarm expiry = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(System.currentTimeMillis() + 300000, expiry.getTriggerAtMs(), 5000);
		return expiry;
	}

	/**
	 * Exactly one acknowledgement event must be stored, and its value is returned.
	 */
	private static String answer(Context ctx) {
		List<EventStruct> evs = new EventsDB(ctx).getEventsFromType(EventsDB.Types.REMINDER_ACKNOWLEDGEMENT);
		assertEquals(1, evs.size());
		return evs.get(0).value;
	}

	@Test
	public void anAlarmsNotificationAnsweredOkIsStoredAndUploaded() throws Exception {
		ScheduledAlarm expiry = alarmGoesOff();
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("OK", n.actions[0].title.toString());
		// Pressing the first action (OK) clears the notification. Firing the expiry afterwards
		// leaves the stored answer as "ok" rather than overwriting it.
		fire(n.actions[0].actionIntent);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		fire(expiry.operation);
		assertEquals("ok", answer(ctx));

		// Connectivity was never removed, so the replay uploads the acknowledgement. The server's
		// copy carries "ok" in its first attribute.
		DGHConnectivityChangeListener.doPendingOperations(ctx);
		PendingOperationsDB poDB = new PendingOperationsDB(ctx);
		TestSupport.waitFor(() -> poDB.getAllPendingOperations().isEmpty());
		Event example = new Event();
		example.setType(EventsDB.Types.REMINDER_ACKNOWLEDGEMENT);
		List<Event> got = new ArrayList<>();
		UserManager.getInstance().getEventsByExample(ctx, example, new GetEventsCallback() {
			public void onGetEventsSuccess(Events evs) { got.addAll(evs.getEvents()); }
			public void onGetEventsHTTPError(HTTPException e) { }
			public void onGetEventsError(Exception e) { }
		});
		TestSupport.waitFor(() -> !got.isEmpty());
		assertEquals("ok", got.get(0).getAttributes().getEntry().get(0).getValue().getValue());
	}

	@Test
	public void anUnansweredReminderBecomesMissedWhenItExpires() throws Exception {
		// Firing the expiry with no answer removes the notification, stores "missed" and queues
		// the event for upload.
		fire(alarmGoesOff().operation);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertEquals("missed", answer(ctx));
		PendingOperation po = new PendingOperationsDB(ctx).getAllPendingOperations().get(0);
		assertEquals("event ADD", po.entity_name + " " + po.operation);
	}

	@Test
	public void mainActivityResumesTheAlarmsWhenAskedAndThePreferenceSetsTheExpiry() {
		// A daily reminder that starts at midnight yesterday. Today's midnight occurrence has
		// passed, so resuming the alarms schedules tomorrow's midnight as the only alarm.
		new RemindersDB(ctx).newReminder(reminder("Walk", "daily", day(-1, 0)));
		// The UPDATE_REMINDER extra makes MainActivity resume the reminder alarms when it starts.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(ctx, MainActivity.class).putExtra("UPDATE_REMINDER", true)).setup().get();
		assertEquals(Collections.singleton(day(1, 0).getTime()), alarmTimes());

		ReminderPreferencesFragment pref = new ReminderPreferencesFragment();
		// Shows the preference as a dialog and idles so the dialog is created. It then enters 12
		// minutes and confirms, after which expiresMinutes reads 12 back.
		pref.show(main.getFragmentManager(), "pref");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) pref.getDialog();
		((EditText) d.findViewById(android.R.id.edit)).setText("12");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, ReminderAlarmReceiver.expiresMinutes(ctx));
	}
}
