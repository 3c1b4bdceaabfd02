package com.example.clientapp.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.example.clientapp.R;
import com.valtazo.RESTLayer.DateUtils;
import com.valtazo.RESTLayer.marshalling.model.Reminder;
import com.valtazo.RESTLayer.marshalling.model.Reminders;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Keeps one alarm per reminder, at its next occurrence. The alarms use request codes 0, 1, 2, ...
 * so a new sync finds and cancels the ones set before.
 */
public class ReminderSync {

	private static final int[] DAY_NAMES = {R.string.sunday, R.string.monday, R.string.tuesday,
			R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday};

	private static ReminderSync instance;

	public static synchronized ReminderSync getInstance(Context ctx) {
		if (instance == null)
			instance = new ReminderSync();
		return instance;
	}

	public void sync(Context ctx, Reminders reminders, Calendar now) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		for (int code = 0; ; code++) {
			PendingIntent old = PendingIntent.getBroadcast(ctx, code, alarmIntent(ctx), PendingIntent.FLAG_NO_CREATE);
			if (old == null)
				break;
			am.cancel(old);
			old.cancel();
		}
		int code = 0;
		for (Reminder rm : reminders.getReminders()) {
			Calendar next = nextOccurrence(ctx, rm, now);
			if (next == null)
				continue;
			Intent in = alarmIntent(ctx);
			in.putExtra(ReminderAlarmReceiver.EXTRA_TEXT, rm.getText());
			in.putExtra(ReminderAlarmReceiver.EXTRA_DESCRIPTION, rm.getDescription());
			in.putExtra(ReminderAlarmReceiver.EXTRA_TIME, next.getTimeInMillis());
			PendingIntent alarm = PendingIntent.getBroadcast(ctx, code++, in, PendingIntent.FLAG_CANCEL_CURRENT);
			am.setExact(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), alarm);
		}
	}

	private static Intent alarmIntent(Context ctx) {
		return new Intent(ReminderAlarmReceiver.ACTION_ALARM).setClass(ctx, ReminderAlarmReceiver.class);
	}

	/**
	 * The first time after now, at the start date's time of day, on a day the frequency allows;
	 * null when there is none (a "once" reminder already past, or a start date that can't be read).
	 */
	static Calendar nextOccurrence(Context ctx, Reminder rm, Calendar now) {
		Calendar start = Calendar.getInstance();
		try {
			start.setTimeInMillis(DateUtils.toMillis(rm.getStartDate()));
		} catch (Exception e) {
			return null;
		}
		Calendar c = (Calendar) start.clone();
		if (c.before(now))
			c.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		for (int i = 0; i < 8; i++, c.add(Calendar.DATE, 1))
			if (c.after(now) && fallsOn(ctx, rm.getFrequency(), start, c))
				return c;
		return null;
	}

	/** The frequency rules of RemindersActivity: an unknown or null frequency means every day. */
	private static boolean fallsOn(Context ctx, String frequency, Calendar start, Calendar day) {
		if (ctx.getString(R.string.once).equals(frequency))
			return day.get(Calendar.YEAR) == start.get(Calendar.YEAR)
					&& day.get(Calendar.DAY_OF_YEAR) == start.get(Calendar.DAY_OF_YEAR);
		if (ctx.getString(R.string.weekly).equals(frequency))
			return day.get(Calendar.DAY_OF_WEEK) == start.get(Calendar.DAY_OF_WEEK);
		if (frequency != null && frequency.startsWith("ON_"))
			return Arrays.asList(frequency.substring("ON_".length()).split("_"))
					.contains(ctx.getString(DAY_NAMES[day.get(Calendar.DAY_OF_WEEK) - 1]));
		return true;
	}
}
