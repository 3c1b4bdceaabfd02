package com.example.clientapp.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.example.clientapp.R;
import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.SettingsDBEntry;

/**
 * Edits the aggregator entry point, the base URL of every server call, kept under AG_ENTRY_POINT.
 */
public class AggregatorEntryPointPreferenceFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Settings st = new Settings(getActivity());
		final EditText etValue = new EditText(getActivity());
		etValue.setId(android.R.id.edit);
		etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		SettingsDBEntry current = st.getSettingFromKey(Settings.Keys.AGGREGATOR_ENTRY_POINT);
		if (current != null)
			etValue.setText(current.value1);

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.settings_aggregator_entry_point)
				.setView(etValue)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						st.newSetting(Settings.Keys.AGGREGATOR_ENTRY_POINT, etValue.getText().toString().trim(), "");
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
