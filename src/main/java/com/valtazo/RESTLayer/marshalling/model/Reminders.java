package com.valtazo.RESTLayer.marshalling.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of Reminders as the aggregator sends and takes it. The list is created on first use, so it
 * is never null.
 */
public class Reminders {
	private List<Reminder> reminders;

	public List<Reminder> getReminders() {
		if (reminders == null)
			reminders = new ArrayList<Reminder>();
		return reminders;
	}

	public void setReminders(List<Reminder> reminders) { this.reminders = reminders; }
}
