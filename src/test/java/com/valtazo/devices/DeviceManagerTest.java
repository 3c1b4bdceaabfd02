/*
 * Tests how DeviceManager runs queued actions on tick: retrieve asks the device for an action, and
 * if that action cannot run yet, its preliminary action runs first. Results reach the callback as
 * event names. The static log records device calls, action runs and callback events in order. The
 * static field next hands the action to the device, which the manager creates from its class name.
 */
package com.valtazo.devices;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class DeviceManagerTest {
	/**
	 * These fields are static because the manager creates the device itself from its class name,
	 * so the test never holds that instance.
	 */
	static final List<String> log = new ArrayList<String>();
	static IExecutable next;

	public static class TestDevice extends BaseDevice {
		/**
		 * The catalog argument is ignored. Only the retrieve action is non-null.
		 */
		public TestDevice(String name, ICatalog catalog) {
			super(name);
		}
		public IExecutable getPrepareAction() { return null; }
		public IExecutable getRetrieveAction(String argument) { log.add("arg " + argument); return next; }
		public IExecutable getClearAction() { return null; }
	}

	/** Runs when ready[0] is set; its preliminary (if any) sets it and then completes or fails. */
	static class Action extends DefaultExecutable {
		/**
		 * One array shared by an action and its preliminary, so the preliminary's success lets the
		 * main action run.
		 */
		final boolean[] ready;
		final Action prel;
		final boolean fails;
		Action(String name, boolean[] ready, Action prel, boolean fails) {
			super(name);
			this.ready = ready;
			this.prel = prel;
			this.fails = fails;
		}
		public boolean canExecute() { return prel == null || ready[0]; }
		public IExecutable createPreliminaryAction() { return prel; }
		protected void doExecute(IConsequences cons) {
			log.add(getName());
			if (fails) { fireFailed(new Exception("no")); return; }
			ready[0] = true;
			// The main action completes with "data"; a preliminary completes with null.
			fireCompleted(prel == null ? null : "data");
		}
	}

	private void retrieveAndTick(boolean prelFails) {
		boolean[] ready = {false};
		// RETRIEVE depends on AUTH, and both share the same ready flag.
		next = new Action("RETRIEVE", ready, new Action("AUTH", ready, null, prelFails), false);
		DeviceManager dm = DeviceManager.getInstance();
		dm.newDevice("TEST", TestDevice.class.getName());
		dm.retrieve("TEST", "body", new DefaultDeviceCallback() {
			public void data(IDevice sender, String devName, String evtName, Object result, IConsequences cons) {
				log.add(evtName + " " + result);
			}
			public void error(IDevice sender, String devName, String evtName, Throwable e, IConsequences cons) {
				log.add(evtName);
			}
		});
		// A fixed number of ticks. The expected logs show the whole sequence finishes within them.
		for (int i = 0; i < 5; i++) dm.tick();
	}

	@After
	public void tearDown() {
		// The manager is a singleton, so the device is removed and the log cleared before the next
		// test registers them again.
		DeviceManager.getInstance().deleteDevice("TEST");
		log.clear();
	}

	@Test
	public void tickRunsThePreliminaryActionBeforeTheActionThatNeededIt() {
		retrieveAndTick(false);
		assertEquals("[arg body, AUTH, RETRIEVE, RETRIEVE_COMPLETED data]", log.toString());
	}

	@Test
	public void tickReportsTheFailureOfAnActionWhosePreliminaryFailed() {
		retrieveAndTick(true);
		// When AUTH fails, RETRIEVE never runs, and the failure is reported under RETRIEVE's name.
		assertEquals("[arg body, AUTH, RETRIEVE_FAILED]", log.toString());
	}
}
