/*
 * Registers listeners for events; nothing here offers a way to remove one.
 */
package com.valtazo.devices;

public interface IEventSource {
	void addListener(IEventListener listener);
}
