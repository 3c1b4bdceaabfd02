/*
 * Keeps a registry of named devices and runs their actions through one FIFO queue. Devices are
 * built by reflection from a class name and share the components dictionary, where the context is
 * stored. toText writes the name:type list that getInstance(Context) reads back once from
 * settings. prepare and retrieve attach a listener that reports to an IDeviceCallback and then
 * enqueue the action. Nothing runs until tick polls the queue, one action per call, and actions
 * passed to the consequences object are appended to the same queue.
 */
package com.valtazo.devices;

import android.content.Context;

import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.SettingsDBEntry;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Il DeviceManager si occupa di gestire e governare i singoli device. Visibile al mondo
 * esterno tramite i metodi della classe DeviceManager
 */
public final class DeviceManager {
	/**
	 * Created eagerly, so getInstance() without a context returns an instance with no context
	 * component and no restored devices until getInstance(Context) has run.
	 */
	private static DeviceManager mInstance = new DeviceManager();
    
	/**
	 * Restituisce l'istanza del DeviceManager
	 * @return DeviceManager
	 */
	public static DeviceManager getInstance() {
    	return mInstance;
    }
	
	/**
	 * Restituisce l'istanza del DeviceManager e aggiunge il contesto ai componenti. Al primo uso
	 * ricrea i device salvati nell'impostazione DEVICEMANAGER_DEVICES (nel formato di toText)
	 */
	public static DeviceManager getInstance(Context context) {
		// The context is stored on every call, replacing the previous one; Hashtable rejects null,
		// so a null context throws NullPointerException here.
		mInstance.addComponent("context", context);
		if (!mInstance.mRestored) {
			// Set before the loop so later calls skip restoration even if some entries fail to
			// load.
			mInstance.mRestored = true;
			SettingsDBEntry sr = new Settings(context).getSettingFromKey(Settings.Keys.DEVICEMANAGER_DEVICES);
			// split drops trailing empty strings, so toText output such as
			// "scale:com.example.Scale;" yields one entry; a missing setting restores no devices.
			for (String dev : sr == null ? new String[0] : sr.value1.split(";")) {
				String[] nameType = dev.split(":");
				// Entries without exactly one colon are skipped, and a failing newDevice only
				// prints its stack trace.
				if (nameType.length == 2) mInstance.newDevice(nameType[0], nameType[1]);
			}
		}
		return mInstance;
	}
	
	private Dictionary<String, Object> mComponents = new Hashtable<String, Object>();
	private Map<String, IDevice> mDevices = new HashMap<String, IDevice>();
	private Queue<IExecutable> mQueue = new LinkedList<IExecutable>();
	private boolean mRestored = false;
	
	private DeviceManager() {}
	
	/**
	 * Numero di device presenti nel manager
	 */
	public int count() {
		return mDevices.size();
	}
	
	/**
	 * Lista dei device
	 */
	public Iterable<String> getDeviceNames() {
		return mDevices.keySet();
	}
	
	public IDevice newDevice(String name, String type) {
		IDevice device;
		try {
			// Takes the first public constructor and calls it with (name, catalog), so device
			// classes need a constructor accepting those two arguments.
			Constructor<?> ctor = Class.forName(type).getConstructors()[0];
			device = (IDevice) ctor.newInstance(name, new DictionaryCatalog(mComponents));
			// Reached only on success, and an existing name is replaced; on failure the map is
			// unchanged and null is returned.
			mDevices.put(name, device);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			device = null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			device = null;
		} catch (InstantiationException e) {
			e.printStackTrace();
			device = null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			device = null;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			device = null;
		}
		return device;
	}
	
	public void deleteDevice(String device) {
		mDevices.remove(device);
	}
	
	public String toText() {
		StringBuilder sb = new StringBuilder();
		for (IDevice device : mDevices.values()) {
			sb.append(device.getName());
			sb.append(":");
			sb.append(device.getClass().getCanonicalName());
			sb.append(";");
		}
		return sb.toString();
	}
	
	public void addComponent(String id, Object component) {
		mComponents.put(id, component);
	}
	
	public void tick() {
		// At most one action is handled per call, so the caller must keep calling tick to drain
		// the queue.
		final IExecutable exec = mQueue.poll();
		if (exec != null) {
			if(exec.canExecute()) {
				exec.execute(getConsequences());
			} else {
				// An action that cannot run yet is not requeued. Its preliminary action is queued
				// instead, and the original runs only from that listener. If there is no
				// preliminary action, or it fails, the original fails.
				final IExecutable prel =  exec.getPreliminaryAction();
				if(prel != null) {
					prel.addListener(new DefaultExecutableListener() {
						@Override
						public void completed(IExecutable sender, Object result) {
							if(exec.canExecute()) {
								exec.execute(getConsequences());
							} else
								((DefaultExecutable) exec).fireFailed(new IllegalStateException(exec.getName() + " cannot execute"));
							// Removes itself so this listener runs once even if the preliminary
							// action fires again.
							sender.removeListener(this);
						}

						@Override
						public void failed(IExecutable sender, Throwable throwable) {
							((DefaultExecutable) exec).fireFailed(throwable);
							sender.removeListener(this);					
						}
					});
					// The preliminary goes to the back of the queue, behind anything already
					// waiting.
					mQueue.add(prel);
				} else
					((DefaultExecutable) exec).fireFailed(new IllegalStateException(exec.getName() + " cannot execute"));
			}
		}
	}
	
	public void prepare(String devName, final IDeviceCallback callback) {
		final IDevice dev = mDevices.get(devName);
		// devName must be registered; an unknown name leaves dev null and this line throws
		// NullPointerException.
		final IExecutable prep = dev.getPrepareAction();
		final IExecutableListener eListener = createExecutableListener(devName,callback);
		// The listener is attached before queueing, so it is in place when tick runs the action.
		prep.addListener(eListener);
		mQueue.add(prep);
	}
	
	public void retrieve(String devName, String argument, final IDeviceCallback callback) {
		final IDevice dev = mDevices.get(devName);
		final IExecutable retr = dev.getRetrieveAction(argument);
		final IExecutableListener eListener = createExecutableListener(devName,callback);
		retr.addListener(eListener);
		mQueue.add(retr);
	}
	
	public boolean canRetrieve(String devName, String argument) {
		final IDevice dev = mDevices.get(devName);
		// Builds a retrieve action only to ask canExecute; it is neither queued nor given a
		// listener.
		final IExecutable retr = dev.getRetrieveAction(argument);
		return retr.canExecute();
	}

	private IExecutableListener createExecutableListener(final String devName, final IDeviceCallback callback) {
		final IDevice dev = mDevices.get(devName);
		return new DefaultExecutableListener() {
		@Override
		public void completed(IExecutable sender, Object result) {
			// A null result goes out as a notification, anything else as data; the event is the
			// action name plus a suffix, so an action named "read" reports "read_COMPLETED".
			if(result == null) {
				callback.notification(dev, devName,sender.getName() + "_" + "COMPLETED", getConsequences());
			} else {
				callback.data(dev, devName,sender.getName() + "_" + "COMPLETED", result, getConsequences());					
			}
			sender.removeListener(this);
		}
	
		@Override
		public void failed(IExecutable sender, Throwable throwable) {
			callback.error(dev, devName,sender.getName() + "_" + "FAILED", throwable, getConsequences());
			sender.removeListener(this);					
		}
		};
	}

	private IConsequences getConsequences() {
		// A new adapter on each call, but all add to mQueue, so consequences run on later ticks
		// after items already queued.
		return new IConsequences() {				
			@Override
			public void add(IExecutable consequence) {
				mQueue.add(consequence);
			}
		};
	}	
}
