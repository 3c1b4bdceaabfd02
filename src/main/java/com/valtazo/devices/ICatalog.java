package com.valtazo.devices;

/** The components a device is built with. */
public interface ICatalog {
	/** The component with this id, or null when there is none. */
	Object require(String id);
}
