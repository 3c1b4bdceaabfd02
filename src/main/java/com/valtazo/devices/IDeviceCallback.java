package com.valtazo.devices;

/**
 * What the DeviceManager reports for a device action: a completion without a result, a result,
 * or a failure. The event name is the action name plus "_COMPLETED" or "_FAILED".
 */
public interface IDeviceCallback {
	void notification(IDevice sender, String devName, String evtName, IConsequences consequences);

	void data(IDevice sender, String devName, String evtName, Object result, IConsequences consequences);

	void error(IDevice sender, String devName, String evtName, Throwable throwable, IConsequences consequences);
}
