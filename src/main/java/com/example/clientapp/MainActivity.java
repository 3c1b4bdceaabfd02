/*
 * Launcher that switches between a sign-in panel and a home panel according to UserDBEntry's login
 * state. On creation it registers the connectivity receiver once per application context. signIn
 * checks the fields, calls UserManager.login, and on success marks the user logged in, sets
 * PENDING_LOGIN, starts both service alarms and redraws the panels. signOut logs out, empties
 * every cache table including the pending operations, stops both alarms and redraws. open starts
 * whichever activity a menu view names in its tag.
 */
package com.example.clientapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.clientapp.dgh.DGHConnectivityChangeListener;
import com.example.clientapp.dgh.DGHService;
import com.example.clientapp.dgh.DGHSleepMeasurementService;
import com.example.clientapp.reminders.ReminderSubsystem;
import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.CacheEventsDB;
import com.valtazo.RESTLayer.cache.persistence.ConditionsDB;
import com.valtazo.RESTLayer.cache.persistence.EducationalResourcesDB;
import com.valtazo.RESTLayer.cache.persistence.EventsDB;
import com.valtazo.RESTLayer.cache.persistence.GoalsDB;
import com.valtazo.RESTLayer.cache.persistence.PendingOperationsDB;
import com.valtazo.RESTLayer.cache.persistence.RemindersDB;
import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.SymptomsDB;
import com.valtazo.RESTLayer.cache.persistence.UserDBEntry;
import com.valtazo.RESTLayer.cache.persistence.WorkoutsDB;
import com.valtazo.RESTLayer.callbacks.LoginCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Launcher. Without a cached user it shows the sign-in form; signed in, it shows the user's name,
 * the sign-out button and the menu of the app's screens.
 */
public class MainActivity extends Activity {
	/** The application the connectivity listener is registered on (once per application). */
	private static Context sListening;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		// A recreated MainActivity finds the same application context in the static field and
		// registers no second receiver; a new process starts with null and registers again.
		if (sListening != getApplicationContext())
			(sListening = getApplicationContext()).registerReceiver(new DGHConnectivityChangeListener(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The panels are set before any reminder work, so the screen reflects the current login
		// even when a resume follows.
		showState();
		// RemindersActivity comes back with UPDATE_REMINDER: the reminders' alarms are set again.
		if (getIntent().getBooleanExtra("UPDATE_REMINDER", false))
			ReminderSubsystem.getInstance(getApplicationContext()).resume();
	}

	private void showState() {
		UserDBEntry usr = new UserDBEntry(getApplicationContext());
		// The two panels are exclusive: exactly one of them is visible.
		findViewById(R.id.loginPanel).setVisibility(usr.isLoggedIn() ? View.GONE : View.VISIBLE);
		findViewById(R.id.homePanel).setVisibility(usr.isLoggedIn() ? View.VISIBLE : View.GONE);
		if (usr.isLoggedIn())
			((TextView) findViewById(R.id.tvUserName)).setText(usr.firstName + " " + usr.lastName);
	}

	private void showMessage(String text) {
		((TextView) findViewById(R.id.tvMessage)).setText(text);
	}

	public void signIn(View v) {
		// The email is trimmed but the password is not, so leading or trailing spaces in a
		// password are kept.
		final String email = ((EditText) findViewById(R.id.etEmail)).getText().toString().trim();
		final String password = ((EditText) findViewById(R.id.etPassword)).getText().toString();
		// Either field empty stops here with a hint, so no login request is sent.
		if (email.isEmpty() || password.isEmpty()) {
			showMessage(getString(R.string.enter_email_password));
			return;
		}
		showMessage(getString(R.string.signing_in));
		UserManager.getInstance().login(getApplicationContext(), email, password, new LoginCallback() {
			@Override
			public void onLoginSuccess(UserDBEntry user) {
				// Everything in this callback runs only after a successful login; both error paths
				// just show the reason and leave the state unchanged.
				user.login();
				new Settings(getApplicationContext()).newSetting(Settings.Keys.PENDING_LOGIN, "true", "false");
				// The two service alarms started here are the ones signOut stops.
				DGHService.startInvocationAlarm(getApplicationContext());
				DGHSleepMeasurementService.startSleepMeasurementInvocationAlarm(getApplicationContext());
				showMessage("");
				showState();
			}

			@Override
			public void onLoginHTTPError(HTTPException exception) {
				showMessage(getString(R.string.sign_in_failed) + " " + exception.getErrorMessage());
			}

			@Override
			public void onLoginError(Exception exception) {
				showMessage(getString(R.string.sign_in_failed) + " " + exception.getMessage());
			}
		});
	}

	public void signOut(View v) {
		// Pending operations are deleted along with the cache, so changes queued offline are
		// dropped rather than sent.
		new UserDBEntry(getApplicationContext()).logout();
		new EventsDB(getApplicationContext()).deleteAll();
		new CacheEventsDB(getApplicationContext()).eraseCache();
		new GoalsDB(getApplicationContext()).deleteAllGoals();
		new RemindersDB(getApplicationContext()).deleteAllReminders();
		new ConditionsDB(getApplicationContext()).deleteAllConditions();
		new EducationalResourcesDB(getApplicationContext()).deleteAllEducationals();
		new PendingOperationsDB(getApplicationContext()).deleteAllPendingOperations();
		new SymptomsDB(getApplicationContext()).deleteAllSymptoms();
		new WorkoutsDB(getApplicationContext()).deleteAllWorkouts();
		// The alarms are stopped after the cache is cleared, and the panels are redrawn last,
		// showing the sign-in form again.
		DGHService.stopInvocationAlarm(getApplicationContext());
		DGHSleepMeasurementService.stopSleepMeasurementInvocationAlarm(getApplicationContext());
		showState();
	}

	/**
	 * Menu entries name the screen they open in their tag.
	 */
	public void open(View v) {
		// The tag must be a String holding a full class name in this app's package; any other tag
		// type fails the cast.
		startActivity(new Intent().setClassName(this, (String) v.getTag()));
	}
}
