package com.example.clientapp.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.example.clientapp.R;
import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.SettingsDBEntry;

/**
 * Edits how often the cache is refreshed, in minutes, kept under CACHE_UPDATE_EVERY_MINUTES.
 * CacheUpdateInfo parses the value as an int without catching, so only a whole number is stored.
 */
public class CacheUpdateRatePreferenceFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Settings st = new Settings(getActivity());
		final Context ctx = getActivity().getApplicationContext();
		final EditText etValue = new EditText(getActivity());
		etValue.setId(android.R.id.edit);
		etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
		SettingsDBEntry current = st.getSettingFromKey(Settings.Keys.CACHE_UPDATE_EVERY_MINUTES);
		// DGHService refreshes every 60 minutes when nothing is set.
		etValue.setText(current != null ? current.value1 : "60");

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.settings_cache_update_rate)
				.setView(etValue)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							int minutes = Integer.parseInt(etValue.getText().toString().trim());
							st.newSetting(Settings.Keys.CACHE_UPDATE_EVERY_MINUTES, String.valueOf(minutes), "");
						} catch (NumberFormatException e) {
							Toast.makeText(ctx, R.string.settings_cache_rate_invalid, Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
