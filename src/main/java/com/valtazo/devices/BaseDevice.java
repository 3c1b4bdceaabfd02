/*
 * Holds a device's fixed name and builds its property keys, so name scale and property unit give
 * devices.scale.unit.
 */
package com.valtazo.devices;

public abstract class BaseDevice implements IDevice {
	private final String mName;

	public BaseDevice(String name) {
		mName = name;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getPropertyName(String property) {
		return "devices." + mName + "." + property;
	}
}
