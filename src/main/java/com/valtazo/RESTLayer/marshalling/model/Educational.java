/*
 * Bean that JSONMarshaller maps by its getter and setter names; each property becomes the JSON key
 * of the same name.
 */
package com.valtazo.RESTLayer.marshalling.model;

/**
 * An educational resource (factoid, article or video) for a clinical condition.
 */
public class Educational {
	/**
	 * Stays 0 when the JSON has no id, since the marshaller skips absent keys.
	 */
	private long id;
	private String name;
	private String text;
	private String description;
	/**
	 * Arrives in JSON as Base64 text, which the marshaller decodes into these bytes.
	 */
	private byte[] data;
	private String urlOfContent;
	private String type;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public byte[] getData() { return data; }
	public void setData(byte[] data) { this.data = data; }
	public String getUrlOfContent() { return urlOfContent; }
	public void setUrlOfContent(String urlOfContent) { this.urlOfContent = urlOfContent; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
}
