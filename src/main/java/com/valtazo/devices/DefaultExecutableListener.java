package com.valtazo.devices;

/** Does nothing; subclasses override what they need. */
public class DefaultExecutableListener implements IExecutableListener {
	@Override
	public void completed(IExecutable sender, Object result) {
	}

	@Override
	public void failed(IExecutable sender, Throwable throwable) {
	}
}
