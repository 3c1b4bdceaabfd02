/*
 * Callback that receives an event's source and its data, both untyped.
 */
package com.valtazo.devices;

public interface IEventListener {
	void happened(Object source, Object data);
}
