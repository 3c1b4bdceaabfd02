/*
 * Robolectric tests for the educational resources screen and the factoid screen. The first test
 * signs in against the aggregator server from TestSupport.signIn, lets the screen fetch the user's
 * resources into EducationalResourcesDB and shows them per type in tabs. It then checks that a tap
 * opens the resource and counts a view. The second test fills the database directly and checks
 * which factoid is shown.
 */
package com.example.clientapp.educational;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.example.clientapp.R;
import com.example.clientapp.TestSupport;
import com.example.clientapp.factoid.FactoidActivity;
import com.valtazo.RESTLayer.cache.persistence.EducationalResourceStruct;
import com.valtazo.RESTLayer.cache.persistence.EducationalResourcesDB;
import com.valtazo.RESTLayer.marshalling.model.Educational;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import standin.AggregatorStandIn;

/** The educational screen against the aggregator stand-in, and the factoid of the day. */
@RunWith(RobolectricTestRunner.class)
public class EducationalResourcesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Built once per test instance from the application context; both tests read from and write to
	 * this database.
	 */
	private final EducationalResourcesDB db = new EducationalResourcesDB(ctx);

	@Test
	public void listsTheConditionsResourcesByTypeAndATapCountsAView() throws Exception {
		// The finally block stops this server even when an assertion fails.
		AggregatorStandIn server = TestSupport.signIn(ctx);
		try {

			EducationalResourcesActivity activity = Robolectric.buildActivity(EducationalResourcesActivity.class).setup().get();
			ListView articles = activity.articlesFragmentTab.getListView();
			// Two of the three cached resources are articles; the third is the only video.
			TestSupport.waitFor(() -> articles.getCount() == 2);
			assertEquals("Breathing techniques", articles.getItemAtPosition(0));
			assertEquals("Staying active", articles.getItemAtPosition(1));
			assertEquals(3, db.getAllEducationals().size());
			assertEquals("Using an inhaler", db.getAllEducationalsofType("video").get(0).educational.getName());

			// Tapping position 0 opens the resource's URL in a view intent and records the visit.
			articles.performItemClick(null, 0, 0);
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals("http://127.0.0.1/edu/copd-breathing.html", opened.getDataString());
			// Index 1 in the database's article list is the tapped article, with its count raised
			// to 1 and viewed set to "true".
			EducationalResourceStruct viewed = db.getAllEducationalsofType("article").get(1);
			assertEquals("Breathing techniques", viewed.educational.getName());
			assertEquals(1, viewed.nVisualizations);
			assertEquals("true", viewed.viewed);
			// After update() the viewed article no longer leads the list.
			activity.articlesFragmentTab.update();
			assertEquals("Staying active", articles.getItemAtPosition(0));

			// Idling lets the tab change run before the selected fragment is read.
			activity.getActionBar().selectTab(activity.videoTab);
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(activity.videoFragmentTab, activity.selectedFragment);
			assertEquals(1, activity.videoFragmentTab.getListView().getCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void factoidOfTheDayIsChosenByDayOfYear() {
		// visualization counts fix the order the factoids are read in
		for (int i = 0; i < 7; i++) {
			EducationalResourceStruct es = new EducationalResourceStruct();
			es.educational = new Educational();
			es.educational.setId(100 + i);
			es.educational.setType("factoid");
			es.educational.setText("fact " + i);
			es.educational.setDescription("tip " + i);
			es.viewed = "false";
			es.nVisualizations = i;
			db.updateEducational(es);
		}
		FactoidActivity activity = Robolectric.buildActivity(FactoidActivity.class).setup().get();
		// The counts 0..6 put "fact i" at index i, so the day of year modulo 7 picks it. For
		// example, day 45 gives 45 % 7 = 3, so "fact 3" and "tip 3" are shown.
		int n = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 7;
		assertEquals("fact " + n, ((TextView) activity.findViewById(R.id.tvFact)).getText().toString());
		assertEquals("tip " + n, ((TextView) activity.findViewById(R.id.tvSuggestion)).getText().toString());
	}
}
