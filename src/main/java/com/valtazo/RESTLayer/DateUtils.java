package com.valtazo.RESTLayer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Every getter builds a new SimpleDateFormat. SimpleDateFormat instances hold mutable state and
 * are not thread-safe, so callers never share one.
 */
public class DateUtils {
	/**
	 * @return A new <code>DateFormat</code> instance using ISO 8601 standard.
	 */
	public static final DateFormat getISO8601DateFormat() {
		// The locale is fixed so the digits stay Latin; the time zone is the device default.
		return new SimpleDateFormat(ISO_8601, Locale.US);
	}

	/**
	 * Milliseconds and a numeric offset are fixed parts. In UTC, 0 millis formats as
	 * "1970-01-01T00:00:00.000+0000".
	 */
	private static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";

	/**
	 * @param millis
	 * @return The corresponding date/time string in a ISO 8601 format
	 */
	public static final String toISO8601(long millis) {
		return getISO8601DateFormat().format(new Date(millis));
	}

	/**
	 * @param iso8601FormattedDate
	 * @return The corresponding number of milliseconds
	 * @throws ParseException
	 */
	public static final long toMillis(String iso8601FormattedDate) throws ParseException {
		// Null or empty input throws IllegalArgumentException, not ParseException.
		if (iso8601FormattedDate == null || "".equals(iso8601FormattedDate))
			throw new IllegalArgumentException("invalid string");

		return toDate(iso8601FormattedDate).getTime();
	}

	/**
	 * @param iso8601FormattedDate
	 * @return A new <code>Date</code> instance for the given ISO 8601 date string
	 * @throws ParseException
	 */
	public static final Date toDate(String iso8601FormattedDate) throws ParseException {
		if (iso8601FormattedDate == null || "".equals(iso8601FormattedDate))
			throw new IllegalArgumentException("invalid string");

		DateFormat format = getISO8601DateFormat();
		// DateFormat.parse reads from the start and may ignore trailing text after a match.
		return format.parse(iso8601FormattedDate);
	}

	/**
	 * @param date
	 * @return The corresponding date/time string in a ISO 8601 format
	 */
	public static final String toISO8601(Date date) {
		if (date == null)
			throw new IllegalArgumentException("null parameter");

		DateFormat format = getISO8601DateFormat();
		return format.format(date);
	}

	private static final String DAY_OF_WEEK_DAY_MONTH = "EEEE d LLLL";

	/**
	 * @return A new <code>DateFormat</code> instance using "Wednesday 13 October" style.
	 */
	public static final DateFormat getDayOfWeekDayMonthFormat() {
		return new SimpleDateFormat(DAY_OF_WEEK_DAY_MONTH, Locale.getDefault());
	}

	private static final String DAY_MONTH_YEAR = "dd/MM/yyyy";

	/**
	 * @return A new <code>DateFormat</code> instance using "13/10/2012" style.
	 */
	public static final DateFormat getDayMonthYearFormat() {
		return new SimpleDateFormat(DAY_MONTH_YEAR, Locale.getDefault());
	}
	
	/**
	 * The two spaces between date and time are part of the pattern.
	 */
	private static final String YEAR_MONTH_DAY_HOURS_MINUTES = "yyyy/MM/dd  HH:mm";
	
	/**
	 * @return A new <code>DateFormat</code> instance using "2012/10/13  19:45" style.
	 */	
	public static final DateFormat getYearMonthDayHoursMinutesFormat() {
		return new SimpleDateFormat(YEAR_MONTH_DAY_HOURS_MINUTES, Locale.getDefault());
	}

	private static final String YEAR_MONTH_DAY = "yyyy/MM/dd";
	
	/**
	 * @return A new <code>DateFormat</code> instance using "2012/10/12" style.
	 */	
	public static final DateFormat getYearMonthDayFormat() {
		return new SimpleDateFormat(YEAR_MONTH_DAY, Locale.getDefault());
	}
	
	private static final String DAY_OF_WEEK_DAY_MONTH_YEAR_HOURS_MINUTES = "EEE, d MMM yyyy HH:mm";

	/**
	 * @return A new <code>DateFormat</code> instance using "Sun, 22 Jul 2012 20:38" style.
	 */
	public static final DateFormat getDayOfWeekDayMonthYearHoursMinutesFormat() {
		return new SimpleDateFormat(DAY_OF_WEEK_DAY_MONTH_YEAR_HOURS_MINUTES, Locale.getDefault());
	}
	
	/**
	 * @param date
	 * @param format
	 * @return The corresponding date/time string for the given date and format
	 */
	public static final String toFormat(Date date, DateFormat format) {
		if (date == null)
			throw new IllegalArgumentException("null parameter");

		return format.format(date);
	}

	/**
	 * @param date
	 * @param format
	 * @return The corresponding date/time string for the given date and format
	 */
	public static final String toFormat(String date, DateFormat format) {
		try {
			return format.format(toDate(date));
						
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}

}
