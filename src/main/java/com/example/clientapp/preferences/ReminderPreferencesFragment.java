package com.example.clientapp.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.example.clientapp.R;
import com.example.clientapp.reminders.ReminderAlarmReceiver;
import com.valtazo.RESTLayer.cache.persistence.Settings;

/**
 * Sets REMINDER_EXPIRES: the minutes a reminder waits for OK or No before it counts as missed.
 */
public class ReminderPreferencesFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context ctx = getActivity().getApplicationContext();
		final EditText etMinutes = new EditText(getActivity());
		etMinutes.setId(android.R.id.edit);
		etMinutes.setInputType(InputType.TYPE_CLASS_NUMBER);
		etMinutes.setText(String.valueOf(ReminderAlarmReceiver.expiresMinutes(ctx)));

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.reminder_expires)
				.setView(etMinutes)
				.setPositiveButton(R.string.reminder_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new Settings(ctx).newSetting(Settings.Keys.REMINDER_EXPIRES_mins, etMinutes.getText().toString(), "");
					}
				})
				.setNegativeButton(R.string.reminder_back, null)
				.create();
	}
}
