package com.valtazo.RESTLayer.marshalling.model;

/**
 * A value with its descriptor (the unit), both as text.
 */
public class EntryValue {
	private String value;
	private String descriptor;

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getDescriptor() { return descriptor; }
	public void setDescriptor(String descriptor) { this.descriptor = descriptor; }
}
