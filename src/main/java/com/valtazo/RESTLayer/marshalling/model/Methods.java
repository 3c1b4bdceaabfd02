package com.valtazo.RESTLayer.marshalling.model;

/**
 * The HTTP methods a Link can name; value() is the verb as sent on the wire.
 */
public enum Methods {
	GET, POST, PUT, DELETE;

	public String value() {
		return name();
	}
}
