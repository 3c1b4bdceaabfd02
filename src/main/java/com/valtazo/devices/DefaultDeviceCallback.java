/*
 * Empty bodies for all three callback methods. A caller can subclass it and handle only the events
 * it needs, and each method ignores its consequences argument.
 */
package com.valtazo.devices;

/** Does nothing; subclasses override what they need. */
public class DefaultDeviceCallback implements IDeviceCallback {
	@Override
	public void notification(IDevice sender, String devName, String evtName, IConsequences consequences) {
	}

	@Override
	public void data(IDevice sender, String devName, String evtName, Object result, IConsequences consequences) {
	}

	@Override
	public void error(IDevice sender, String devName, String evtName, Throwable throwable, IConsequences consequences) {
	}
}
