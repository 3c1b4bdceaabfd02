/*
 * Base for named actions that keeps their listeners. execute hands straight to the subclass's
 * doExecute, and canExecute is left to subclasses. getPreliminaryAction calls
 * createPreliminaryAction on every call, so each call may build a new action. Subclasses report
 * the outcome through fireCompleted or fireFailed, which notify every listener registered at that
 * moment.
 */
package com.valtazo.devices;

import java.util.ArrayList;
import java.util.List;

public abstract class DefaultExecutable implements IExecutable {
	private final String mName;
	/**
	 * An ArrayList, so a listener added twice is notified twice, and one remove drops only one
	 * occurrence.
	 */
	private final List<IExecutableListener> mListeners = new ArrayList<IExecutableListener>();

	public DefaultExecutable(String name) {
		mName = name;
	}

	public abstract IExecutable createPreliminaryAction();

	protected abstract void doExecute(IConsequences consequences);

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void execute(IConsequences consequences) {
		doExecute(consequences);
	}

	@Override
	public IExecutable getPreliminaryAction() {
		return createPreliminaryAction();
	}

	@Override
	public void addListener(IExecutableListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeListener(IExecutableListener listener) {
		mListeners.remove(listener);
	}

	/** Listeners are called on a copy of the list, since they remove themselves when called. */
	protected void fireCompleted(Object result) {
		for (IExecutableListener l : new ArrayList<IExecutableListener>(mListeners)) {
			l.completed(this, result);
		}
	}

	/**
	 * Copies the list for the same reason as fireCompleted, so a listener may remove itself while
	 * being told of the failure.
	 */
	protected void fireFailed(Throwable throwable) {
		for (IExecutableListener l : new ArrayList<IExecutableListener>(mListeners)) {
			l.failed(this, throwable);
		}
	}
}
