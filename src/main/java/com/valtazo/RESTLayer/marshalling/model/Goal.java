/*
 * Bean that JSONMarshaller writes and reads by property name, so each getter and setter pair here
 * fixes one JSON key; for example, getNotificationFrequency maps to notificationFrequency. Every
 * field but id is a String, so when the marshaller reads a JSON number it stores the number's
 * text: a target of 75 becomes "75".
 */
package com.valtazo.RESTLayer.marshalling.model;

/**
 * A goal of the user. Every field but the id is text, numbers included.
 */
public class Goal {
	/**
	 * A primitive that is never null, so it is written even when unset, as 0; every other field is
	 * left out of the JSON while it is null.
	 */
	private long id;
	private String name;
	private String startDate;
	private String endDate;
	private String description;
	private String notificationFrequency;
	private String importance;
	private String status;
	private String additionalInfo;
	private String initialMeasurement;
	private String targetMeasurement;
	private String measurementUnit;
	/**
	 * goalType and type are separate properties with separate JSON keys.
	 */
	private String goalType;
	private String progress;
	private String reminderCategory;
	private String operator;
	private String type;
	private String frequency;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getStartDate() { return startDate; }
	public void setStartDate(String startDate) { this.startDate = startDate; }
	public String getEndDate() { return endDate; }
	public void setEndDate(String endDate) { this.endDate = endDate; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getNotificationFrequency() { return notificationFrequency; }
	public void setNotificationFrequency(String notificationFrequency) { this.notificationFrequency = notificationFrequency; }
	public String getImportance() { return importance; }
	public void setImportance(String importance) { this.importance = importance; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getAdditionalInfo() { return additionalInfo; }
	public void setAdditionalInfo(String additionalInfo) { this.additionalInfo = additionalInfo; }
	public String getInitialMeasurement() { return initialMeasurement; }
	public void setInitialMeasurement(String initialMeasurement) { this.initialMeasurement = initialMeasurement; }
	public String getTargetMeasurement() { return targetMeasurement; }
	public void setTargetMeasurement(String targetMeasurement) { this.targetMeasurement = targetMeasurement; }
	public String getMeasurementUnit() { return measurementUnit; }
	public void setMeasurementUnit(String measurementUnit) { this.measurementUnit = measurementUnit; }
	/**
	 * Renaming a getter or setter renames its JSON key too; both halves of a pair must change
	 * together, or the value stops round-tripping.
	 */
	public String getGoalType() { return goalType; }
	public void setGoalType(String goalType) { this.goalType = goalType; }
	public String getProgress() { return progress; }
	public void setProgress(String progress) { this.progress = progress; }
	public String getReminderCategory() { return reminderCategory; }
	public void setReminderCategory(String reminderCategory) { this.reminderCategory = reminderCategory; }
	public String getOperator() { return operator; }
	public void setOperator(String operator) { this.operator = operator; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	/**
	 * Like every setter here, the marshaller calls it only when the JSON holds a non-null value
	 * for its key, so an absent frequency stays null.
	 */
	public String getFrequency() { return frequency; }
	public void setFrequency(String frequency) { this.frequency = frequency; }
}
