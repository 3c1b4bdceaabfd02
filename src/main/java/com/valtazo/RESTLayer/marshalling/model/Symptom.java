/*
 * Plain bean with four string properties (name, text, description and type), each with a getter
 * and setter. Nothing is checked, so any property may stay null until set.
 */
package com.valtazo.RESTLayer.marshalling.model;

/**
 * A symptom as the symptoms cache keeps it.
 */
public class Symptom {
	private String name;
	private String text;
	private String description;
	private String type;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
}
