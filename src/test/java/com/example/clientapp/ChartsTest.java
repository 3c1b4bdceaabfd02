/*
 * Tests the measurement chart and the week and month progress screens against an AggregatorStandIn
 * server. Each test first puts events in place, either uploaded through UserManager.addEvents or
 * written straight into EventsDB. It then builds an activity under Robolectric and reads back the
 * first data set's values, x labels and limit lines. Server fetches are counted through the
 * progress dialogs shown, so fetched(n) both waits for a fetch and asserts that no extra one
 * happened. Days are Utils values, the epoch seconds of local midnight.
 */
package com.example.clientapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.example.clientapp.progress.ProgressActivity;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.LimitLine;
import com.valtazo.RESTLayer.DateUtils;
import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.EventsDB;
import com.valtazo.RESTLayer.callbacks.AddEventsCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.AttributeMap;
import com.valtazo.RESTLayer.marshalling.model.EntryValue;
import com.valtazo.RESTLayer.marshalling.model.Event;
import com.valtazo.RESTLayer.marshalling.model.Events;
import com.valtazo.devices.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import standin.AggregatorStandIn;

/** The measurement chart and the week and month progress, with the aggregator stand-in and the cache. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {
	/**
	 * The Robolectric application, used for the databases, the connectivity service and the
	 * uploads.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Set by setUp from TestSupport.signIn and stopped in tearDown after every test.
	 */
	private AggregatorStandIn server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.signIn(ctx);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds one event of type WITHINGS.ACTIVITY whose start and end are the same ISO 8601 instant
	 * (seconds times 1000 as milliseconds). Its only attribute is keyed by the label itself and
	 * holds the value with an empty descriptor.
	 */
	private static Event event(String label, long seconds, String value) {
		EntryValue v = new EntryValue();
		v.setValue(value);
		v.setDescriptor("");
		AttributeMap.Entry entry = new AttributeMap.Entry();
		entry.setKey(label);
		entry.setValue(v);
		Event e = new Event();
		e.setLabel(label);
		e.setType("WITHINGS.ACTIVITY");
		e.setStartTime(DateUtils.toISO8601(seconds * 1000L));
		e.setEndTime(e.getStartTime());
		e.setAttributes(new AttributeMap());
		e.getAttributes().getEntry().add(entry);
		return e;
	}

	/**
	 * Sends the events to the server and blocks until the success callback runs. The two error
	 * callbacks never set the flag, so a failed upload leaves the outcome to TestSupport.waitFor.
	 */
	private void upload(Event... events) throws Exception {
		Events evs = new Events();
		evs.getEvents().addAll(Arrays.asList(events));
		// A one-element array, because the anonymous callback can only capture an effectively
		// final local, yet it may still write into the array's slot.
		boolean[] done = { false };
		UserManager.getInstance().addEvents(ctx, evs, new AddEventsCallback() {
			public void onAddEventsSuccess() { done[0] = true; }
			public void onAddEventsHTTPError(HTTPException e) { }
			public void onAddEventsError(Exception e) { }
		});
		TestSupport.waitFor(() -> done[0]);
	}

	/**
	 * Writes a value into the local cache without the server. The key joins the day's seconds and
	 * the label, so day 86400 and label steps give "86400.steps", and the start time is that
	 * midnight in ISO 8601.
	 */
	private void cache(String label, long day, String value) {
		new EventsDB(ctx).newEvent(day + "." + label, "WITHINGS.ACTIVITY", DateUtils.toISO8601(day * 1000L), null, label, value, "", null);
	}

	/** Waits until n server fetches (each behind one progress dialog) have shown and the last one closed. */
	private static void fetched(int n) throws Exception {
		// The dialog count alone would pass while the last request still runs. Also requiring the
		// latest dialog to be closed means the data is drawn before the asserts read it.
		TestSupport.waitFor(() -> progressDialogs() >= n && !ShadowDialog.getLatestDialog().isShowing());
		// Exactly n, so a screen that fetches again instead of using what it already has fails
		// here.
		assertEquals(n, progressDialogs());
	}

	/**
	 * ShadowDialog keeps every dialog shown during the test, closed ones included, so this is a
	 * running total of fetches rather than of open dialogs.
	 */
	private static long progressDialogs() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
	}

	/**
	 * Returns the y values of the first data set in order. The assert inside checks that each
	 * entry's x index equals its position, so entries must come as 0, 1, 2 and so on, with no gap.
	 */
	private static List<Float> values(Chart<?> chart) {
		List<Float> vals = new ArrayList<>();
		for (Entry e : chart.getData().getDataSetByIndex(0).getYVals()) {
			assertEquals(vals.size(), e.getXIndex());
			vals.add(e.getVal());
		}
		return vals;
	}

	/**
	 * The values of the chart data's limit (reference) lines, in the order the data holds them.
	 */
	private static List<Float> limits(ChartData<?> data) {
		List<Float> l = new ArrayList<>();
		for (LimitLine line : data.getLimitLines()) l.add(line.getLimit());
		return l;
	}

	/**
	 * The label the month chart puts under a day, formatted with DateUtils' day-month-year
	 * pattern.
	 */
	private static String day(long seconds) {
		return DateUtils.toFormat(new java.util.Date(seconds * 1000L), DateUtils.getDayMonthYearFormat());
	}

	/**
	 * Pulses are uploaded out of order (3, 5 and 1 days ago) and must come back sorted by time: 60
	 * from five days ago, 72 from three and 80 from one. Steps then show the server days followed
	 * by today's cached value, and a measure with no events leaves the chart without data.
	 */
	@Test
	public void chartDrawsServerEventsInTimeOrderWithTodaysValueAndReferenceLines() throws Exception {
		upload(event("Heart Pulse", Utils.nDaysAgo(3), "72"), event("Heart Pulse", Utils.nDaysAgo(5), "60"),
				event("Heart Pulse", Utils.nDaysAgo(1), "80"), event("steps", Utils.nDaysAgo(2), "5000"),
				event("steps", Utils.nDaysAgo(1), "7000"));
		cache("steps", Utils.today(), "1200");
		ChartActivity a = Robolectric.buildActivity(ChartActivity.class).setup().get();
		Chart<?> chart = a.findViewById(R.id.chart);
		// Opening the chart starts its first fetch, for the default measure.
		fetched(1);
		assertEquals(Arrays.asList(60f, 72f, 80f), values(chart));
		// Here the x labels are the events' ISO 8601 start times, not formatted days.
		assertEquals(Arrays.asList(DateUtils.toISO8601(Utils.nDaysAgo(5) * 1000L), DateUtils.toISO8601(Utils.nDaysAgo(3) * 1000L),
				DateUtils.toISO8601(Utils.nDaysAgo(1) * 1000L)), chart.getData().getXVals());
		// No heart pulse is cached for today, so only the three server values are drawn, with
		// three reference lines.
		assertEquals(Arrays.asList(50f, 85f, 95f), limits(chart.getData()));

		TestSupport.pick(a.findViewById(R.id.measure_spinner), "steps");
		fetched(2);
		// Today's cached 1200 is appended after the server's days, giving two days ago, yesterday,
		// today.
		assertEquals(Arrays.asList(5000f, 7000f, 1200f), values(chart));
		assertEquals(Arrays.asList(10000f), limits(chart.getData()));

		TestSupport.pick(a.findViewById(R.id.measure_spinner), "Weight");
		fetched(3);
		// Weight has no uploaded events, so after its fetch the chart holds no data at all.
		assertNull(chart.getData());
	}

	@Test
	public void chartWithoutNetworkShowsTheDialog() throws Exception {
		// Removing the active network makes the device look offline. The test then expects the
		// alert and no progress dialog, meaning no fetch was started.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(ChartActivity.class).setup();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Internet Connection  Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, progressDialogs());
	}

	/**
	 * This week's chart comes from the cache alone, with no fetch before the swipe. Only the past
	 * week needs the server.
	 */
	@Test
	public void weekShowsThisWeekFromCacheAndFetchesAPastWeekWithGapsOnce() throws Exception {
		cache("steps", Utils.today(), "4000");
		// getLastMonday gives this week's Monday in seconds. Converted to milliseconds and moved
		// back seven days, it becomes the Monday of last week.
		long lastMonday = Utils.nDaysBeforeDate(7, Utils.getLastMonday(System.currentTimeMillis()) * 1000L);
		List<Event> lastWeek = new ArrayList<>();
		// Day d is d days after last Monday and holds 1000 * (d + 1): Monday 1000, Tuesday 2000,
		// Thursday 4000 and so on up to Sunday 7000. d = 2, the Wednesday, is skipped to leave a
		// gap.
		for (int d = 0; d < 7; d++)
			if (d != 2) lastWeek.add(event("steps", Utils.nDaysBeforeDate(-d, lastMonday * 1000L), String.valueOf(1000 * (d + 1))));
		upload(lastWeek.toArray(new Event[0]));

		Activity a = Robolectric.buildActivity(ProgressActivity.class).setup().get();
		TestSupport.waitFor(() -> a.findViewById(R.id.last_week_bar_chart) != null);
		Chart<?> chart = a.findViewById(R.id.last_week_bar_chart);
		// Converts Calendar's Sunday-first numbering to a Monday-first bar index: Monday (2) gives
		// (2 + 5) % 7 = 0 and Sunday (1) gives 6.
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
		List<Float> expected = new ArrayList<>(Arrays.asList(0f, 0f, 0f, 0f, 0f, 0f, 0f));
		expected.set(today, 4000f);
		assertEquals(expected, values(chart));
		assertEquals(Arrays.asList("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"), chart.getData().getXVals());
		// The total is formatted in the default locale, so the expected text is built with the
		// same one-decimal format, 4000.0 here.
		assertEquals(String.format(Locale.getDefault(), "Total: %.1f  ", 4000f), ((TextView) a.findViewById(R.id.tvWeekTotal)).getText().toString());

		((OnSwipeTouchListener) shadowOf(chart).getOnTouchListener()).onSwipeRight();
		// Swiping right goes back one week, and that past week needs exactly one fetch.
		fetched(1);
		assertEquals("Last week", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
		// The skipped Wednesday appears as a 0 bar, not as a missing entry.
		assertEquals(Arrays.asList(1000f, 2000f, 0f, 4000f, 5000f, 6000f, 7000f), values(chart));

		// The fetch for two weeks ago answers after the month tab has taken the week's place.
		upload(event("steps", Utils.nDaysBeforeDate(7, lastMonday * 1000L), "3000"));
		((OnSwipeTouchListener) shadowOf(chart).getOnTouchListener()).onSwipeRight();
		a.getActionBar().selectTab(a.getActionBar().getTabAt(1));
		a.getFragmentManager().executePendingTransactions();
		// The three progress dialogs are last week's fetch, the fetch for two weeks ago and the
		// month tab's fetch. The test passes once all three have been shown and none is still
		// open; nothing is asserted about the values.
		TestSupport.waitFor(() -> progressDialogs() >= 3 && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
	}

	/**
	 * Light sleep without any deep sleep still counts, converted from seconds to hours: 18000 s is
	 * 5 h today and 14400 s is 4 h on last week's Monday.
	 */
	@Test
	public void weekSleepCountsALightSleepDayWithoutDeepSleepThisWeekAndInAPastWeek() throws Exception {
		long lastMonday = Utils.nDaysBeforeDate(7, Utils.getLastMonday(System.currentTimeMillis()) * 1000L);
		cache("lightsleepduration", Utils.today(), "18000");
		cache("lightsleepduration", lastMonday, "14400");
		ProgressActivity a = Robolectric.buildActivity(ProgressActivity.class).setup().get();
		TestSupport.waitFor(() -> a.findViewById(R.id.last_week_bar_chart) != null);
		Chart<?> chart = a.findViewById(R.id.last_week_bar_chart);
		TestSupport.pick(a.findViewById(R.id.activities_spinner), "sleep");
		// Today's bar sits at the same Monday-first index as in the steps test.
		assertEquals(5f, values(chart).get((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7), 0);
		((OnSwipeTouchListener) shadowOf(chart).getOnTouchListener()).onSwipeRight();
		// Last week's Monday is the first bar; the other days have no cached sleep and read 0.
		assertEquals(Arrays.asList(4f, 0f, 0f, 0f, 0f, 0f, 0f), values(chart));
	}

	/**
	 * Calories are cached for all 30 past days, so picking them draws without a fetch, while steps
	 * and sleep each need one.
	 */
	@Test
	public void monthDrawsThirtyDaysFromCacheOrTheServerAndSleepFromTwoRequests() throws Exception {
		// The value is 100 * i for i days ago: 3000 thirty days ago, down to 100 yesterday.
		for (int i = 30; i >= 1; i--) cache("calories", Utils.nDaysAgo(i), String.valueOf(100 * i));
		cache("steps", Utils.nDaysAgo(30), "900");
		cache("steps", Utils.today(), "1200");
		upload(event("steps", Utils.nDaysAgo(1), "7000"), event("steps", Utils.nDaysAgo(2), "5000"),
				event("deepsleepduration", Utils.nDaysAgo(4), "3600"),
				event("lightsleepduration", Utils.nDaysAgo(3), "18000"), event("deepsleepduration", Utils.nDaysAgo(3), "7200"),
				event("lightsleepduration", Utils.nDaysAgo(2), "21600"), event("deepsleepduration", Utils.nDaysAgo(2), "5400"));

		ProgressActivity a = Robolectric.buildActivity(ProgressActivity.class).setup().get();
		a.getActionBar().selectTab(a.getActionBar().getTabAt(1));
		// Selecting the month tab fetches once, for its default measure.
		fetched(1);
		Chart<?> chart = a.findViewById(R.id.chart);
		TestSupport.pick(a.findViewById(R.id.measure_spinner), "calories");
		// Still one dialog, because calories were drawn from the cache.
		assertEquals(1, progressDialogs());
		List<Float> vals = values(chart);
		// 30 entries, from thirty days ago through yesterday, since no calories are cached for
		// today.
		assertEquals(30, vals.size());
		assertEquals(3000f, vals.get(0), 0);
		assertEquals(100f, vals.get(29), 0);
		assertEquals(day(Utils.nDaysAgo(30)), chart.getData().getXVals().get(0));

		TestSupport.pick(a.findViewById(R.id.measure_spinner), "steps");
		fetched(2);
		// The 900 cached thirty days ago does not appear: the drawn days are the server's two plus
		// today's cached 1200.
		assertEquals(Arrays.asList(5000f, 7000f, 1200f), values(chart));
		assertEquals(Arrays.asList(day(Utils.nDaysAgo(2)), day(Utils.nDaysAgo(1)), day(Utils.today())), chart.getData().getXVals());
		assertEquals(Arrays.asList(10000f), limits(chart.getData()));

		TestSupport.pick(a.findViewById(R.id.measure_spinner), "sleep");
		// Both sleep kinds arrive under a single further progress dialog.
		fetched(3);
		// Each day adds light and deep sleep in hours. Four days ago, 3600 s of deep sleep alone
		// gives 1. Three days ago, 18000 + 7200 = 25200 s gives 7. Two days ago, 21600 + 5400 =
		// 27000 s gives 7.5.
		assertEquals(Arrays.asList(1f, 7f, 7.5f), values(chart));
		assertEquals(Arrays.asList(day(Utils.nDaysAgo(4)), day(Utils.nDaysAgo(3)), day(Utils.nDaysAgo(2))), chart.getData().getXVals());
		// Sleep has a single reference line, at 8.
		assertEquals(Arrays.asList(8f), limits(chart.getData()));
	}

	/**
	 * A past month shows only its own days: after swiping back, 8000 and 9000 from 45 and 40 days
	 * ago are drawn, and today's cached 1200 is not appended.
	 */
	@Test
	public void lastMonthEndsWithItsOwnEventsWithoutTodaysValue() throws Exception {
		cache("steps", Utils.today(), "1200");
		upload(event("steps", Utils.nDaysAgo(45), "8000"), event("steps", Utils.nDaysAgo(40), "9000"));
		ProgressActivity a = Robolectric.buildActivity(ProgressActivity.class).setup().get();
		a.getActionBar().selectTab(a.getActionBar().getTabAt(1));
		fetched(1);
		Chart<?> chart = a.findViewById(R.id.chart);
		TestSupport.pick(a.findViewById(R.id.measure_spinner), "steps");
		fetched(2);
		((OnSwipeTouchListener) shadowOf(chart).getOnTouchListener()).onSwipeRight();
		// The swipe to the previous month is the third fetch.
		fetched(3);
		assertEquals(Arrays.asList(8000f, 9000f), values(chart));
	}

	/**
	 * Offline, the month chart still draws what is cached, adding deep sleep to light sleep only
	 * where both exist.
	 */
	@Test
	public void offlineMonthDrawsCachedDaysUnderTheirDatesAndSleepWithoutDeepSleepInHours() throws Exception {
		cache("lightsleepduration", Utils.nDaysAgo(5), "18000");
		cache("deepsleepduration", Utils.nDaysAgo(5), "7200");
		cache("lightsleepduration", Utils.nDaysAgo(3), "14400");
		// With no active network nothing is fetched, so only cached rows are drawn.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ProgressActivity a = Robolectric.buildActivity(ProgressActivity.class).setup().get();
		a.getActionBar().selectTab(a.getActionBar().getTabAt(1));
		TestSupport.waitFor(() -> a.findViewById(R.id.chart) != null);
		Chart<?> chart = a.findViewById(R.id.chart);
		TestSupport.pick(a.findViewById(R.id.measure_spinner), "sleep");
		// Five days ago, 18000 + 7200 s of light and deep sleep is 7 h; three days ago, 14400 s of
		// light sleep only is 4 h.
		assertEquals(Arrays.asList(7f, 4f), values(chart));
		// Each value sits under its own day, and the days in between have no entries.
		assertEquals(Arrays.asList(day(Utils.nDaysAgo(5)), day(Utils.nDaysAgo(3))), chart.getData().getXVals());
	}
}
