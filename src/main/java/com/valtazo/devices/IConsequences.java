package com.valtazo.devices;

/** Takes the actions that follow from a finished one. */
public interface IConsequences {
	void add(IExecutable consequence);
}
