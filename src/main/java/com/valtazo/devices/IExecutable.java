package com.valtazo.devices;

/**
 * An action the DeviceManager queues. When it cannot run yet, its preliminary action runs first.
 */
public interface IExecutable {
	String getName();

	boolean canExecute();

	void execute(IConsequences consequences);

	IExecutable getPreliminaryAction();

	void addListener(IExecutableListener listener);

	void removeListener(IExecutableListener listener);
}
