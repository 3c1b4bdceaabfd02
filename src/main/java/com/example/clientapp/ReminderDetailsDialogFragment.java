/*
 * Dialog for the reminder selected in the host RemindersActivity, which must be the hosting
 * activity. Edit finishes the list and opens ReminderWizardActivity with the reminder's local ID.
 * Delete removes the reminder on the server and then from the cache when online; offline, it
 * removes it from the cache and queues a DELETE. Both successful deletes restart RemindersActivity
 * so the list is rebuilt.
 */
package com.example.clientapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.example.clientapp.dgh.DGHConnectivityChangeListener;
import com.example.clientapp.reminders.ReminderWizardActivity;
import com.valtazo.RESTLayer.DateUtils;
import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.PendingOperationsDB;
import com.valtazo.RESTLayer.cache.persistence.ReminderStruct;
import com.valtazo.RESTLayer.cache.persistence.RemindersDB;
import com.valtazo.RESTLayer.callbacks.DeleteReminderCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;

/**
 * Shows the reminder picked in RemindersActivity, with Edit (the wizard) and Delete (on the server
 * when online, else from the cache with a queued DELETE).
 */
public class ReminderDetailsDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host must be a RemindersActivity with a selected item; any other host fails this
		// cast.
		final RemindersActivity activity = (RemindersActivity) getActivity();
		final ReminderStruct rs = activity.getSelectedItem();
		String when = DateUtils.toFormat(rs.rm.getStartDate(), DateUtils.getDayOfWeekDayMonthYearHoursMinutesFormat());

		// The message has three lines: description, formatted start date, frequency.
		return new AlertDialog.Builder(activity)
				.setTitle(rs.rm.getText())
				.setMessage(rs.rm.getDescription() + "\n" + when + "\n" + rs.rm.getFrequency())
				.setPositiveButton(R.string.reminder_edit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
						Intent in = new Intent(activity, ReminderWizardActivity.class);
						in.putExtra(ReminderWizardActivity.EXTRA_LOCAL_ID, rs.localID);
						activity.startActivity(in);
					}
				})
				.setNegativeButton(R.string.reminder_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						delete(activity, rs);
					}
				})
				.create();
	}

	/**
	 * Works only on the activity captured when the dialog was built, so nothing here depends on
	 * the fragment once the dialog has closed.
	 */
	private static void delete(final RemindersActivity activity, final ReminderStruct rs) {
		if (DGHConnectivityChangeListener.isOnline(activity.getApplicationContext())) {
			UserManager.getInstance().deleteReminder(activity.getApplicationContext(), rs.rm, new DeleteReminderCallback() {
				@Override
				public void onDeleteReminderSuccess() {
					// The cache row goes only after the server confirms; on an error the list is
					// left untouched and a toast shows.
					new RemindersDB(activity.getApplicationContext()).deleteReminderWithLocalId(rs.localID);
					reopen(activity);
				}

				@Override
				public void onDeleteReminderHTTPError(HTTPException exception) {
					Toast.makeText(activity.getApplicationContext(), "Deleting the reminder failed. " + exception.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onDeleteReminderError(Exception exception) {
					Toast.makeText(activity.getApplicationContext(), "Deleting the reminder failed.", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			new RemindersDB(activity.getApplicationContext()).deleteReminderOffline(rs);
			// Queued under the same local ID used to remove the cached row.
			ReminderWizardActivity.queueReminderOperation(activity, PendingOperationsDB.OperationType.DELETE, rs.localID);
			reopen(activity);
		}
	}

	/** The list is built again from the cache. */
	private static void reopen(RemindersActivity activity) {
		// Finish and restart is how the list is rebuilt from the updated cache.
		activity.finish();
		activity.startActivity(new Intent(activity, RemindersActivity.class));
	}
}
