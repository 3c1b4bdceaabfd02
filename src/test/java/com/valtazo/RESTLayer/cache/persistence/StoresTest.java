/*
 * Robolectric tests for the simpler stores: key-value settings, events keyed by string, event
 * entries with separate attribute rows, the time of the latest cached event, cache expiry driven
 * by a setting, and the single logged-in user row. Most checks read back through fresh instances,
 * so a value has to be in the database, not only in the object that wrote it.
 */
package com.valtazo.RESTLayer.cache.persistence;

import static org.junit.Assert.*;

import android.content.Context;

import com.valtazo.RESTLayer.marshalling.model.AttributeMap;
import com.valtazo.RESTLayer.marshalling.model.EntryValue;
import com.valtazo.RESTLayer.marshalling.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Settings, EventsDB, EventDBEntry, CacheEventsDB, CacheUpdateInfo and UserDBEntry. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void settingsReplaceAndDelete() {
		Settings s = new Settings(ctx);
		assertTrue(s.newSetting("WEIGHT_UOM", "kg", null));
		// Writing a key that already exists replaces both values instead of adding a second row.
		assertTrue(s.newSetting("WEIGHT_UOM", "lb", "x"));
		assertEquals("lb", s.getSettingFromKey("WEIGHT_UOM").value1);
		assertEquals("x", s.getSettingFromKey("WEIGHT_UOM").value2);
		s.deleteSettingWithKey("WEIGHT_UOM");
		assertNull(s.getSettingFromKey("WEIGHT_UOM"));
	}

	/**
	 * Label, type and descriptor are fixed here, so events differ only by key and value.
	 */
	private static EventStruct es(String key, String value) {
		EventStruct e = new EventStruct();
		e.key = key; e.label = "steps"; e.type = "WITHINGS.ACTIVITY"; e.value = value; e.descriptor = "steps";
		return e;
	}

	@Test
	public void eventsReplaceByKeyAndListKeepsLaterDuplicate() {
		EventsDB db = new EventsDB(ctx);
		assertTrue(db.newEvent(es("1.steps", "100")));
		assertTrue(db.newEvent(es("1.steps", "200")));
		assertEquals("200", db.getEventFromKey("1.steps").value);
		// The key "1.steps" appears twice in this list, and the later value, 400, wins. That
		// leaves two events of this type.
		assertTrue(db.addEventList(Arrays.asList(es("1.steps", "300"), es("2.steps", "5"), es("1.steps", "400"))));
		List<EventStruct> all = db.getEventsFromType("WITHINGS.ACTIVITY");
		assertEquals(2, all.size());
		assertEquals("400", db.getEventFromKey("1.steps").value);
		assertEquals("5", db.getEventFromKey("2.steps").value);
	}

	/**
	 * Builds an Event with one attribute and copies it into an unsaved EventDBEntry through
	 * fillUp.
	 */
	private EventDBEntry entry(long id, String start, String key, String value) {
		Event ev = new Event();
		ev.setId(id);
		ev.setStartTime(start);
		ev.setLabel("steps");
		AttributeMap am = new AttributeMap();
		AttributeMap.Entry e = new AttributeMap.Entry();
		EntryValue v = new EntryValue();
		v.setValue(value); v.setDescriptor("steps");
		e.setKey(key); e.setValue(v);
		am.getEntry().add(e);
		ev.setAttributes(am);
		EventDBEntry edb = new EventDBEntry(ctx);
		edb.fillUp(ev);
		return edb;
	}

	@Test
	public void eventEntrySavedTwiceLoadsOnceWithAttributes() {
		// Saving id 7 twice leaves one event with the second start time and one attribute, not
		// two.
		assertTrue(entry(7, "100", "steps", "8000").Save());
		assertTrue(entry(7, "200", "steps", "9000").Save());
		EventDBEntry loaded = new EventDBEntry(ctx);
		assertTrue(loaded.load(7));
		// Attributes are read by a separate call after load.
		assertTrue(loaded.loadAttributes());
		Event ev = loaded.getEvent();
		assertEquals(7, ev.getId());
		assertEquals("200", ev.getStartTime());
		assertEquals(1, ev.getAttributes().getEntry().size());
		assertEquals("steps", ev.getAttributes().getEntry().get(0).getKey());
		assertEquals("9000", ev.getAttributes().getEntry().get(0).getValue().getValue());
		assertEquals("steps", ev.getAttributes().getEntry().get(0).getValue().getDescriptor());
		assertFalse(new EventDBEntry(ctx).load(8));
	}

	@Test
	public void lastUpdatedEventComparesNumbers() {
		// With no events the result is an empty string, not null.
		assertEquals("", new CacheEventsDB(ctx).lastUpdatedEvent());
		entry(1, "900", "a", "1").Save();
		entry(2, "1500", "a", "1").Save();
		entry(3, "0", "a", "1").Save();
		// The dates are compared as numbers: as text "900" would sort after "1500".
		assertEquals("1500", new CacheEventsDB(ctx).lastUpdatedEvent());
	}

	@Test
	public void cacheExpiresAfterTheSetInterval() {
		CacheUpdateInfo cui = new CacheUpdateInfo(ctx);
		// Without the CACHE_UPDATE_EVERY_MINUTES setting, the update fails and the cache counts as
		// stale.
		assertFalse(cui.updateCacheInfo());
		assertFalse(cui.isCacheUpToDate());
		new Settings(ctx).newSetting(Settings.Keys.CACHE_UPDATE_EVERY_MINUTES, "30", null);
		assertTrue(cui.updateCacheInfo());
		assertTrue(cui.isCacheUpToDate());
		new Settings(ctx).newSetting(Settings.Keys.CACHE_UPDATE_EVERY_MINUTES, "0", null);
		// With an interval of 0 the cache is stale straight after a successful update.
		assertTrue(cui.updateCacheInfo());
		assertFalse(cui.isCacheUpToDate());
	}

	@Test
	public void userLoginSaveLogout() {
		UserDBEntry u = new UserDBEntry(ctx);
		assertFalse(u.isLoggedIn());
		// save fails while there is no user row. login creates the row.
		assertFalse(u.save());
		u.firstName = "Ann"; u.eMail = "ann@example.org"; u.token = "t1"; u.selfURI = "http://127.0.0.1/users/1";
		assertTrue(u.login());
		// A fresh instance loads the stored row in its constructor.
		UserDBEntry again = new UserDBEntry(ctx);
		assertTrue(again.isLoggedIn());
		assertEquals("ann@example.org", again.eMail);
		// A field that was never set comes back as the text "null".
		assertEquals("null", again.condition);
		again.token = "t2";
		assertTrue(again.save());
		UserDBEntry saved = new UserDBEntry(ctx);
		assertEquals("t2", saved.token);
		assertTrue(saved.logout());
		assertFalse(new UserDBEntry(ctx).isLoggedIn());
	}
}
