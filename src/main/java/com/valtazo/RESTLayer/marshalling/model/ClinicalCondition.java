/*
 * Bean that JSONMarshaller maps to and from JSON by its getter and setter names.
 */
package com.valtazo.RESTLayer.marshalling.model;

/**
 * A clinical condition: value is its name.
 */
public class ClinicalCondition {
	/**
	 * Primitive, so the marshaller always writes it, as 0 when never set.
	 */
	private long id;
	private String value;
	private String description;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
