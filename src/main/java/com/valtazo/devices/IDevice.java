package com.valtazo.devices;

/**
 * A device managed by the DeviceManager: it hands out the actions that prepare it, read its data
 * and clear what it stored.
 */
public interface IDevice {
	String getName();

	/** The settings key of one of this device's properties: "devices." + name + "." + property. */
	String getPropertyName(String property);

	IExecutable getPrepareAction();

	IExecutable getRetrieveAction(String argument);

	IExecutable getClearAction();
}
