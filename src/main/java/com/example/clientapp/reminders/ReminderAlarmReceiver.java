/*
 * Handles four broadcast actions for one occurrence of a reminder. An ALARM broadcast posts the
 * notification, whose OK and No buttons and an exact expiry alarm each resend a copy of the same
 * intent with another action and the same request code. OK, No and EXPIRE then cancel that
 * notification, store the answer as an event under the occurrence's key and queue it for upload.
 * EXPIRE is skipped when an event is already stored under that key.
 */
package com.example.clientapp.reminders;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.example.clientapp.R;
import com.valtazo.RESTLayer.DateUtils;
import com.valtazo.RESTLayer.cache.persistence.EventsDB;
import com.valtazo.RESTLayer.cache.persistence.PendingOperation;
import com.valtazo.RESTLayer.cache.persistence.PendingOperationsDB;
import com.valtazo.RESTLayer.cache.persistence.Settings;

import java.util.Collections;

/**
 * A reminder's alarm shows a notification with OK and No. The answer, or "missed" when none came
 * within the REMINDER_EXPIRES minutes, is stored as a REMINDER_ACKNOWLEDGEMENT event and queued
 * as a pending "event" ADD for upload.
 */
public class ReminderAlarmReceiver extends BroadcastReceiver {

	/**
	 * ReminderSync sets the ALARM action on its alarm intents; answer() sets the other three on
	 * copies of that intent.
	 */
	static final String ACTION_ALARM = "com.example.clientapp.reminders.ALARM";
	static final String ACTION_OK = "com.example.clientapp.reminders.OK";
	static final String ACTION_NO = "com.example.clientapp.reminders.NO";
	static final String ACTION_EXPIRE = "com.example.clientapp.reminders.EXPIRE";
	static final String EXTRA_TEXT = "text";
	static final String EXTRA_DESCRIPTION = "description";
	static final String EXTRA_TIME = "time";
	private static final String CHANNEL = "reminders";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String text = intent.getStringExtra(EXTRA_TEXT);
		long time = intent.getLongExtra(EXTRA_TIME, 0);
		// One event key, and one notification, per occurrence of a reminder.
		String key = "REMINDER_" + time + "_" + text;
		// The key's hash is both the notification id and the request code of the three answer
		// PendingIntents, so an occurrence's buttons and expiry reach only its own notification; a
		// missing text still gives a key, e.g. "REMINDER_0_null".
		int id = key.hashCode();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		EventsDB evDB = new EventsDB(ctx);

		if (ACTION_ALARM.equals(intent.getAction())) {
			Notification.Builder nb = new Notification.Builder(ctx)
					.setSmallIcon(R.drawable.calendar)
					.setContentTitle(text)
					.setContentText(intent.getStringExtra(EXTRA_DESCRIPTION))
					.addAction(0, ctx.getString(android.R.string.ok), answer(ctx, intent, ACTION_OK, id))
					.addAction(0, ctx.getString(R.string.no), answer(ctx, intent, ACTION_NO, id));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL, ctx.getString(R.string.reminders),
						NotificationManager.IMPORTANCE_HIGH));
				nb.setChannelId(CHANNEL);
			}
			nm.notify(id, nb.build());
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			// The expiry fires expiresMinutes after now, e.g. 30 minutes is 30 * 60000 = 1,800,000
			// ms; the long literal keeps the product from overflowing int for large settings.
			am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + expiresMinutes(ctx) * 60000L,
					answer(ctx, intent, ACTION_EXPIRE, id));
			// The next occurrence of this reminder gets its alarm.
			ReminderSubsystem.getInstance(ctx).resume();
			return;
		}
		// An answered reminder does not expire.
		if (ACTION_EXPIRE.equals(intent.getAction()) && evDB.getEventFromKey(key) != null)
			return;
		nm.cancel(id);
		// Any action other than OK or No is stored as "missed", so EXPIRE records "missed".
		String value = ACTION_OK.equals(intent.getAction()) ? "ok" : ACTION_NO.equals(intent.getAction()) ? "no" : "missed";
		evDB.newEvent(key, EventsDB.Types.REMINDER_ACKNOWLEDGEMENT, DateUtils.toISO8601(time),
				DateUtils.toISO8601(System.currentTimeMillis()), text, value, "", "");

		PendingOperation po = new PendingOperation();
		po.entity_name = "event";
		po.entity_ID = key;
		po.operation = PendingOperationsDB.OperationType.ADD;
		new PendingOperationsDB(ctx).addPendingOperations(Collections.singletonList(po));
	}

	private static PendingIntent answer(Context ctx, Intent alarm, String action, int id) {
		// The copied intent keeps the text and time extras, so the answer's broadcast rebuilds the
		// same key; distinct actions with the shared id keep three separate PendingIntents, and
		// FLAG_UPDATE_CURRENT refreshes their extras.
		return PendingIntent.getBroadcast(ctx, id, new Intent(alarm).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** The REMINDER_EXPIRES setting; 30 when it is missing or not a number. */
	public static int expiresMinutes(Context ctx) {
		// A missing setting throws NullPointerException on value1 and a non-number throws
		// NumberFormatException; both fall to the default.
		try {
			return Integer.parseInt(new Settings(ctx).getSettingFromKey(Settings.Keys.REMINDER_EXPIRES_mins).value1);
		} catch (Exception e) {
			return 30;
		}
	}
}
