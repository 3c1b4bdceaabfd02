package com.example.clientapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Spinner;

import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.UserDBEntry;
import com.valtazo.RESTLayer.callbacks.LoginCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.AggregatorStandIn;

/** Shared test helpers. */
public class TestSupport {

	/** Idles the main looper (where AsyncTask answers arrive) until done holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Starts the aggregator stand-in, points AG_ENTRY_POINT at it and signs the sample user in. */
	public static AggregatorStandIn signIn(Context ctx) throws Exception {
		AggregatorStandIn server = AggregatorStandIn.start(0, "stubs/aggregator-data.json");
		new Settings(ctx).newSetting(Settings.Keys.AGGREGATOR_ENTRY_POINT, server.baseUrl(), "");
		login(ctx);
		return server;
	}

	/** Signs the sample user in on the AG_ENTRY_POINT already set. */
	public static void login(Context ctx) throws Exception {
		UserManager.getInstance().login(ctx, "anna.rossi@example.org", "anna-2026", new LoginCallback() {
			public void onLoginSuccess(UserDBEntry user) { user.login(); }
			public void onLoginHTTPError(HTTPException e) { }
			public void onLoginError(Exception e) { }
		});
		waitFor(() -> new UserDBEntry(ctx).isLoggedIn());
	}

	/** Selects item in the spinner and lets its listener run. */
	public static void pick(Spinner s, String item) {
		for (int i = 0; i < s.getCount(); i++)
			if (item.equals(s.getItemAtPosition(i))) s.setSelection(i, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
