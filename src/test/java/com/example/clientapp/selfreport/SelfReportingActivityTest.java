/*
 * Checks that a weight self-reported while the stored unit is pounds is sent and stored in
 * kilograms. Online, the event reaches the server at once; offline, it is saved locally with a
 * queued event ADD that DGHConnectivityChangeListener.doPendingOperations replays later. setUp
 * signs in and sets WEIGHT_UoM to lb before any activity is built. report drives the activity, and
 * serverWeights reads the Weight events back through UserManager.
 */
package com.example.clientapp.selfreport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.clientapp.R;
import com.example.clientapp.TestSupport;
import com.example.clientapp.dgh.DGHConnectivityChangeListener;
import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.EventStruct;
import com.valtazo.RESTLayer.cache.persistence.EventsDB;
import com.valtazo.RESTLayer.cache.persistence.PendingOperation;
import com.valtazo.RESTLayer.cache.persistence.PendingOperationsDB;
import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.callbacks.GetEventsCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.Event;
import com.valtazo.RESTLayer.marshalling.model.Events;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.AggregatorStandIn;

/** Self-reporting a weight in pounds against the aggregator stand-in, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class SelfReportingActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	private AggregatorStandIn server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.signIn(ctx);
		Settings st = new Settings(ctx);
		// Set before any activity is built, so the activity shows and takes values in pounds.
		st.newSetting(Settings.Keys.WEIGHT_UoM, "lb", "");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Picks Weight, moves the bar to the given pounds and saves. */
	private SelfReportingActivity report(int pounds) {
		SelfReportingActivity activity = Robolectric.buildActivity(SelfReportingActivity.class).setup().get();
		((Spinner) activity.findViewById(R.id.spMeasurement)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Weight", activity._event.getLabel());
		// the bar starts at 40 kg over a minimum of 40 kg, both shown in pounds
		assertEquals("176 lb", ((TextView) activity.findViewById(R.id.tvSRValue)).getText().toString());
		((SeekBar) activity.findViewById(R.id.sbValueSelector)).setProgress(pounds - 88);
		// The progress set above counts pounds over the bar's 88 lb (40 kg) minimum, so
		// report(220) sets 132. save(null) then sends or queues the reading.
		activity.save(null);
		return activity;
	}

	/** The weights the server holds for the user, in kg. */
	private List<Double> serverWeights() throws Exception {
		List<Double> kg = new ArrayList<>();
		// A flag, not a non-empty list, ends the wait, so the call still returns when the server
		// has no Weight events. The array makes the flag writable from the callback.
		boolean[] done = {false};
		Event example = new Event();
		example.setLabel("Weight");
		UserManager.getInstance().getEventsByExample(ctx, example, new GetEventsCallback() {
			public void onGetEventsSuccess(Events events) {
				for (Event e : events.getEvents()) {
					// Each event's first attribute must carry the kg descriptor, and its value is
					// parsed as the weight.
					assertEquals("kg", e.getAttributes().getEntry().get(0).getValue().getDescriptor());
					kg.add(Double.parseDouble(e.getAttributes().getEntry().get(0).getValue().getValue()));
				}
				done[0] = true;
			}
			public void onGetEventsHTTPError(HTTPException e) { }
			public void onGetEventsError(Exception e) { }
		});
		TestSupport.waitFor(() -> done[0]);
		return kg;
	}

	@Test
	public void weightInPoundsIsSentInKgOnlineAndQueuedOfflineUntilReplayed() throws Exception {
		SelfReportingActivity online = report(220);
		TestSupport.waitFor(online::isFinishing);
		// 220 lb × 0.45359 ≈ 99.79 kg must reach the server, compared within 0.01.
		assertEquals(99.79, serverWeights().get(0), 0.01);

		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline, save finishes the activity at once, without waiting on the network.
		assertTrue(report(154).isFinishing());
		PendingOperationsDB poDB = new PendingOperationsDB(ctx);
		List<PendingOperation> ops = poDB.getAllPendingOperations();
		assertEquals(1, ops.size());
		assertEquals("event", ops.get(0).entity_name);
		assertEquals("ADD", ops.get(0).operation);
		// The queued operation's entity_ID is the EventsDB key of the stored reading, already
		// converted: 154 lb ≈ 69.85 kg. The server still holds only the online reading.
		EventStruct stored = new EventsDB(ctx).getEventFromKey(ops.get(0).entity_ID);
		assertEquals("kg", stored.descriptor);
		assertEquals(69.85, Double.parseDouble(stored.value), 0.01);
		assertEquals(1, serverWeights().size());

		shadowOf(cm).setActiveNetworkInfo(network);
		// After the replay, the server holds both readings, with the offline one second.
		DGHConnectivityChangeListener.doPendingOperations(ctx);
		TestSupport.waitFor(() -> poDB.getAllPendingOperations().isEmpty());
		List<Double> weights = serverWeights();
		assertEquals(2, weights.size());
		assertEquals(69.85, weights.get(1), 0.01);
	}
}
