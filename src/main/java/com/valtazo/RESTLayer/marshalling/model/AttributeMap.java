package com.valtazo.RESTLayer.marshalling.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of an event, one entry per key. The list is created on first use, so it is never
 * null.
 */
public class AttributeMap {
	private List<Entry> entry;

	public List<Entry> getEntry() {
		if (entry == null)
			entry = new ArrayList<Entry>();
		return entry;
	}

	public void setEntry(List<Entry> entry) { this.entry = entry; }

	public static class Entry {
		private String key;
		private EntryValue value;

		public String getKey() { return key; }
		public void setKey(String key) { this.key = key; }
		public EntryValue getValue() { return value; }
		public void setValue(EntryValue value) { this.value = value; }
	}
}
