package com.valtazo.RESTLayer.marshalling.model;

/**
 * An event of the user as the aggregator keeps it; times are ISO 8601 text and the values sit in
 * the attributes.
 */
public class Event {
	private long id;
	private String startTime;
	private String endTime;
	private String label;
	private String type;
	private AttributeMap attributes;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getStartTime() { return startTime; }
	public void setStartTime(String startTime) { this.startTime = startTime; }
	public String getEndTime() { return endTime; }
	public void setEndTime(String endTime) { this.endTime = endTime; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public AttributeMap getAttributes() { return attributes; }
	public void setAttributes(AttributeMap attributes) { this.attributes = attributes; }
}
