/*
 * Told when an executable completes with a result or fails with a throwable.
 */
package com.valtazo.devices;

public interface IExecutableListener {
	void completed(IExecutable sender, Object result);

	void failed(IExecutable sender, Throwable throwable);
}
