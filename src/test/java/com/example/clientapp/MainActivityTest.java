/*
 * Drives MainActivity's sign-in and sign-out against an AggregatorStandIn server loaded with the
 * sample data. It then checks what ends up in the local user and settings databases and which
 * panel is visible. Sign-in runs asynchronously, so its results are awaited through
 * TestSupport.waitFor, while the empty-field refusal and sign-out are checked at once.
 */
package com.example.clientapp;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.SettingsDBEntry;
import com.valtazo.RESTLayer.cache.persistence.UserDBEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AggregatorStandIn;

/** Signing in and out through the launcher against the aggregator stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private AggregatorStandIn server;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 is passed as the port, and the server's base URL is read back from it afterwards.
		server = AggregatorStandIn.start(0, "stubs/aggregator-data.json");
		// Written before the activity is built, so the activity starts with this entry point.
		new Settings(ctx).newSetting(Settings.Keys.AGGREGATOR_ENTRY_POINT, server.baseUrl(), "");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Fills both fields and calls the click handler with a null view. The message read right away
	 * is final only for checks made before any request, such as an empty field.
	 */
	private String signIn(String email, String password) {
		((EditText) activity.findViewById(R.id.etEmail)).setText(email);
		((EditText) activity.findViewById(R.id.etPassword)).setText(password);
		activity.signIn(null);
		return message();
	}

	private String message() {
		return ((TextView) activity.findViewById(R.id.tvMessage)).getText().toString();
	}

	@Test
	public void signInCachesTheUserAndPendingLoginThenSignOutClearsIt() throws Exception {
		signIn("anna.rossi@example.org", "anna-2026");
		TestSupport.waitFor(() -> new UserDBEntry(ctx).isLoggedIn());
		UserDBEntry user = new UserDBEntry(ctx);
		assertEquals("Anna", user.firstName);
		// The stored self URI must point at this server's base URL, showing the user record came
		// from it.
		assertTrue(user.selfURI.startsWith(server.baseUrl()));
		SettingsDBEntry pending = new Settings(ctx).getSettingFromKey(Settings.Keys.PENDING_LOGIN);
		// PENDING_LOGIN is stored with value1 "true" and value2 "false".
		assertEquals("true", pending.value1);
		assertEquals("false", pending.value2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.homePanel).getVisibility());
		assertEquals("Anna Rossi", ((TextView) activity.findViewById(R.id.tvUserName)).getText().toString());

		activity.signOut(null);
		// Sign-out is checked without waiting: the user row is no longer logged in right after the
		// call.
		assertFalse(new UserDBEntry(ctx).isLoggedIn());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loginPanel).getVisibility());
	}

	@Test
	public void emptyFieldIsRefusedAndWrongPasswordShowsTheRefusal() throws Exception {
		// An empty password is refused before any request, so the message is already set when
		// read.
		assertEquals(activity.getString(R.string.enter_email_password), signIn("anna.rossi@example.org", ""));

		signIn("anna.rossi@example.org", "wrong");
		TestSupport.waitFor(() -> message().startsWith(activity.getString(R.string.sign_in_failed)));
		// The message must be longer than the failure prefix plus one character, so some reason
		// follows the prefix.
		assertTrue(message().length() > activity.getString(R.string.sign_in_failed).length() + 1);
		assertFalse(new UserDBEntry(ctx).isLoggedIn());
	}
}
