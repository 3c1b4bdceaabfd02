/*
 * Tests the Utils helpers for days, unit conversion and label lookup. The day helpers take
 * timestamps in milliseconds and return local midnights in epoch seconds. The default zone is
 * pinned to Europe/Rome, which puts a daylight-saving change in range, and is restored in finally.
 */
package com.valtazo.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtazo.RESTLayer.marshalling.model.EntryValue;
import com.valtazo.RESTLayer.marshalling.model.Event;
import com.valtazo.RESTLayer.marshalling.model.Events;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.Test;

public class UtilsTest {
	private static long midnight(int y, int m, int d, ZoneId zone) {
		return LocalDate.of(y, m, d).atStartOfDay(zone).toEpochSecond();
	}

	@Test
	public void dayKeysAreLocalMidnightsInSecondsAcrossDaylightSaving() {
		TimeZone saved = TimeZone.getDefault();
		ZoneId rome = ZoneId.of("Europe/Rome");
		// The assertions expect Utils to follow the JVM's default time zone.
		TimeZone.setDefault(TimeZone.getTimeZone(rome));
		try {
			assertEquals(LocalDate.now(rome).atStartOfDay(rome).toEpochSecond(), Utils.today());
			assertEquals(LocalDate.now(rome).minusDays(1).atStartOfDay(rome).toEpochSecond(), Utils.yesterday());
			// A negative count moves forward: -2 gives the midnight two days ahead.
			assertEquals(LocalDate.now(rome).plusDays(2).atStartOfDay(rome).toEpochSecond(), Utils.nDaysAgo(-2));
			// 2024-03-31 is a 23-hour day in Rome.
			long aprilFirstNoon = (midnight(2024, 4, 1, rome) + 12 * 3600) * 1000L;
			// Subtracting 2 * 86400 seconds from midnight on April 1 would land at 23:00 on March
			// 29. The expected result is midnight on March 30.
			assertEquals(midnight(2024, 3, 30, rome), Utils.nDaysBeforeDate(2, aprilFirstNoon));
			// Weeks start on Monday: a Sunday belongs to the Monday six days earlier.
			assertEquals(midnight(2024, 3, 25, rome), Utils.getLastMonday(midnight(2024, 3, 31, rome) * 1000L + 5000));
			assertEquals(midnight(2024, 4, 1, rome), Utils.getLastMonday(aprilFirstNoon));
			assertEquals(0, Utils.daysDiffernceFromToday(System.currentTimeMillis()));
			// Noon three days ago gives -3, so past days count as negative.
			assertEquals(-3, Utils.daysDiffernceFromToday(Utils.nDaysAgo(3) * 1000L + 12 * 3600 * 1000L));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	private static EntryValue convert(String value, String from, String to) {
		EntryValue ev = new EntryValue();
		ev.setValue(value);
		ev.setDescriptor(from);
		// convertValue has to return the same object, with its value and descriptor changed in
		// place.
		assertTrue(ev == Utils.convertValue(ev, to));
		return ev;
	}

	@Test
	public void convertsKnownUnitPairsInPlaceAndLeavesOthersAsTheyAre() {
		// 80 kg × 2.2046 ≈ 176.37 lb.
		assertEquals(176.37, Double.parseDouble(convert("80", "kg", "lb").getValue()), 0.01);
		// The target " km" still matches and is stored as "km", so the target unit is trimmed.
		EntryValue km = convert("1500", "m", " km");
		assertEquals(1.5, Double.parseDouble(km.getValue()), 1e-9);
		assertEquals("km", km.getDescriptor());
		// Pairs with no known conversion, such as bpm to kg or kg to km, leave both value and
		// descriptor as they were.
		EntryValue bpm = convert("72", "bpm", "kg");
		assertEquals("72", bpm.getValue());
		assertEquals("bpm", bpm.getDescriptor());
		assertEquals("80", convert("80", "kg", "km").getValue());
	}

	@Test
	public void findsAnyOfTheUnderscoreJoinedLabels() {
		Events events = new Events();
		Event e = new Event();
		e.setLabel("Fat Free Mass");
		events.getEvents().add(e);
		// The labels are joined by underscores and may contain spaces. One match is enough.
		assertTrue(Utils.eventsListContainsLabels("Weight_Fat Free Mass_SP02", events));
		assertFalse(Utils.eventsListContainsLabels("steps_distance", events));
	}
}
