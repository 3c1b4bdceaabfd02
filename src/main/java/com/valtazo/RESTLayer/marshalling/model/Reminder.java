/*
 * Bean that JSONMarshaller maps to and from JSON by property name; its fields are read from JSON
 * as text, except id, which is parsed as a long.
 */
package com.valtazo.RESTLayer.marshalling.model;

/**
 * A reminder of the user; dates are ISO 8601 text.
 */
public class Reminder {
	private long id;
	private String text;
	private String startDate;
	private String endDate;
	private String description;
	private String frequency;
	private String urlOfContent;
	/**
	 * Kept as plain text rather than as a ClinicalCondition bean, so the marshaller writes it as a
	 * JSON string.
	 */
	private String condition;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getStartDate() { return startDate; }
	public void setStartDate(String startDate) { this.startDate = startDate; }
	public String getEndDate() { return endDate; }
	public void setEndDate(String endDate) { this.endDate = endDate; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getFrequency() { return frequency; }
	public void setFrequency(String frequency) { this.frequency = frequency; }
	public String getUrlOfContent() { return urlOfContent; }
	public void setUrlOfContent(String urlOfContent) { this.urlOfContent = urlOfContent; }
	public String getCondition() { return condition; }
	/**
	 * Called only when the JSON has a non-null condition key.
	 */
	public void setCondition(String condition) { this.condition = condition; }
}
