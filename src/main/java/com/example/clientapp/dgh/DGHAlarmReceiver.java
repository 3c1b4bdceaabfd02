package com.example.clientapp.dgh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm set by DGHService.startInvocationAlarm and starts the DGHService run.
 */
public class DGHAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, DGHService.class));
	}
}
