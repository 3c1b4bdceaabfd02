package com.valtazo.devices;

import com.valtazo.RESTLayer.marshalling.model.EntryValue;
import com.valtazo.RESTLayer.marshalling.model.Event;
import com.valtazo.RESTLayer.marshalling.model.Events;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Day keys and unit conversions. A day is given as the epoch seconds of its local midnight.
 */
public class Utils {
	private static final List<String> UNITS = Arrays.asList("kg", "lb", "m", "ft", "km", "mi");
	private static final double[] FACTORS = {1, 0.45359237, 1, 0.3048, 1000, 1609.344};
	private static final int[] KINDS = {0, 0, 1, 1, 1, 1};

	public static long today() {
		return nDaysAgo(0);
	}

	public static long yesterday() {
		return nDaysAgo(1);
	}

	/** Local midnight n days before today, in seconds; a negative n is n days ahead. */
	public static long nDaysAgo(int n) {
		return nDaysBeforeDate(n, System.currentTimeMillis());
	}

	/** Local midnight n days before the day of millis, in seconds. */
	public static long nDaysBeforeDate(int n, long millis) {
		Calendar c = midnight(millis);
		c.add(Calendar.DATE, -n);
		return c.getTimeInMillis() / 1000L;
	}

	/** Local midnight of the Monday of the week holding millis (weeks start on Monday), in seconds. */
	public static long getLastMonday(long millis) {
		return nDaysBeforeDate((midnight(millis).get(Calendar.DAY_OF_WEEK) + 5) % 7, millis);
	}

	/** Calendar days from today to the day of millis: 0 today, negative in the past. */
	public static int daysDiffernceFromToday(long millis) {
		long diff = midnight(millis).getTimeInMillis() - midnight(System.currentTimeMillis()).getTimeInMillis();
		return (int) Math.round(diff / 86400000.0);
	}

	/** True when any event carries one of the labels joined by "_". */
	public static boolean eventsListContainsLabels(String labels, Events events) {
		List<String> wanted = Arrays.asList(labels.split("_"));
		for (Event e : events.getEvents()) {
			if (wanted.contains(e.getLabel())) return true;
		}
		return false;
	}

	/**
	 * Converts the value in place from its descriptor's unit to unit (kg/lb, m/ft/km/mi) and
	 * returns it; a pair it does not know leaves the value as it is.
	 */
	public static EntryValue convertValue(EntryValue value, String unit) {
		int from = UNITS.indexOf(String.valueOf(value.getDescriptor()).trim());
		int to = UNITS.indexOf(String.valueOf(unit).trim());
		if (from >= 0 && to >= 0 && from != to && KINDS[from] == KINDS[to]) {
			double v = Double.parseDouble(value.getValue()) * FACTORS[from] / FACTORS[to];
			value.setValue(String.valueOf(v));
			value.setDescriptor(UNITS.get(to));
		}
		return value;
	}

	private static Calendar midnight(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
