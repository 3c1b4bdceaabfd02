package com.example.clientapp.dgh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.example.clientapp.R;

/**
 * Posts the app's notifications (goal completed) on the "goals" channel.
 */
public class DGHNotificationManager {
	private static final String CHANNEL_ID = "goals";

	private final Context mContext;

	/** It holds only a context, so each call wraps the one given. */
	public static DGHNotificationManager getInstance(Context ctx) {
		return new DGHNotificationManager(ctx.getApplicationContext());
	}

	private DGHNotificationManager(Context ctx) {
		mContext = ctx;
	}

	/** A notification that opens nothing when touched; the same id replaces an earlier one. */
	public void notifyGoalWithoutPendingIntent(int id, String text, String title, int icon) {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder nb;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					mContext.getString(R.string.goals), NotificationManager.IMPORTANCE_DEFAULT));
			nb = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			nb = new Notification.Builder(mContext);
		}
		nb.setSmallIcon(icon).setContentTitle(title).setContentText(text).setAutoCancel(true);
		nm.notify(id, nb.build());
	}
}
