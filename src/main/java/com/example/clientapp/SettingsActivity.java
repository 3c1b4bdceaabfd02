/*
 * Settings screen whose button handlers, each taking the clicked View, do one of three things.
 * They leave for the main or device settings screen, finishing this one first; show a preference
 * dialog fragment under its own tag; or restart the background alarms.
 */
package com.example.clientapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.clientapp.dgh.DGHService;
import com.example.clientapp.dgh.DGHSettingsActivity;
import com.example.clientapp.dgh.DGHSleepMeasurementService;
import com.example.clientapp.preferences.AggregatorEntryPointPreferenceFragment;
import com.example.clientapp.preferences.CacheUpdateRatePreferenceFragment;
import com.example.clientapp.preferences.ReminderPreferencesFragment;

public class SettingsActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings_layout);
	}
	
	/**
	 * Finishing before starting the main screen removes this screen from the back stack.
	 */
	public void back(View v){
		finish();
		Intent in = new Intent(this, MainActivity.class);
		startActivity(in);
	}
	
	public void dghsettings(View v){
		finish();
		Intent in = new Intent(this, DGHSettingsActivity.class);
		startActivity(in);
	}
	
	public void reminderOptions(View v){
		ReminderPreferencesFragment rmPref = new ReminderPreferencesFragment();
		rmPref.show(getFragmentManager(), "ReminderPreferencesFragment");
		
	}
	
	public void aggregatorEntryPoint(View v){
		AggregatorEntryPointPreferenceFragment agPref = new AggregatorEntryPointPreferenceFragment();
		agPref.show(getFragmentManager(), "AGEntryPointFragment");
		
	}
	
	public void cacheUpdateRate(View v){
		CacheUpdateRatePreferenceFragment cuPref = new CacheUpdateRatePreferenceFragment();
		cuPref.show(getFragmentManager(), "CacheUpdateRateFragment");
		
	}
	
	/**
	 * Restarts both the service invocation alarm and the sleep measurement alarm by stopping each
	 * and starting it again, each with the application context.
	 */
	public void updateCacheNow(View v){
		
		DGHService.stopInvocationAlarm(this.getApplicationContext());
		DGHService.startInvocationAlarm(this.getApplicationContext());
		
		DGHSleepMeasurementService.
				stopSleepMeasurementInvocationAlarm(
						this.getApplicationContext());
		DGHSleepMeasurementService.
				startSleepMeasurementInvocationAlarm(
						this.getApplicationContext());
					
		
	}
}
