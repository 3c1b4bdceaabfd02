package com.example.clientapp.preferences;

import android.content.Context;
import android.text.InputType;

import com.example.clientapp.R;
import com.example.clientapp.reminders.ReminderAlarmReceiver;
import com.valtazo.RESTLayer.cache.persistence.Settings;

/**
 * Sets REMINDER_EXPIRES: the minutes a reminder waits for OK or No before it counts as missed.
 */
public class ReminderPreferencesFragment extends TextPreferenceFragment {
	public ReminderPreferencesFragment() {
		super(Settings.Keys.REMINDER_EXPIRES_mins, R.string.reminder_expires, InputType.TYPE_CLASS_NUMBER, null);
	}

	@Override
	protected String current(Context ctx) {
		return String.valueOf(ReminderAlarmReceiver.expiresMinutes(ctx));
	}
}
