/*
 * One screen both creates and edits a reminder. onCreate fills the widgets from the cached
 * reminder when editing, and save reads them back into that Reminder object or a new one, then
 * picks one of four paths by whether it is new and whether the device is online. Online paths end
 * in callbacks that dismiss the progress dialog and either return to RemindersActivity or stay
 * open with a toast; offline paths write RemindersDB, queue a pending operation and return at
 * once.
 */
package com.example.clientapp.reminders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.example.clientapp.R;
import com.example.clientapp.RemindersActivity;
import com.example.clientapp.StyleUtils;
import com.example.clientapp.dgh.DGHConnectivityChangeListener;
import com.valtazo.RESTLayer.DateUtils;
import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.PendingOperation;
import com.valtazo.RESTLayer.cache.persistence.PendingOperationsDB;
import com.valtazo.RESTLayer.cache.persistence.ReminderStruct;
import com.valtazo.RESTLayer.cache.persistence.RemindersDB;
import com.valtazo.RESTLayer.callbacks.AddReminderCallback;
import com.valtazo.RESTLayer.callbacks.ModifyReminderCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.Reminder;
import com.valtazo.RESTLayer.marshalling.model.Reminders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Creates a reminder ("newReminder" true) or edits the one whose local id is in "localID": its
 * text, description, start date and time and frequency. Online the change goes to the server,
 * offline it is saved in the cache and queued. Either way it returns to RemindersActivity.
 */
public class ReminderWizardActivity extends Activity {

	/**
	 * Key of the long extra holding the cached reminder's local id; a missing extra reads as -1.
	 */
	public static final String EXTRA_LOCAL_ID = "localID";

	/** The reminder being edited; null for a new one. */
	ReminderStruct editing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_wizard_layout);
		// A new reminder keeps the layout's initial values and leaves editing null, which save
		// reads as "add".
		if (getIntent().getBooleanExtra("newReminder", false))
			return;
		editing = new RemindersDB(getApplicationContext()).getReminderByLocalID(getIntent().getLongExtra(EXTRA_LOCAL_ID, -1));
		// No cached reminder for the id also leaves editing null, so save will add rather than
		// modify.
		if (editing == null)
			return;
		Reminder rm = editing.rm;
		((EditText) findViewById(R.id.etReminderText)).setText(rm.getText());
		((EditText) findViewById(R.id.etReminderDescription)).setText(rm.getDescription());
		// When the start date can't be read, c keeps the current time, so the pickers show now.
		Calendar c = Calendar.getInstance();
		try {
			c.setTimeInMillis(DateUtils.toMillis(rm.getStartDate()));
		} catch (Exception e) {
			Log.d("REMINDER", "start date not readable: " + rm.getStartDate());
		}
		((DatePicker) findViewById(R.id.dpReminderDate)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		TimePicker tp = (TimePicker) findViewById(R.id.tpReminderTime);
		tp.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(c.get(Calendar.MINUTE));

		// String.valueOf turns a null frequency into the text "null", so the startsWith below
		// needs no null check.
		String frequency = String.valueOf(rm.getFrequency());
		List<String> frequencies = Arrays.asList(getResources().getStringArray(R.array.reminder_frequencies));
		Spinner sp = (Spinner) findViewById(R.id.spFrequency);
		// Position 3 is the custom-days entry; its check boxes are ticked by matching their labels
		// against the names after "ON_", e.g. "ON_A_B" ticks the boxes labelled A and B. A
		// frequency that neither starts with "ON_" nor appears in the array leaves the spinner
		// where it was.
		if (frequency.startsWith("ON_")) {
			sp.setSelection(3);
			List<String> days = Arrays.asList(frequency.substring("ON_".length()).split("_"));
			LinearLayout ll = (LinearLayout) findViewById(R.id.llDays);
			for (int i = 0; i < ll.getChildCount(); i++)
				((CheckBox) ll.getChildAt(i)).setChecked(days.contains(((CheckBox) ll.getChildAt(i)).getText().toString()));
		} else if (frequencies.contains(frequency))
			sp.setSelection(frequencies.indexOf(frequency));
	}

	/**
	 * once, daily or weekly as the strings RemindersActivity compares, or "ON_" and the ticked
	 * day names joined with "_".
	 */
	private String frequency() {
		// Positions 0 to 2 map straight to the resource array's strings; any other builds the
		// custom value from the ticked boxes in layout order, e.g. boxes A and C ticked give
		// "ON_A_C", none ticked gives "ON_".
		int pos = ((Spinner) findViewById(R.id.spFrequency)).getSelectedItemPosition();
		if (pos < 3)
			return getResources().getStringArray(R.array.reminder_frequencies)[pos];
		List<CharSequence> days = new ArrayList<CharSequence>();
		LinearLayout ll = (LinearLayout) findViewById(R.id.llDays);
		for (int i = 0; i < ll.getChildCount(); i++)
			if (((CheckBox) ll.getChildAt(i)).isChecked())
				days.add(((CheckBox) ll.getChildAt(i)).getText());
		return "ON_" + TextUtils.join("_", days);
	}

	public void save(View v) {
		// Editing writes straight into the cached ReminderStruct's Reminder, which is why
		// updateReminder(editing) below stores these changes.
		Reminder rm = editing == null ? new Reminder() : editing.rm;
		rm.setText(((EditText) findViewById(R.id.etReminderText)).getText().toString());
		rm.setDescription(((EditText) findViewById(R.id.etReminderDescription)).getText().toString());
		DatePicker dp = (DatePicker) findViewById(R.id.dpReminderDate);
		TimePicker tp = (TimePicker) findViewById(R.id.tpReminderTime);
		// Seconds and milliseconds are zero: the start is the picked minute in the device's
		// default time zone.
		Calendar c = new GregorianCalendar(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour(), tp.getCurrentMinute());
		rm.setStartDate(DateUtils.toISO8601(c.getTime()));
		rm.setFrequency(frequency());

		final ProgressDialog progress = ProgressDialog.show(this,
				getResources().getString(editing == null ? R.string.adding_reminder : R.string.modifying_reminder),
				getResources().getString(R.string.please_wait), true);
		StyleUtils.progressDialogRestyling(getApplicationContext(), progress);
		RemindersDB rdb = new RemindersDB(getApplicationContext());
		// Connectivity is read once here; the branches below are new and online, edited and
		// online, new and offline, edited and offline.
		boolean online = DGHConnectivityChangeListener.isOnline(getApplicationContext());

		if (editing == null && online) {
			Reminders reminders = new Reminders();
			reminders.getReminders().add(rm);
			UserManager.getInstance().addReminders(getApplicationContext(), reminders, new AddReminderCallback() {
				@Override
				public void onAddReminderSuccess() {
					// The server gives the reminder its id: the cache is cleared so the list
					// reads the reminders back from the server.
					new RemindersDB(getApplicationContext()).deleteAllReminders();
					done(progress);
				}

				@Override
				public void onAddReminderHTTPError(HTTPException exception) {
					failed(progress, exception.getErrorMessage());
				}

				@Override
				public void onAddReminderError(Exception exception) {
					failed(progress, exception.getMessage());
				}
			});
		} else if (online) {
			// The PUT goes to "/reminders/" plus the reminder's server id, and RemindersDB is
			// written only after the server accepts the change.
			UserManager.getInstance().modifyReminder(getApplicationContext(), rm, new ModifyReminderCallback() {
				@Override
				public void onModifyReminderSuccess() {
					new RemindersDB(getApplicationContext()).updateReminder(editing);
					done(progress);
				}

				@Override
				public void onModifyReminderHTTPError(HTTPException exception) {
					failed(progress, exception.getErrorMessage());
				}

				@Override
				public void onModifyReminderError(Exception exception) {
					failed(progress, exception.getMessage());
				}
			});
		} else if (editing == null) {
			// The value newReminder returns is queued as the ADD's local id.
			queueReminderOperation(this, PendingOperationsDB.OperationType.ADD, rdb.newReminder(rm));
			done(progress);
		} else {
			// The queued MODIFY carries only the local id, not the reminder's fields, so the cache
			// is updated first.
			rdb.updateReminder(editing);
			queueReminderOperation(this, PendingOperationsDB.OperationType.MODIFY, editing.localID);
			done(progress);
		}
	}

	/** Queues a reminder operation for DGHConnectivityChangeListener to replay online. */
	public static void queueReminderOperation(Context ctx, String operation, long localID) {
		PendingOperation po = new PendingOperation();
		po.entity_name = "reminder";
		// entity_ID is text, so the local id is stored as its decimal form, e.g. 42 becomes "42".
		po.entity_ID = String.valueOf(localID);
		po.operation = operation;
		new PendingOperationsDB(ctx).addPendingOperations(Collections.singletonList(po));
	}

	private void done(ProgressDialog progress) {
		progress.dismiss();
		// Closing goes through cancel, which finishes this activity and starts RemindersActivity
		// again rather than going back.
		cancel(null);
	}

	private void failed(ProgressDialog progress, String message) {
		// The wizard stays open so the user can try again.
		progress.dismiss();
		// The message may be null, and concatenation then shows "null".
		Toast.makeText(getApplicationContext(), "Saving the reminder failed. " + message, Toast.LENGTH_SHORT).show();
	}

	public void cancel(View v) {
		finish();
		startActivity(new Intent(this, RemindersActivity.class));
	}

	@Override
	public void onBackPressed() {
		// Back behaves like Cancel, so the list activity is started again here too.
		cancel(null);
	}
}
