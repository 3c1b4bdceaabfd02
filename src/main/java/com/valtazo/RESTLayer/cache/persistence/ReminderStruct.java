package com.valtazo.RESTLayer.cache.persistence;

import com.valtazo.RESTLayer.marshalling.model.Reminder;

/**
 * A cached reminder with the local id it is stored under.
 */
public class ReminderStruct {
	public Reminder rm;
	public long localID;
}
