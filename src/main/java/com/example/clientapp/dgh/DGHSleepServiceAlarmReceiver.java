package com.example.clientapp.dgh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm set by DGHSleepMeasurementService.startSleepMeasurementInvocationAlarm and
 * starts the DGHSleepMeasurementService run.
 */
public class DGHSleepServiceAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, DGHSleepMeasurementService.class));
	}
}
