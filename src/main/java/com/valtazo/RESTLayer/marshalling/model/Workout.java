/*
 * Plain bean with the same four string properties as a symptom, plus the address of its
 * instructional content, each with a getter and setter and no checks.
 */
package com.valtazo.RESTLayer.marshalling.model;

/**
 * A workout with the address of its instructional content.
 */
public class Workout {
	private String name;
	private String text;
	private String description;
	private String type;
	/**
	 * Kept as given; nothing here checks that the text is a well-formed address.
	 */
	private String urlOfInstructionalContent;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getUrlOfInstructionalContent() { return urlOfInstructionalContent; }
	public void setUrlOfInstructionalContent(String urlOfInstructionalContent) { this.urlOfInstructionalContent = urlOfInstructionalContent; }
}
