/*
 * Shows whether a device is already linked and, if none is, leads to AddDeviceActivity. A device
 * counts as linked when DeviceManager.toText() returns a non-empty string. Before the switch, a
 * dialog asks whether to import past data: Yes stores true and sets the four last-measure
 * timestamps to 0, No stores false and sets them to the current time in seconds. back returns to
 * MainActivity.
 */
package com.example.clientapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.devices.DeviceManager;

public class DeviceManagerActivity extends Activity {

	
	/**
	 * Set only in onCreate, then read by addDevice to block a second link.
	 */
	boolean bDevPresent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_manager);
		TextView device = (TextView) findViewById(R.id.tvDevice1);
		bDevPresent = false;
		String devices= DeviceManager.getInstance(getApplicationContext()).toText();
		// Null or empty text counts as no device, and the label keeps its layout text.
		if (devices != null && !devices.equals("")){
			bDevPresent = true;
			device.setText("Withings Device Linked");
		}
	}
	
	// chiedere all'utente se vuole fare nuova sincronizzazione!
	
	public void addDevice(View view){
		//only one device is possible to add
		if(!bDevPresent) {
			// Final so that both dialog listeners can write through it.
			final Settings s = new Settings(this);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.import_past_data);
			alertDialogBuilder.setMessage(R.string.do_you_want_to_import_past_data)
		    .setCancelable(true)
		    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						s.newSetting("IMPORT_PAST_DATA", "true", "");
						
						// Zero, the start of the epoch, is the counterpart of the current-time
						// value in the No branch, placing the last measure before any real
						// measurement.
						s.newSetting("devices.WITHINGS.BODY_LAST_MEASURE_TIMESTAMP", "0", "");
						s.newSetting("devices.WITHINGS.ACTIVITY_LAST_MEASURE_TIMESTAMP", "0", "");
						s.newSetting("devices.WITHINGS.SLEEP_LAST_MEASURE_TIMESTAMP", "0", "");
						s.newSetting("devices.WITHINGS.SLEEP_SUMMARY_LAST_MEASURE_TIMESTAMP", "0", "");
						
						// This screen finishes first, so going back from AddDeviceActivity does
						// not return here.
						finish();
						Intent in = new Intent(DeviceManagerActivity.this, AddDeviceActivity.class);
						startActivity(in);
						}
					})
		    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						s.newSetting("IMPORT_PAST_DATA", "false", "");
						
						// No: the timestamps are set to now, in seconds since the epoch, so
						// only later measurements are fetched.
						String now = String.valueOf(System.currentTimeMillis() / 1000L);  
						
						s.newSetting("devices.WITHINGS.BODY_LAST_MEASURE_TIMESTAMP", now, "");
						s.newSetting("devices.WITHINGS.ACTIVITY_LAST_MEASURE_TIMESTAMP", now, "");
						s.newSetting("devices.WITHINGS.SLEEP_LAST_MEASURE_TIMESTAMP", now, "");
						s.newSetting("devices.WITHINGS.SLEEP_SUMMARY_LAST_MEASURE_TIMESTAMP", now, "");
						
						finish();
						Intent in = new Intent(DeviceManagerActivity.this, AddDeviceActivity.class);
						startActivity(in);
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			// The restyling is applied after show().
			StyleUtils.progressDialogRestyling(getApplicationContext(), alertDialog);
		} else {
			
			// With a device already linked, only this toast is shown and no settings change.
			Toast.makeText(this, "Withings device already added", Toast.LENGTH_LONG).show();
			
		}
	}
	
	/**
	 * Finishes this screen and opens MainActivity in its place.
	 */
	public void back(View view){
		finish();
		Intent in = new Intent(this, MainActivity.class);
		startActivity(in);
	}
	
}
