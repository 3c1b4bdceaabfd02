/*
 * Links a Withings account by registering the WebView and a URL event source with the
 * DeviceManager singleton, creating and preparing the WITHINGS device, and then ticking the
 * manager on the main looper until an answer comes or the deadline passes. The first answer wins,
 * guarded by mAnswered. Success stores the device list, while failure or timeout deletes the
 * device and shows a toast; either way DeviceManagerActivity opens next. Leaving the screen before
 * an answer deletes the device in onDestroy.
 */
package com.example.clientapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.devices.DefaultDeviceCallback;
import com.valtazo.devices.DeviceManager;
import com.valtazo.devices.IConsequences;
import com.valtazo.devices.IDevice;
import com.valtazo.devices.IEventListener;
import com.valtazo.devices.IEventSource;
import com.valtazo.devices.withings.WithingsDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Links a Withings account. The device shows its authorization page in the WebView ("www") and
 * learns every URL the page goes to through "wwwDone". Once the device is prepared the device list
 * is stored under DEVICEMANAGER_DEVICES and the device screen shows it.
 */
public class AddDeviceActivity extends Activity {
	/** A request token lasts 100 s; without an answer after this long the link has failed. */
	private static final long LINK_TIMEOUT_MILLIS = 120000;
	/**
	 * Pause between DeviceManager.tick calls; 120000 / 100 allows at most about 1200 ticks before
	 * the deadline.
	 */
	private static final long TICK_MILLIS = 100;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Listeners the device added through "wwwDone"; each one sees every URL the WebView is about
	 * to load.
	 */
	private final List<IEventListener> mUrlListeners = new ArrayList<IEventListener>();
	/**
	 * Set once, by done or onDestroy; it ends the tick loop and turns any later done call into a
	 * no-op.
	 */
	private boolean mAnswered;
	private long mDeadline;

	/**
	 * Each run either stops (answered), fails the link (deadline passed) or ticks and reposts
	 * itself, so the loop ends only through mAnswered or the deadline.
	 */
	private final Runnable mTick = new Runnable() {
		public void run() {
			if (mAnswered)
				return;
			// Compared on uptimeMillis, so time the device spends in deep sleep does not count
			// toward the timeout.
			if (SystemClock.uptimeMillis() > mDeadline) {
				done(false);
				return;
			}
			DeviceManager.getInstance(getApplicationContext()).tick();
			mHandler.postDelayed(this, TICK_MILLIS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device);
		WebView www = (WebView) findViewById(R.id.wvDevice);
		www.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Iterates over a copy, so a listener that adds another listener during dispatch
				// does not break the loop.
				for (IEventListener l : new ArrayList<IEventListener>(mUrlListeners))
					l.happened(AddDeviceActivity.this, url);
				// False lets the WebView load the URL itself; the listeners only observe it.
				return false;
			}
		});
		DeviceManager dm = DeviceManager.getInstance(getApplicationContext());
		// Both components are registered under the names the device uses, before newDevice and
		// prepare.
		dm.addComponent("www", www);
		dm.addComponent("wwwDone", new IEventSource() {
			public void addListener(IEventListener listener) {
				mUrlListeners.add(listener);
			}
		});
		dm.newDevice("WITHINGS", WithingsDevice.class.getName());
		dm.prepare("WITHINGS", new DefaultDeviceCallback() {
			@Override
			public void data(IDevice sender, String devName, String evtName, Object result, IConsequences consequences) {
				done(true);
			}

			@Override
			public void error(IDevice sender, String devName, String evtName, Throwable throwable, IConsequences consequences) {
				done(false);
			}
		});
		// Set after prepare; if prepare has already answered, the first tick sees mAnswered and
		// stops.
		mDeadline = SystemClock.uptimeMillis() + LINK_TIMEOUT_MILLIS;
		mHandler.post(mTick);
	}

	@Override
	protected void onDestroy() {
		// Left before an answer: the device is not linked.
		if (!mAnswered)
			DeviceManager.getInstance(getApplicationContext()).deleteDevice("WITHINGS");
		// A tick still queued, or a late callback, then does nothing on the destroyed screen.
		mAnswered = true;
		super.onDestroy();
	}

	private void done(boolean linked) {
		if (mAnswered)
			return;
		mAnswered = true;
		DeviceManager dm = DeviceManager.getInstance(getApplicationContext());
		if (linked) {
			// Success persists the whole device list that toText returns, with an empty second
			// value.
			new Settings(getApplicationContext()).newSetting(Settings.Keys.DEVICEMANAGER_DEVICES, dm.toText(), "");
		} else {
			dm.deleteDevice("WITHINGS");
			Toast.makeText(this, R.string.device_link_failed, Toast.LENGTH_LONG).show();
		}
		finish();
		startActivity(new Intent(this, DeviceManagerActivity.class));
	}
}
