package com.valtazo.RESTLayer.cache.persistence;

import com.valtazo.RESTLayer.marshalling.model.AttributeMap;
import com.valtazo.RESTLayer.marshalling.model.EntryValue;
import com.valtazo.RESTLayer.marshalling.model.Event;

/**
 * One row of the events_struct table: a single measure (value and descriptor) of an event, stored
 * under its key.
 */
public class EventStruct {
	public String key;
	public String type;
	public String startDate;
	public String endDate;
	public String label;
	public String value;
	public String descriptor;
	public String other;

	/**
	 * The event the row stands for, with one attribute keyed by the label.
	 */
	public static Event eventFromStruct(EventStruct es) {
		Event ev = new Event();
		ev.setStartTime(es.startDate);
		ev.setEndTime(es.endDate);
		ev.setLabel(es.label);
		ev.setType(es.type);

		EntryValue evalue = new EntryValue();
		evalue.setValue(es.value);
		evalue.setDescriptor(es.descriptor);
		AttributeMap.Entry entry = new AttributeMap.Entry();
		entry.setKey(es.label);
		entry.setValue(evalue);
		AttributeMap am = new AttributeMap();
		am.getEntry().add(entry);
		ev.setAttributes(am);
		return ev;
	}
}
