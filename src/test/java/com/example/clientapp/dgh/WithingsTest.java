/*
 * Robolectric tests that take a Withings device through the settings screen, the device manager,
 * the linking WebView and the two background sync services. setUp moves the default time zone so
 * local time is noon. It also starts the aggregator and Withings servers on ports they pick,
 * points the aggregator entry point at the first and routes the Withings https hosts to the
 * second. tearDown stops both servers and restores the zone. Most helpers read state back: ts
 * reads the saved last-measure timestamps, uploaded counts the events on the aggregator, and
 * alarmTargets lists the alarm components. The aggregator helper reads the cached user's selfURI
 * and token, so tests that call it sign in first with TestSupport.login.
 */
package com.example.clientapp.dgh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.clientapp.AddDeviceActivity;
import com.example.clientapp.ConditionManagementActivity;
import com.example.clientapp.DeviceManagerActivity;
import com.example.clientapp.MainActivity;
import com.example.clientapp.R;
import com.example.clientapp.TestSupport;
import com.example.clientapp.WithingsHosts;
import com.valtazo.RESTLayer.DateUtils;
import com.valtazo.RESTLayer.cache.persistence.*;
import com.valtazo.RESTLayer.marshalling.model.Goal;
import com.valtazo.devices.*;
import com.valtazo.devices.withings.WithingsDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import standin.AggregatorStandIn;
import standin.WithingsStandIn;

/** Linking a Withings device, the device settings and the background syncs, against both stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WithingsTest {
	/**
	 * The consumer secret written into the Withings server's data file; typing any other secret on
	 * the settings screen makes linking fail, as aRefusedSignatureLinksNothingAndSaysSo checks.
	 */
	private static final String SECRET = "dghdemosecret01";
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test instance is built, before setUp replaces the default zone, so
	 * tearDown can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private AggregatorStandIn aggregator;
	private WithingsStandIn withings;
	/**
	 * Epoch seconds set by dataFile; the syncs are expected to save their timestamps one second
	 * past these.
	 */
	private long bodyDate, sleepEnd;

	@Before
	public void setUp() throws Exception {
		// Local noon at any hour: the syncs skip runs from 23:00 local time.
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset is 12 minus the UTC hour, so it ranges from -11 to +12. For example, at 15:00
		// UTC the zone becomes GMT-03:00 and local time is 12:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));
		// Port 0 is passed and the real address is read back through baseUrl(), so the saved entry
		// point follows wherever the server listens.
		aggregator = AggregatorStandIn.start(0, "stubs/aggregator-data.json");
		new Settings(ctx).newSetting(Settings.Keys.AGGREGATOR_ENTRY_POINT, aggregator.baseUrl(), "");
		withings = WithingsStandIn.start(0, dataFile());
		// The URL handler factory can be set only once per JVM, but install rewrites the port
		// property on every call, so each test's new Withings server is the one reached.
		WithingsHosts.install(withings.port());
	}

	@After
	public void tearDown() {
		aggregator.stop();
		withings.stop();
		// Restored after both servers stop so that later tests in the same JVM see the original
		// zone.
		TimeZone.setDefault(zone);
	}

	/** The user's data dated from today: activity 3..0 days ago, a weighing and a night ending yesterday. */
	private String dataFile() throws Exception {
		// Activity per local day, keyed yyyy-MM-dd. Utils.nDaysAgo returns seconds, hence the
		// multiplication by 1000 for Date.
		JSONObject days = new JSONObject();
		// steps[0] belongs to today and steps[1] to yesterday, which is what the sync test reads
		// back from the cache.
		int[] steps = {3518, 8833, 10235, 4120};
		for (int d = 0; d < 4; d++)
			days.put(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(Utils.nDaysAgo(d) * 1000)), new JSONObject(
					"{distance:2500,calories:300,elevation:40,soft:3000,moderate:1200,intense:400}").put("steps", steps[d]));
		// The weighing falls 8 hours into yesterday, and the night ends 6.5 hours into it and
		// starts 30000 s earlier.
		bodyDate = Utils.yesterday() + 28800;
		sleepEnd = Utils.yesterday() + 23400;
		// One measure group with two measures, and one sleep summary whose data holds five fields;
		// the sleep test expects exactly five uploaded SLEEP_SUMMARY events.
		String user = "{id:'4711802',measuregrps:[{date:" + bodyDate + ",measures:[{value:7250,type:1,unit:-2},{value:231,type:6,unit:-1}]}],"
				+ "sleepSummaries:[{startdate:" + (sleepEnd - 30000) + ",enddate:" + sleepEnd + ",data:{wakeupduration:1200,"
				+ "lightsleepduration:15600,deepsleepduration:9002,durationtosleep:600,wakeupcount:2}}]}";
		// A fresh temporary file per test, deleted when the JVM exits; its path is what
		// WithingsStandIn.start reads.
		File f = File.createTempFile("withings", ".json");
		f.deleteOnExit();
		// The consumer key here must match the key typed into etWithingsKey by settings().
		Files.write(f.toPath(), new JSONObject("{consumerKey:dghdemokey01,consumerSecret:" + SECRET + "}")
				.put("user", new JSONObject(user).put("activities", days)).toString().getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/** Runs the main looper, its clock 100 ms on per round (the linking screen ticks on it). */
	private static void rounds(int n, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < n && !done.getAsBoolean(); i++) {
			// Advancing the looper clock lets delayed posts and ticks run, and the 20 ms real
			// sleep lets background HTTP threads deliver. The loop stops as soon as done holds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// 500 rounds give up to 50 s of looper time before the assertion fails.
		rounds(500, done);
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The signed-in user's resource on the aggregator; a body is POSTed. */
	private JSONObject aggregator(String path, String body) throws Exception {
		UserDBEntry u = new UserDBEntry(ctx);
		// Calls are built from the cached user's selfURI and token, so they need a prior login.
		HttpURLConnection c = (HttpURLConnection) new URL(u.selfURI + path).openConnection();
		c.setRequestProperty("Authorization", u.token);
		// setDoOutput makes HttpURLConnection send a POST; without a body the request is a GET.
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	private int uploaded(String type) {
		try {
			// The aggregator answers with an object whose events array holds the user's events of
			// that type.
			return aggregator("/events?type=" + type, null).getJSONArray("events").length();
		} catch (Exception e) {
			// Any failure counts as -1, so until keeps polling instead of throwing while uploads
			// are still in flight.
			return -1;
		}
	}

	private static String event(String type, String label, long start, long end) {
		// %2$s reuses the label as the single attribute key. Start and end are seconds, converted
		// to milliseconds for ISO 8601.
		return String.format("{\"type\":\"WITHINGS.%s\",\"label\":\"%s\",\"startTime\":\"%s\",\"endTime\":\"%s\",\"attributes\":"
				+ "{\"entry\":[{\"key\":\"%2$s\",\"value\":{\"value\":\"1\",\"descriptor\":\"\"}}]}}",
				type, label, DateUtils.toISO8601(start * 1000), DateUtils.toISO8601(end * 1000));
	}

	private long ts(String measure) {
		SettingsDBEntry e = new Settings(ctx).getSettingFromKey("devices.WITHINGS." + measure + "_LAST_MEASURE_TIMESTAMP");
		// value1 holds epoch seconds; -1 means no timestamp was saved for that measure.
		return e == null ? -1 : Long.parseLong(e.value1);
	}

	private DGHSettingsActivity settings(String secret, int unit) {
		DGHSettingsActivity a = Robolectric.buildActivity(DGHSettingsActivity.class).setup().get();
		((EditText) a.findViewById(R.id.etWithingsKey)).setText("dghdemokey01");
		((EditText) a.findViewById(R.id.etWithingsSecret)).setText(secret);
		((EditText) a.findViewById(R.id.etWithingsRedirectUrl)).setText("http://127.0.0.1/linked");
		// All three unit spinners get the same position; position 1 saves lb, ft and mi, as the
		// settings test checks.
		for (int id : new int[] {R.id.spWeightUom, R.id.spHeightUom, R.id.spDistanceUom})
			((Spinner) a.findViewById(id)).setSelection(unit);
		a.save(null);
		return a;
	}

	/** From the saved DGH settings to the device screen, answering its import question. */
	private Intent addDevice(String secret, boolean importPast) {
		// Removing any earlier WITHINGS device makes each call start from an unlinked state.
		DeviceManager.getInstance(ctx).deleteDevice("WITHINGS");
		DGHSettingsActivity dgh = settings(secret, 0);
		dgh.devices(null);
		// The device manager is opened with the intent that the settings screen's devices()
		// started.
		DeviceManagerActivity dm = Robolectric.buildActivity(DeviceManagerActivity.class, shadowOf(dgh).getNextStartedActivity()).setup().get();
		dm.addDevice(null);
		// The positive button imports past data, which sets the timestamps to 0. The negative
		// button starts the timestamps from the current time.
		ShadowAlertDialog.getLatestAlertDialog().getButton(importPast ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the click's work run before the started intent is read;
		// answeringNoStartsFromNowInSeconds shows it targets AddDeviceActivity.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(dm).getNextStartedActivity();
	}

	/** Links with "Yes"; the page the device loaded redirects, and the WebView is asked to load that. */
	private AddDeviceActivity link() throws Exception {
		AddDeviceActivity a = Robolectric.buildActivity(AddDeviceActivity.class, addDevice(SECRET, true)).setup().get();
		WebView www = a.findViewById(R.id.wvDevice);
		// The WebView receives its URL only after the device prepares, so the test waits for it.
		until(() -> shadowOf(www).getLastLoadedUrl() != null);
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(www).getLastLoadedUrl()).openConnection();
		// Turning off redirects keeps the 302 and its Location header, which the WebViewClient is
		// then given as a redirect, as a real WebView would give it.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		shadowOf(www).getWebViewClient().shouldOverrideUrlLoading(www, c.getHeaderField("Location"));
		// Linking is finished once the device list setting exists.
		until(() -> new Settings(ctx).getSettingFromKey(Settings.Keys.DEVICEMANAGER_DEVICES) != null);
		return a;
	}

	private void runSync() {
		Intent i = new Intent(ctx, DGHService.class);
		// onHandleIntent runs on the test thread; the work it starts is then awaited with until or
		// rounds.
		Robolectric.buildIntentService(DGHService.class, i).create().get().onHandleIntent(i);
	}

	/** A daily goal of 5000 steps, cached. */
	private long goal() {
		Goal g = new Goal();
		g.setName("Walk");
		g.setMeasurementUnit("steps");
		g.setNotificationFrequency("DAILY");
		g.setTargetMeasurement("5000");
		g.setStatus("ACTIVE");
		// Returns the local id that GoalsDB assigns, which queueGoal uses as the pending
		// operation's entity id.
		return new GoalsDB(ctx).newGoal(g);
	}

	private void queueGoal() {
		PendingOperation po = new PendingOperation();
		po.entity_name = "goal";
		po.entity_ID = String.valueOf(goal());
		po.operation = "ADD";
		// This leaves exactly one queued ADD for the connectivity test to replay.
		new PendingOperationsDB(ctx).addPendingOperations(Collections.singletonList(po));
	}

	private List<String> alarmTargets() {
		List<String> out = new ArrayList<>();
		// Each entry is the class name of the component that a scheduled alarm's PendingIntent
		// would start.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms())
			out.add(shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		return out;
	}

	@Test
	public void linkingSavesTheDeviceAndYesImportsFromTheStart() throws Exception {
		AddDeviceActivity a = link();
		Settings s = new Settings(ctx);
		// The device list is stored as name:class pairs, each ending with a semicolon.
		assertEquals("WITHINGS:com.valtazo.devices.withings.WithingsDevice;", s.getSettingFromKey(Settings.Keys.DEVICEMANAGER_DEVICES).value1);
		assertEquals("4711802", s.getSettingFromKey("devices.WITHINGS.UserId").value1);
		// Each timestamp is 0 here, since answering "Yes" imports from the start. A missing one
		// reads as -1 and would break the sum.
		assertEquals(0, ts("ACTIVITY") + ts("BODY") + ts("SLEEP_SUMMARY"));
		// After linking, AddDeviceActivity starts the device manager, which now reports the device
		// as linked.
		DeviceManagerActivity dm = Robolectric.buildActivity(DeviceManagerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("Withings Device Linked", ((TextView) dm.findViewById(R.id.tvDevice1)).getText().toString());
	}

	/** Prepares a new device by ticking the DeviceManager; the event of the error it reports. */
	private String prepareFails() throws Exception {
		DeviceManager dm = DeviceManager.getInstance(ctx);
		// The device is registered directly, without the linking screen, and prepared with a
		// callback that records only the error event.
		dm.newDevice("WITHINGS", WithingsDevice.class.getName());
		String[] evt = {null};
		dm.prepare("WITHINGS", new DefaultDeviceCallback() {
			public void error(IDevice d, String name, String e, Throwable t, IConsequences c) { evt[0] = e; }
		});
		// tick() runs inside the condition, so every poll advances the device manager one step
		// until it reports the error.
		until(() -> { dm.tick(); return evt[0] != null; });
		return evt[0];
	}

	@Test
	public void aSpentRequestTokenIsReportedAsAnError() throws Exception {
		// link() already traded the request token that the server handed out.
		link();
		// The request token is spent, so the server refuses to trade it again.
		assertEquals("APPACCESSTOKEN_FAILED", prepareFails());
	}

	@Test
	public void answeringNoStartsFromNowInSeconds() throws Exception {
		// Timestamps are in seconds, so the window is taken in seconds on both sides.
		long before = System.currentTimeMillis() / 1000;
		assertEquals(AddDeviceActivity.class.getName(), addDevice(SECRET, false).getComponent().getClassName());
		// SLEEP is set too on "No", although the "Yes" test checks only the other three.
		for (String m : new String[] {"ACTIVITY", "BODY", "SLEEP", "SLEEP_SUMMARY"})
			assertTrue(m, ts(m) >= before && ts(m) <= System.currentTimeMillis() / 1000);
	}

	@Test
	public void aRefusedSignatureLinksNothingAndSaysSo() throws Exception {
		AddDeviceActivity a = Robolectric.buildActivity(AddDeviceActivity.class, addDevice("not-the-secret", true)).setup().get();
		// 50 rounds are 5 s of looper time, which is enough for a wrong signature to stop the
		// WebView from ever being given a URL.
		rounds(50, () -> false);
		assertNull(shadowOf((WebView) a.findViewById(R.id.wvDevice)).getLastLoadedUrl());
		until(a::isFinishing);
		assertEquals(ctx.getString(R.string.device_link_failed), ShadowToast.getTextOfLatestToast());
		assertNull(new Settings(ctx).getSettingFromKey(Settings.Keys.DEVICEMANAGER_DEVICES));
		// The device manager ends with no device registered.
		assertEquals("", DeviceManager.getInstance(ctx).toText());
	}

	@Test
	public void syncCachesUploadsAdvancesTheTimestampsAndNotifiesAReachedGoal() throws Exception {
		// Signing in comes first because upload checks query the aggregator with the user's token.
		TestSupport.login(ctx);
		link();
		goal();
		runSync();
		// The activity timestamp ends at the start of today once the sync has read every day up to
		// now.
		until(() -> ts("ACTIVITY") == Utils.today());
		assertEquals(bodyDate + 1, ts("BODY"));
		EventsDB cache = new EventsDB(ctx);
		// The cache keys are "<day start in seconds>.<field>", and the values come from the steps
		// array in dataFile.
		assertEquals("3518", cache.getEventFromKey(Utils.today() + ".steps").value);
		assertEquals("8833", cache.getEventFromKey(Utils.yesterday() + ".steps").value);
		// 21 is three times the seven fields that each day carries; the two body events match the
		// two measures in the weighing.
		until(() -> uploaded("WITHINGS.ACTIVITY") == 21 && uploaded("WITHINGS.BODY") == 2);
		List<Notification> shown = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
		// The first notification is the one for the 5000-step goal added above.
		assertEquals(2, shown.size());
		assertEquals(ctx.getString(R.string.goal_completed), shown.get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void signInFinishRefreshesGoalsRemindersAndTimestampsAndSignOutStopsTheAlarms() throws Exception {
		TestSupport.login(ctx);
		// These three event times are posted to the aggregator below; the timestamps the sync
		// saves are checked against them.
		long activity = Utils.nDaysAgo(2), body = Utils.yesterday() + 3600, night = Utils.yesterday() + 25000;
		// A body makes the helper POST, so goals, reminders and events are placed on the server
		// before the app signs in.
		aggregator("/goals", "{\"goals\":[{\"name\":\"Walk\",\"measurementUnit\":\"steps\",\"targetMeasurement\":\"5000\"}]}");
		aggregator("/reminders", "{\"reminders\":[{\"text\":\"Inhaler\",\"startDate\":\"" + DateUtils.toISO8601(new Date()) + "\"}]}");
		aggregator("/events", "{\"events\":[" + event("ACTIVITY", "steps", activity, activity) + "," + event("BODY", "Weight", body, body)
				+ "," + event("SLEEP_SUMMARY", "deepsleepduration", night - 30000, night) + "]}");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.etEmail)).setText("anna.rossi@example.org");
		((EditText) main.findViewById(R.id.etPassword)).setText("anna-2026");
		main.signIn(null);
		// Signing in schedules two alarms, and the wait lasts until both are set.
		until(() -> alarmTargets().size() == 2);
		ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
		// Firing every alarm, then idling, starts the services they target.
		alarms.getScheduledAlarms().forEach(alarms::fireAlarm);
		shadowOf(Looper.getMainLooper()).idle();
		Set<String> started = new TreeSet<>();
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			started.add(i.getComponent().getShortClassName());
		// The TreeSet sorts the short names, so the order compared is fixed.
		assertEquals("[.dgh.DGHService, .dgh.DGHSleepMeasurementService]", started.toString());
		runSync();
		// value1 of PENDING_LOGIN turns "false" once the sync has finished the sign-in work, which
		// includes pulling goals and reminders.
		until(() -> "false".equals(new Settings(ctx).getSettingFromKey(Settings.Keys.PENDING_LOGIN).value1));
		assertEquals("Walk", new GoalsDB(ctx).getAllGoals().get(0).goal.getName());
		assertEquals("Inhaler", new RemindersDB(ctx).getAllReminders().get(0).rm.getText());
		// The activity timestamp is expected at yesterday, and body and sleep one second past the
		// posted body time and night end.
		assertEquals(Utils.yesterday(), ts("ACTIVITY"));
		assertEquals(body + 1, ts("BODY"));
		assertEquals(night + 1, ts("SLEEP_SUMMARY"));
		main.signOut(null);
		// After signing out, no scheduled alarm targets a DGH component.
		assertFalse(alarmTargets().toString().contains("DGH"));
	}

	@Test
	public void sleepRunUploadsAndCachesNewSummaries() throws Exception {
		// The sleep service reads the summary from the linked Withings server, so both a login and
		// a link are needed.
		TestSupport.login(ctx);
		link();
		Intent i = new Intent(ctx, DGHSleepMeasurementService.class);
		Robolectric.buildIntentService(DGHSleepMeasurementService.class, i).create().get().onHandleIntent(i);
		until(() -> ts("SLEEP_SUMMARY") == sleepEnd + 1);
		// Deep sleep is cached under yesterday's day key with the value from dataFile.
		assertEquals("9002", new EventsDB(ctx).getEventFromKey(Utils.yesterday() + ".deepsleepduration").value);
		// Five uploads, one per field in the summary's data.
		until(() -> uploaded("WITHINGS.SLEEP_SUMMARY") == 5);
	}

	@Test
	public void aFailedUploadLeavesTheTimestampsForTheNextRun() throws Exception {
		TestSupport.login(ctx);
		link();
		// A snapshot of the values link() saved, taken before either service runs.
		long activity = ts("ACTIVITY"), body = ts("BODY"), sleep = ts("SLEEP_SUMMARY");
		// With the aggregator stopped, every upload fails.
		aggregator.stop();
		Intent i = new Intent(ctx, DGHSleepMeasurementService.class);
		DGHSleepMeasurementService sleepRun = Robolectric.buildIntentService(DGHSleepMeasurementService.class, i).create().get();
		sleepRun.onHandleIntent(i);
		Intent j = new Intent(ctx, DGHService.class);
		DGHService sync = Robolectric.buildIntentService(DGHService.class, j).create().get();
		sync.onHandleIntent(j);
		// Both services raise bError on the failed run, and only then are the timestamps compared.
		until(() -> sleepRun.bError && sync.bError);
		assertEquals(Arrays.asList(activity, body, sleep), Arrays.asList(ts("ACTIVITY"), ts("BODY"), ts("SLEEP_SUMMARY")));
	}

	@Test
	public void connectivityBroadcastReplaysTheQueueAndNothingRunsOffline() throws Exception {
		TestSupport.login(ctx);
		Robolectric.buildActivity(MainActivity.class).setup();
		queueGoal();
		// value1 "true" marks a sign-in still to be finished; value2 is checked afterwards to be
		// still "false".
		new Settings(ctx).newSetting(Settings.Keys.PENDING_LOGIN, "true", "false");
		ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network is what the app sees as offline; the saved NetworkInfo is put back
		// later to go online.
		shadowOf(cm).setActiveNetworkInfo(null);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runSync();
		// 25 rounds let any work that was wrongly started show up before the checks below.
		rounds(25, () -> false);
		assertEquals(1, new PendingOperationsDB(ctx).getAllPendingOperations().size());
		// The queued goal is still there and value2 of PENDING_LOGIN is unchanged, so nothing ran
		// offline.
		assertEquals("false", new Settings(ctx).getSettingFromKey(Settings.Keys.PENDING_LOGIN).value2);

		shadowOf(cm).setActiveNetworkInfo(online);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Going back online and broadcasting again replays the queue until it is empty, and the
		// goal reaches the server.
		until(() -> new PendingOperationsDB(ctx).getAllPendingOperations().isEmpty());
		assertEquals("Walk", aggregator("/goals", null).getJSONArray("goals").getJSONObject(0).getString("name"));
	}

	@Test
	public void withoutALinkedDeviceARunOnlyUpdatesTheCacheInfo() throws Exception {
		TestSupport.login(ctx);
		link();
		// With the device list gone, the sync has no device to read from.
		new Settings(ctx).deleteSettingWithKey(Settings.Keys.DEVICEMANAGER_DEVICES);
		new Settings(ctx).newSetting(Settings.Keys.CACHE_UPDATE_EVERY_MINUTES, "30", "");
		runSync();
		rounds(25, () -> false);
		// The cache update time is recorded, but no Withings data reaches the cache.
		assertNotEquals("", new CacheUpdateInfo(ctx).getLastCacheUpdateTime());
		assertNull(new EventsDB(ctx).getEventFromKey(Utils.today() + ".steps"));
	}

	@Test
	public void dghSettingsAreSavedWithTheUnitNamesTheScreensCompareAndShownAgain() throws Exception {
		// Spinner position 1 for all three units.
		settings(SECRET, 1);
		Settings s = new Settings(ctx);
		// The secret is stored in value2 of the API key setting; the redirect URL is stored in
		// value1.
		assertEquals(SECRET, s.getSettingFromKey(Settings.Keys.WITHINGS_API_KEY).value2);
		assertEquals("http://127.0.0.1/linked", s.getSettingFromKey(Settings.Keys.WITHINGS_REDIRECT_URL).value1);
		// The units are saved under the names lb, ft and mi, which other screens compare against.
		assertEquals("lb ft mi", s.getSettingFromKey("WEIGHT_UOM").value1 + " " + s.getSettingFromKey("HEIGHT_UOM").value1
				+ " " + s.getSettingFromKey("DISTANCE_UOM").value1);
		// A second instance of the screen loads the saved values back into its fields and
		// spinners.
		DGHSettingsActivity again = Robolectric.buildActivity(DGHSettingsActivity.class).setup().get();
		assertEquals("dghdemokey01", ((EditText) again.findViewById(R.id.etWithingsKey)).getText().toString());
		assertEquals("mi", ((Spinner) again.findViewById(R.id.spDistanceUom)).getSelectedItem().toString());
	}

	@Test
	public void conditionScreenRefusesAnEmptyNameAndAddsTheCondition() throws Exception {
		TestSupport.login(ctx);
		// conditions() starts the condition screen, which is built from the started intent.
		DGHSettingsActivity dgh = Robolectric.buildActivity(DGHSettingsActivity.class).setup().get();
		dgh.conditions(null);
		ConditionManagementActivity c = Robolectric.buildActivity(ConditionManagementActivity.class,
				shadowOf(dgh).getNextStartedActivity()).setup().get();
		// An empty name is refused with a toast and nothing is sent.
		c.addCondition(null);
		assertEquals("Set the Condition name!", ShadowToast.getTextOfLatestToast());
		((EditText) c.findViewById(R.id.etConditionName)).setText("Asthma");
		c.addCondition(null);
		// The condition is saved to the cached user only after the server accepts it.
		until(() -> "Asthma".equals(new UserDBEntry(ctx).condition));
		assertEquals("Condition Succesfully Added", ShadowToast.getTextOfLatestToast());
	}
}
