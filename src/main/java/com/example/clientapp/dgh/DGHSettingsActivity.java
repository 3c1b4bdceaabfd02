/*
 * Edits the device settings stored in Settings. onCreate loads the Withings key and secret from
 * one entry's two values, the redirect URL from value1, and each unit spinner by matching its item
 * text to the stored value1. save writes every field back at once, using trimmed text and the
 * spinners' selected item text.
 */
package com.example.clientapp.dgh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.clientapp.ConditionManagementActivity;
import com.example.clientapp.DeviceManagerActivity;
import com.example.clientapp.R;
import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.SettingsDBEntry;

/**
 * The device settings: the Withings consumer key and secret, the redirect URL the authorization
 * ends on, and the units measures are shown in (the unit names Utils.convertValue knows).
 */
public class DGHSettingsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dgh_settings);
		Settings st = new Settings(getApplicationContext());
		SettingsDBEntry key = st.getSettingFromKey(Settings.Keys.WITHINGS_API_KEY);
		// A missing entry leaves its fields empty.
		if (key != null) {
			((EditText) findViewById(R.id.etWithingsKey)).setText(key.value1);
			((EditText) findViewById(R.id.etWithingsSecret)).setText(key.value2);
		}
		SettingsDBEntry url = st.getSettingFromKey(Settings.Keys.WITHINGS_REDIRECT_URL);
		if (url != null)
			((EditText) findViewById(R.id.etWithingsRedirectUrl)).setText(url.value1);
		showUnit(R.id.spWeightUom, Settings.Keys.WEIGHT_UoM);
		showUnit(R.id.spHeightUom, Settings.Keys.HEIGHT_UoM);
		showUnit(R.id.spDistanceUom, Settings.Keys.DISTANCE_UoM);
	}

	/**
	 * Selects the item whose text equals the stored unit; with none stored, the loop does not run
	 * and the spinner keeps its default. For example, stored "kg" with items "kg" and "lb" selects
	 * position 0.
	 */
	private void showUnit(int spinnerId, String key) {
		SettingsDBEntry unit = new Settings(getApplicationContext()).getSettingFromKey(key);
		Spinner sp = (Spinner) findViewById(spinnerId);
		for (int i = 0; unit != null && i < sp.getCount(); i++)
			if (sp.getItemAtPosition(i).toString().equals(unit.value1))
				sp.setSelection(i);
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private String unit(int id) {
		return ((Spinner) findViewById(id)).getSelectedItem().toString();
	}

	public void save(View v) {
		Settings st = new Settings(getApplicationContext());
		// Every setting is overwritten, so an empty field is saved as an empty string.
		st.newSetting(Settings.Keys.WITHINGS_API_KEY, text(R.id.etWithingsKey), text(R.id.etWithingsSecret));
		st.newSetting(Settings.Keys.WITHINGS_REDIRECT_URL, text(R.id.etWithingsRedirectUrl), "");
		st.newSetting(Settings.Keys.WEIGHT_UoM, unit(R.id.spWeightUom), "");
		st.newSetting(Settings.Keys.HEIGHT_UoM, unit(R.id.spHeightUom), "");
		st.newSetting(Settings.Keys.DISTANCE_UoM, unit(R.id.spDistanceUom), "");
		Toast.makeText(this, R.string.dgh_settings_saved, Toast.LENGTH_SHORT).show();
	}

	public void conditions(View v) {
		startActivity(new Intent(this, ConditionManagementActivity.class));
	}

	public void devices(View v) {
		startActivity(new Intent(this, DeviceManagerActivity.class));
	}
}
