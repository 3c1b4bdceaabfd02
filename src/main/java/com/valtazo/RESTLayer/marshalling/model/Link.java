package com.valtazo.RESTLayer.marshalling.model;

/**
 * Where a request goes and with which HTTP method.
 */
public class Link {
	private String href;
	private Methods method;

	public String getHref() { return href; }
	public void setHref(String href) { this.href = href; }
	public Methods getMethod() { return method; }
	public void setMethod(Methods method) { this.method = method; }
}
