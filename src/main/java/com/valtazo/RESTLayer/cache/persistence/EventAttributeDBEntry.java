package com.valtazo.RESTLayer.cache.persistence;

/**
 * One row of the ev_attribute table: a value of the event with id eventID.
 */
public class EventAttributeDBEntry {
	public long eventID;
	public String key;
	public String value;
	public String descriptor;
}
