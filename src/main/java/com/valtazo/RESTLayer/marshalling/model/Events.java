package com.valtazo.RESTLayer.marshalling.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of Events as the aggregator sends and takes it. The list is created on first use, so it
 * is never null.
 */
public class Events {
	private List<Event> events;

	public List<Event> getEvents() {
		if (events == null)
			events = new ArrayList<Event>();
		return events;
	}

	public void setEvents(List<Event> events) { this.events = events; }
}
