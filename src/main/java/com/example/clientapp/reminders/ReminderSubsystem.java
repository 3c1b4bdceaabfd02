/*
 * Rebuilds the whole alarm set from every reminder cached in RemindersDB by handing them, with the
 * current time, to ReminderSync. An empty or null cache still calls sync with an empty list, which
 * only cancels the alarms set before.
 */
package com.example.clientapp.reminders;

import android.content.Context;

import com.valtazo.RESTLayer.cache.persistence.ReminderStruct;
import com.valtazo.RESTLayer.cache.persistence.RemindersDB;
import com.valtazo.RESTLayer.marshalling.model.Reminders;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * Sets the reminders' alarms again from the local cache, after the reminders changed or an alarm
 * went off.
 */
public class ReminderSubsystem {

	private static ReminderSubsystem instance;

	private Context context;

	public static synchronized ReminderSubsystem getInstance(Context ctx) {
		if (instance == null)
			instance = new ReminderSubsystem();
		// Only the application context is kept, replaced on each call, so the shared instance
		// never holds an activity.
		instance.context = ctx.getApplicationContext();
		return instance;
	}

	public void resume() {
		Reminders reminders = new Reminders();
		List<ReminderStruct> cached = new RemindersDB(context).getAllReminders();
		if (cached != null)
			for (ReminderStruct rs : cached)
				reminders.getReminders().add(rs.rm);
		ReminderSync.getInstance(context).sync(context, reminders, new GregorianCalendar());
	}
}
